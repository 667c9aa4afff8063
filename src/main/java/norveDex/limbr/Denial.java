/*
 * Jackson model of one entry of the denials array: who was denied which module, from which host,
 * when (epoch seconds) and why.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Denial {
	@JsonProperty("username")
	String username;

	@JsonProperty("hostname")
	String hostname;

	@JsonProperty("module")
	String module;

	@JsonProperty("checkoutTime")
	long checkoutTime;

	@JsonProperty("reason")
	String reason;

	public String getReason() {
		return reason;
	}
}
