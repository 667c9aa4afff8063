/*
 * Builds the unified server XML for a GitLab instance from its REST API. The licence endpoint
 * gives plan, seat limit and expiry as one feature, and the paged users endpoint adds one
 * allocation per seat-holding user, plus an in-use user for each one active today. Authentication
 * goes through an IGitLabAuth chosen from stored properties: a private token when one is set,
 * otherwise an OAuth password grant. executeImplementation calls init before every attempt and
 * apply before each request, and it tries again only when a 401 arrives and reset reports that
 * fresh credentials can be fetched.
 */
package norveDex.gitlab;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Allocation;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class GitLabDataInquiry extends AbstractDataInquiryImplementation {

	final URI authEndpoint;
	final URI usersEndpoint;
	final URI licenseEndpoint;
	final JsonFactory jsonFactory;
	final Port port;

	private final CloseableHttpClient httpClient;
	private final IGitLabAuth auth;

	public GitLabDataInquiry(Command original, CommandSettings commandSettings, Port port) {
		super(original, commandSettings, port);
		HttpClientBuilder httpClientBuilder = createHttpClientBuilder();
		this.httpClient = httpClientBuilder.build();
		try {
			// Only the protocol, host and port of the configured command line are kept, and any
			// path on it is replaced by the fixed API paths below; a malformed line fails
			// construction with a RuntimeException.
			URL command = new URL(getCommandLine());
			this.authEndpoint = getPathUri(command,"/oauth/token");
			this.usersEndpoint=getPathUri(command,"/api/v4/users");
			this.licenseEndpoint=getPathUri(command,"/api/v4/license");
		} catch (MalformedURLException|URISyntaxException e) {
			throw new RuntimeException(e.getMessage(),e);
		}

		// Properties are looked up by licence-manager type and port number; an empty or missing
		// private_token selects the password grant, whose login and password may then be null.
		Properties properties = Registry.loadProperties(port.getLMType(),port.getPortAsNumber());
		String privateToken = properties.getProperty("private_token");
		if (StringUtils.isEmpty(privateToken)) {
			this.auth=new GitLabPasswordAuth(authEndpoint,properties.getProperty("login"),properties.getProperty("password"));
		} else {
			this.auth=new GitLabTokenAuth(privateToken);
		}
		this.jsonFactory=new JsonFactory();
		this.port=port;
	}
	
	URI getPathUri(URL command,String path) throws MalformedURLException, URISyntaxException {
		return new URL(command.getProtocol(),command.getHost(),command.getPort(),path).toURI();
	}

	@Override
	public String executeImplementation() throws CommandExecutionException {
		// ISO local date text, compared as a plain string with each user's last_activity_on.
		String today = LocalDate.now().toString();
		Server server = new Server();
		server.setRequestTimeUtc(System.currentTimeMillis());
		server.setName(port.getServerName());
		server.setPort(port.getPortAsNumber());
		boolean retry=false;
		do {
			retry=false;
			try {
				auth.init(httpClient);
				final Feature feature = doHttpGet(licenseEndpoint,this::processLicense);
				processAllUsers(today,feature);
				feature.normalize();
				server.setFeatures(Collections.singletonList(feature));
				server.setStatus("ok");
			} catch (StatusCodeUnathorizedException ue) {
				retry = auth.reset();
				LoggerFactory.getLogger(getClass()).error(ue.getMessage(), ue);
				server.setStatus(ue.getMessage());
			} catch (Exception e) {
				auth.reset();
				LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
				server.setStatus(e.getMessage());
			}
		} while(retry);
		return server.toXML();
	}

	/**
	 * The handler runs inside the try-with-resources block, so it must read the entity fully
	 * before the response is closed.
	 */
	private <T> T doHttpGet(URI endpoint, IOFunction<HttpEntity,T> handler) throws IOException {
		HttpGet get=new HttpGet(endpoint);
		auth.apply(get);
		try (CloseableHttpResponse response = httpClient.execute(get)) {
			HttpEntity entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
            validateResponse(statusLine, entity);
			return handler.apply(entity);
		}
	}
	
	private void processAllUsers(String today,Feature feature) throws IOException, URISyntaxException {
		int page = 1;
		final int perPage = 100;
		boolean hasMorePages = true;

		while (hasMorePages) {
			URI paginatedUri = buildPaginatedUri(usersEndpoint, page, perPage);

			HttpGet get = new HttpGet(paginatedUri);
			auth.apply(get);
			try (CloseableHttpResponse response = httpClient.execute(get)) {
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				validateResponse(statusLine, entity);

				// 处理当前页的用户数据
				int usersInPage = processUsersPage(today, feature, entity);
				// The loop continues while a page yields at least perPage counted users; counts of
				// 100, 100 and 30 mean three requests.
				hasMorePages = (usersInPage >= perPage);
				page++;
			}
		}
	}

	private int processUsersPage(String today, Feature feature, HttpEntity entity) throws IOException {
		int userCount=0;
		try (JsonParser parser=jsonFactory.createParser(entity.getContent())) {
			String username=null;
			Boolean usingSeat=null;
			String lastActivityOn=null;
			// Jackson marks the parser closed once end of input is reached, which ends this loop.
			while (!parser.isClosed()) {
				JsonToken token = parser.nextToken();
				// Fields are reset for each object so a user lacking one of them does not inherit
				// the previous user's value.
				if (token == JsonToken.START_OBJECT) {
					username=null;
					usingSeat=null;
					lastActivityOn=null;
				}
				if (token == JsonToken.END_OBJECT) {
					// A missing using_license_seat counts as holding a seat; only an explicit
					// false excludes the user.
					if (username!=null && (usingSeat==null||usingSeat)) {
						userCount++;
						Allocation allocation = new Allocation();
						allocation.setName(username);
						allocation.setNumberOfLics(1);
						feature.add(allocation);
						if (today.equals(lastActivityOn)) {
							User u = new User();
							u.setName(username);
							u.setWorkstation("unknown");
							u.setNumberOfLics(1);
							u.setBorrowed(false);
							feature.add(u);
						}
					}
				}
				String fieldName = parser.getCurrentName();
				if ("username".equals(fieldName)) {
					parser.nextToken();
					username=parser.getText();
				}
				if ("using_license_seat".equals(fieldName)) {
					parser.nextToken();
					// getBooleanValue throws on a JSON null or a non-boolean value, which aborts
					// the whole inquiry.
					usingSeat=parser.getBooleanValue();
				}
				if ("last_activity_on".equals(fieldName)) {
					parser.nextToken();
					lastActivityOn=parser.getText();
				}
				// Nested objects are skipped so that their START_OBJECT and END_OBJECT tokens
				// neither reset the fields nor emit a user partway through a record.
				if ("created_by".equals(fieldName)) {
					parser.nextToken();
					parser.skipChildren();
				}
				if ("identities".equals(fieldName)) {
					parser.nextToken();
					if (parser.currentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							parser.skipChildren();
						}
					}
				}
			}
		}
		return userCount;
	}

	private URI buildPaginatedUri(URI baseUri, int page, int perPage) throws URISyntaxException {
		String query = "page=" + page +
				"&per_page=" + perPage +
				"&without_project_bots=true&exclude_internal=true&active=true";
		// The multi-argument URI constructor quotes any illegal characters; page 3 gives the query
		// page=3&per_page=100 followed by the fixed filters.
		return new URI(baseUri.getScheme(), baseUri.getAuthority(), baseUri.getPath(), query, null);
	}
	
	private Feature processLicense(HttpEntity entity) throws IOException {
		Feature feature = new Feature();
		feature.setName("GitLab");
		feature.setVendor("GitLab");
		feature.setLicenseType("NamedUser");

		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode jsonNode = objectMapper.readTree(entity.getContent());
		// A JSON null body is treated as the free tier, and no expiry date is set.
		if (jsonNode.isNull()) {
			//"free" license
			feature.setName(feature.getName() + "(free)");
			feature.setTotal(-99);
		} else {
			// A missing plan, user_limit or expires_at makes get return null and this line throw,
			// and executeImplementation then reports the error as the status.
			String plan = jsonNode.get("plan").asText();
			feature.setName(feature.getName() +"("+plan+ ")");
			feature.setTotal(jsonNode.get("user_limit").asInt());
			LocalDate expiresAt = LocalDate.parse(jsonNode.get("expires_at").asText());
			feature.setExpDateUtc(expiresAt);
		}
		return feature;
	}

	void validateResponse(StatusLine statusLine, HttpEntity entity) throws IOException {
		int statusCode = statusLine.getStatusCode();
		// Status codes below 400, redirects included, pass; the error message carries the status
		// line and, when there is one, the body.
		if (statusCode >= 400) {
			String message;
			if (entity != null) {
				message = statusLine + "\n" + EntityUtils.toString(entity);
			} else {
				message = statusLine.toString();
			}
			// A 401 gets its own type so executeImplementation can ask the auth to reset and
			// retry.
			if (statusCode == 401) {
				throw new StatusCodeUnathorizedException(message);
			}
			throw new RuntimeException(message);
		}
	}

	private String toUtcDate(String jsonDate) {
		LocalDateTime time= LocalDateTime.parse(jsonDate);
		long utc= TimeZoneTools.localTimeToUTCms(time);
		return String.valueOf(utc);
	}

	
}
