/*
 * Result of one product logon: the session id sent in the body of admin requests, the reporting
 * key put into reporting URLs, and the module id to module name mapping used to name features.
 */
package norveDex.limbr;

import java.util.Map;

public class LiMBRAuthSession {
	final Map<String, String> moduleNameMapping;
	final String sessionId;
	final String reportKey;

	public LiMBRAuthSession(Map<String, String> moduleNameMapping, String sessionId, String reportKey) {
		this.moduleNameMapping = moduleNameMapping;
		this.sessionId = sessionId;
		this.reportKey = reportKey;
	}
}
