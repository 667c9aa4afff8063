/*
 * Jackson model of one usage session: the feature it holds, the user and host, and the checkout
 * time in epoch seconds. toGeneric gives the one-licence user attached to that feature.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

import project.unifiedXml.User;

public class Session {
	@JsonProperty("featureId")
	String featureId;

	@JsonProperty("username")
	String username;

	@JsonProperty("hostname")
	String hostname;

	@JsonProperty("checkoutTime")
	long checkoutTime;

	public User toGeneric() {
		User user = new User();
		user.setName(username);
		user.setWorkstation(hostname);
		user.setNumberOfLics(1);
		user.setStartTimeUtc(checkoutTime * 1000);
		return user;
	}
}
