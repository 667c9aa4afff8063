/*
 * Collects licence features, current usage and denials from a web reporting service and returns
 * them as a unified Server XML document. executeImplementation reads the product list from the
 * first sub-command URL. loadProductDetails then calls the features, usage and denials URLs for
 * each product, logging on once per product and caching the session by product id. Features are
 * parsed into a map keyed by feature id, usage sessions are attached to those features, and denial
 * lines go to the log consumer that the LogConnection transformer installs. A failure on one
 * product is logged, and the remaining products are still read.
 */
package norveDex.limbr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.logreader.AbstractTransformerLogReader;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * LiMBR Data Inquiry implementation
 * Loads data from web interface, product by product.
 */
public class LiMBRDataInquiry extends AbstractDataInquiryImplementation {
	private static final Logger log = LoggerFactory.getLogger(LiMBRDataInquiry.class);
	/**
	 * Ignores unknown JSON properties, so extra fields in service responses do not break parsing.
	 */
	private final ObjectMapper objectMapper;
	private final int port;
	private final String host;
	/**
	 * Per-product passwords keyed as <productName>.password, loaded for this port.
	 */
	private final Properties passwords;
	/**
	 * Logon results keyed by product id and kept for the lifetime of this instance, so each
	 * product logs on only once.
	 */
	private final Map<String, LiMBRAuthSession> productSession;
	/**
	 * Set through LogConnection.setCommandLogConsumer. It must be set before a product with
	 * denials is processed, because it is used without a null check.
	 */
	private LogDataConsumer denialLogConsumer;
	
	
	public LiMBRDataInquiry(Command original, CommandSettings commandSettings, Port port) {
		super(original, commandSettings, port);
		log.debug("Initializing LiMBRDataInquiry");
		productSession = new HashMap<>();
		objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.port = port.getPortAsNumber();
		host = port.getServerName();
		passwords = Registry.loadProperties("LiMBR", this.port);
		log.debug("LiMBRDataInquiry created");

	}

	@Override
	public String executeImplementation() throws CommandExecutionException {
		log.debug("Executing LiMBRDataInquiry");
		// Expected order: [0] products URL, [1] features, [2] usage, [3] denials. The last three
		// are templates containing @productUID@ and possibly @reportingKey@.
		String[] subCommands = getSubCommands();
		
		List<Feature> allfeatures = new ArrayList<>();
		
		// Perform the requests
		try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
			log.debug("Reading LiMBR products");
			LiMBRProducts products = readProducts(subCommands[0], httpClient);


			for (LiMBRProduct product: products.getProducts()) {
				try {
					log.debug(String.format( "Reading products usage %s %s ", product.productName, product.id));
					// Exceptions, including runtime wrappers thrown from the request lambda, are
					// caught per product, so one failing product does not stop the others.
					loadProductDetails(subCommands, allfeatures, httpClient, product);
				} catch (Exception e) {
					log.error("Failed to load product usage " + product.productName, e);
				} 
			}
		} catch (IOException e) {
			// Reached when creating or closing the client, or reading the product list, fails.
			throw new CommandExecutionException(e, "");
		}

