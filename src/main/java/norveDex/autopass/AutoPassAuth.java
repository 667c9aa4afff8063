/*
 * Builds an HTTP Basic Authorization header once from the username and password properties and
 * sets it on each request passed to apply.
 */
package norveDex.autopass;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Creates the Basic Authentication header from the username and password stored in the port settings.
 */
public class AutoPassAuth
{

	private final String authorizationHeader;

	public AutoPassAuth(Properties properties)
	{
		// Missing properties become empty strings, so only a username "u" still yields the
		// credentials "u:".
		String credentials = properties.getProperty("username", "") + ":" + properties.getProperty("password", "");
		authorizationHeader = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public void apply(HttpRequestBase request)
	{
		request.setHeader("Authorization", authorizationHeader);
	}
}
