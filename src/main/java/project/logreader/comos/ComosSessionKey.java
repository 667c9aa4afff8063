/*
 * Map key for the sessions of one user on one feature, so several snapshot sessions of the same
 * pair queue under one key until CHECKOUT lines of the workload log resolve them.
 */
package project.logreader.comos;

import java.util.Objects;

public class ComosSessionKey {
	private final String feature;
	private final String username;

	public ComosSessionKey(String feature, String username) {
		this.feature = feature;
		this.username = username;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ComosSessionKey that = (ComosSessionKey) o;
		return Objects.equals(feature, that.feature) && Objects.equals(username, that.username);
	}

	@Override
	public int hashCode() {
		return Objects.hash(feature, username);
	}

	@Override
	public String toString() {
		return username + "@" + feature;
	}
}
