/*
 * Maps each supported server generation to its login and logout paths, and turns the api_version
 * setting into one of those constants.
 */
package norveDex.altium;

/**
 * Login and logout paths of the Altium License Manager web interface.
 */
public enum AltiumApiVersion {

	/** Prefixed paths. */
	legacy("/shell/Account/Login", "/usermanagement/Account/LogOut"),
	/** Short paths. */
	v365("/Account/Login", "/Account/Logout");

	private final String loginPath;
	private final String logoutPath;

	AltiumApiVersion(String loginPath, String logoutPath) {
		this.loginPath = loginPath;
		this.logoutPath = logoutPath;
	}

	public String getLoginPath() {
		return loginPath;
	}

	public String getLogoutPath() {
		return logoutPath;
	}

	/**
	 * Accepts "365" as an alias for v365 and otherwise only the exact constant name, so "legacy"
	 * works but "Legacy" fails with a message naming the allowed values.
	 */
	public static AltiumApiVersion fromProperty(String value) {
		if ("365".equals(value)) {
			return v365;
		}
		try {
			return valueOf(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid api_version '" + value
					+ "' in altium.properties. Allowed values: legacy, 365");
		}
	}
}