		// Status is ok even when some products failed, since those errors were only logged.
		Server server = new Server();
		server.setStatus("ok");
		server.setPort(port);
		server.setName(host);
		server.setRequestTimeUtc(System.currentTimeMillis());
		server.setFeatures(allfeatures);
		// Convert to unified format and return
		return server.toXML();
	}

	private void loadProductDetails(String[] subCommands, List<Feature> allfeatures, CloseableHttpClient httpClient, LiMBRProduct product)
			throws JsonProcessingException {

		// Wraps each sub-command request. A Function cannot throw checked exceptions, so any
		// IOException is rethrown as a RuntimeException.
		Function<String, String> request = (String command) -> {
			command = command.replace("@productUID@", product.getId());
			command = handleDateParams(command);
			HttpPost post = new HttpPost(command);
			try {
				// Falls back to a default value when the product has no configured password.
				String password = passwords.getProperty(product.productName + ".password", "admin");
				// performAuth may replace the POST built above: admin URLs stay POST with a
				// session body, and all others become a GET.
				HttpUriRequest r = performAuth(product, password, post, httpClient);
				
				try (CloseableHttpResponse response = httpClient.execute(r)) {
					return EntityUtils.toString(response.getEntity());
				} 
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		};
		
		log.debug("Loading features of " + product.productName);
		// Features must be parsed before usage, because parseUsage attaches sessions to this map
		// by feature id.
		String json = request.apply(subCommands[1]);
		log.debug("Parsing features of " + product.productName);
		Map<String, Feature> featureMap = parseFeatures(product, json);
		log.debug("Loading usage of " + product.productName);
		json = request.apply(subCommands[2]);
		log.debug("Parsing usage of " + product.productName);
		parseUsage(json, featureMap);
		log.debug("Loading denials of " + product.productName);
		json = request.apply(subCommands[3]);
		log.debug("Parsing denials of " + product.productName);
		String denials = parseDenials(product, json);
		
		// Blank output, e.g. from an empty denial array, sends nothing to the consumer.
		if (StringUtils.isNotBlank(denials)) {
			log.debug("Applying denials to Generic log");
			denialLogConsumer.consume(denials, new Date(), host, port, 0, "debug", product.getCompanyName());
		}
		
		allfeatures.addAll(featureMap.values());
	}

	/**
	 * Logs on only when no session is cached for the product. It then either posts the session id
	 * as a JSON body to /admin/ URLs or puts the reporting key into the URL for a GET.
	 */
	private HttpUriRequest performAuth(LiMBRProduct product, String password, HttpPost request, CloseableHttpClient client) throws IOException {
		URI targetUri = request.getURI();
		
		// check if there is session for product
		LiMBRAuthSession session = productSession.get(product.id);
		if (session==null) {
			// logon
			String authJson =  prepareAuthRequestJSON(targetUri, password);
			// The logon URI reuses the target's scheme, host and port, and its first two path
			// segments.
			URI logonUri = buildLogonUri(targetUri);
			HttpPost post = prepareHTTPAuthRequest(authJson, logonUri);
			try (CloseableHttpResponse response = client.execute(post)) {
	            session = handleAuthResponse(product, response, logonUri);
			}
		}

		// add JSON session to request
		if (targetUri.toString().contains("/admin/")) {
			String requestJson = prepareSession(session.sessionId);
			return applySession(request, requestJson);
		} else {
			// replace url param
			String newURI = targetUri.toString().replace("@reportingKey@", session.reportKey);
			return new HttpGet(newURI);
		}
	}

	private HttpUriRequest applySession(HttpUriRequest request, String session) throws UnsupportedEncodingException {
		// When the request is not already a POST, only its URI is kept.
		HttpPost  post = request instanceof HttpPost ?  (HttpPost) request : new HttpPost(request.getURI());
		post.setHeader("Content-Type", "application/json");
		post.setEntity(new StringEntity(session));
		return post;
	}

	private String prepareSession(String sessionId) throws JsonProcessingException {
		ObjectNode requestObject = objectMapper.createObjectNode();
		requestObject.put("sessionId", sessionId);
		return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestObject);
	}

	/**
	 * Only a 200 response whose successful flag is true yields a session; anything else throws
	 * with the logon URI and status line.
	 */
	private LiMBRAuthSession handleAuthResponse(LiMBRProduct product, CloseableHttpResponse response, URI logonUri) throws IOException {
		if (response.getStatusLine().getStatusCode() == 200) {
			JsonNode responseObject = objectMapper.readTree(response.getEntity().getContent());
			boolean successful = responseObject.get("successful").asBoolean();
			if (!successful) {
				log.error("Logon failed for product " + product.productName + ". Please check limbr@" + port + ".properties file for correct product password");
				throw new CommandExecutionException(logonUri.toString() +"\n" + response.getStatusLine().toString(), responseObject.toString());
			}
			String sessionId = responseObject.get("sessionId").asText();
			String reportKey = responseObject.get("reportApiKey").asText();
			Map<String, String> moduleNameMapping = new HashMap<>();
			
			// Extract module name list
			JsonNode moduleNames = responseObject.get("moduleNames");
			Iterator<Map.Entry<String, JsonNode>> fields = moduleNames.fields();
	        while (fields.hasNext()) {
	            Map.Entry<String, JsonNode> next = fields.next();
	            moduleNameMapping.put(next.getKey(), next.getValue().asText());

	        }
	        
	        LiMBRAuthSession session = new LiMBRAuthSession(moduleNameMapping, sessionId, reportKey); 
		    // Caching here lets later requests for the same product skip logon.
		    productSession.put(product.id, session);
		    return session;
		} else {
			throw new CommandExecutionException(logonUri.toString() +"\n" + response.getStatusLine().toString(), EntityUtils.toString(response.getEntity()));
		}
	}
	
	private HttpPost prepareHTTPAuthRequest(String json, URI logonUri) {
		HttpPost post = new HttpPost(logonUri);
		post.setEntity(new StringEntity(json, Charset.defaultCharset()));
		post.setHeader("Content-Type", "application/json");
		return post;
	}

	private String prepareAuthRequestJSON(URI targetUri, String password) throws JsonProcessingException{
		ObjectNode node = objectMapper.createObjectNode();
		node.put("hostname", targetUri.getHost());
		// The password is sent only as its SHA-256 hex digest.
		node.put("password", DigestUtils.sha256Hex(password));
		node.put("version", "1.0");
		return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
	}

	private URI buildLogonUri(URI targetUri) {
		try {
			String path = targetUri.getPath();
			// Splitting a path like /a/b/admin/report gives an empty first element, so elements 1
			// and 2 are the first two segments. The path needs at least two segments, or the
			// indexing throws.
			String[] elements = path.split("/");
			path = String.join("/", elements[1], elements[2], "admin","logon"); // e.g https://limbr.example/ClientWeb/admin/logon
			return new URIBuilder()
			    .setScheme(targetUri.getScheme())
			    .setHost(targetUri.getHost())
			    .setPort(targetUri.getPort())
			    .setPath(path)
			    .build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	
	private String parseDenials(LiMBRProduct product, String json) throws JsonProcessingException {
		Denial[] denials = objectMapper.readValue(json, Denial[].class);
		StringBuilder log = new StringBuilder();
		for (Denial denial: denials) {
			String reason = denial.getReason();
			// checkoutTime is in epoch seconds and is converted to the JVM's default time zone.
			Instant instant = Instant.ofEpochSecond(denial.checkoutTime, 0);
			LocalDateTime time = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
			
			// Each denial becomes one log line, with the feature name built from the product name
			// and the denial's module.
			String line = AbstractTransformerLogReader.denyWithVendor(denial.username, denial.hostname, time, LiMBRFeature.toFeatureName(product.productName, denial.module), product.companyName, reason);
			log.append(line);
		}
		
		return log.toString();
	}

	@Override
	public CommandResultTransformer getResultTransformer() {
		return new LogConnection();
	}
	
	 private Map<String, Feature> parseFeatures(LiMBRProduct product, String json) throws JsonProcessingException {
		// A missing feature list gives an empty map. A duplicate featureId makes Collectors.toMap
		// throw IllegalStateException, which ends this product in the caller's catch.
		List<LiMBRFeature> features = objectMapper.readValue(json, Features.class).getFeatures();
		return features==null? new HashMap<>() : features.stream()
				 	.collect(Collectors.toMap(f -> f.featureId, 
				 			f -> (f.toGeneric(product.productName, product.companyName, id ->  productSession.get(product.id).moduleNameMapping.get(id)))));
	}

	
	
	private void parseUsage(String part, Map<String, Feature> features) throws JsonProcessingException {
		// The Usage accessor is also named getFeatures but yields sessions; a null list adds
		// nothing.
		List<Session> sessions = objectMapper.readValue(part, Usage.class).getFeatures();
		if (sessions != null) {
			sessions.forEach(s -> {
				addUsage(features, s);
			});
		}
	}

	private void addUsage(Map<String, Feature> features, Session s) {
		// Each session's featureId is expected to be among the parsed features; a missing one
		// leaves feature null and the add throws.
		Feature feature = features.get(s.featureId);
		User u = s.toGeneric();
		feature.add(u);
	}
	
	private LiMBRProducts readProducts(String productsURL, CloseableHttpClient httpClient) throws IOException {
		// The product list is fetched without logging on.
		HttpGet request = new HttpGet(productsURL);
		request.setHeader("Content-Type", "application/json");
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			return objectMapper.readValue(response.getEntity().getContent(), LiMBRProducts.class);
		} 
	}
	
	
	
	/**
	 * Installed as the result transformer. It passes command output through unchanged and gives
	 * the outer instance the consumer used for denials.
	 */
	class LogConnection implements CommandResultTransformer, LogProviderCommandTransformer {
		@Override
		public String transform(String in) {
			return in;
		}

		@Override
		public void setCommandLogConsumer(LogDataConsumer logConsumer) {
			denialLogConsumer = logConsumer;		}
	}

}
