/*
 * Reads license usage from an APLS server over HTTP and returns it as unified server XML. For each
 * configured product it POSTs a summary request, turns each licensed feature into a Feature, and
 * fetches the usage report only for features in use. It then reads the denial report for a
 * per-feature time window. Denial lines go to a log consumer, which DenialLogConnection captures
 * when the framework connects it through getResultTransformer. Window starts are kept between runs
 * in this instance.
 */
package norveDex.autopass;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;

/**
 * Reads an OpenText AutoPass (APLS) server. APLS serves XML only. The URL in the port settings has the following
 * format:
 * http://server:port
 */
public class AutoPassDataInquiry extends AbstractDataInquiryImplementation
{

	private static final Logger logger = LoggerFactory.getLogger(AutoPassDataInquiry.class);

	private static final String SUMMARY_PATH = "/services/v10.5/feature/usage/summary";
	/**
	 * The reportType 0 means the usage report, i.e. issued.
	 */
	private static final String USAGE_PATH = "/services/v10.3/feature/usage/raw?reportType=0&count=20000";
	/**
	 * The reportType 3 means the denial report, i.e. rejected tokens. An older server answers it with the 404 error,
	 * i.e. FileNotFoundException.
	 */
	private static final String DENIALS_PATH = "/services/v24.3/feature/usage/raw?reportType=3&count=20000";

	private final Port port;
	private final String vendor;
	private final String baseUrl;
	private final List<String> products = new ArrayList<>();
	private final AutoPassAuth auth;
	private final AutoPassSnapshotParser parser = new AutoPassSnapshotParser();
	/**
	 * The start of the next denial window of each feature
	 */
	private final Map<String, Long> nextDenialWindowStart = new HashMap<>();
	/**
	 * Becomes false once the server answers the denial report with 404, and stays false for the
	 * lifetime of this instance.
	 */
	private boolean denialsSupported = true;
	/**
	 * Stays null until DenialLogConnection is connected; until then the collected denial lines are
	 * discarded.
	 */
	private LogDataConsumer denialLogConsumer;

	public AutoPassDataInquiry(Command original, CommandSettings commandSettings, Port port)
	{
		super(original, commandSettings, port);
		this.port = port;
		vendor = port.getVendorNameOr("OpenText");
		// The command line holds the base URL; a trailing "/" is removed because every path
		// constant begins with "/".
		baseUrl = StringUtils.stripEnd(StringUtils.trimToEmpty(getCommandLine()), "/");
		// The properties for this LM type and port number supply the credentials and the product
		// list.
		Properties properties = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
		auth = new AutoPassAuth(properties);
		// Comma separated PDF identifiers of the products
		for (String product : StringUtils.split(properties.getProperty("products", ""), ','))
		{
			// Blank entries are skipped and the others trimmed, so "A, ,B " yields "A" and "B".
			if (StringUtils.isNotBlank(product))
			{
				products.add(product.trim());
			}
		}
	}

	@Override
	public String executeImplementation()
	{
		Server server = Server.fromPort(port);
		try (CloseableHttpClient httpClient = createHttpClientBuilder().build())
		{
			// Thrown inside the try, so a missing product list ends up in the server status
			// instead of escaping.
			if (products.isEmpty())
			{
				throw new IllegalStateException("No products configured for the AutoPass port " + port.getPortAsNumber());
			}
			long requestTimeSec = server.getRequestTimeUtc() / 1000L; // end of the report windows
			List<Feature> features = new ArrayList<>();
			StringBuilder denialLines = new StringBuilder();
			// New window starts are collected apart and committed only after every product
			// succeeds; on any exception the old starts remain and the same windows are read again
			// next run.
			Map<String, Long> newDenialWindowStarts = new HashMap<>();
			for (String product : products)
			{
				for (Element licensedFeature : readLicensedFeatures(httpClient, product))
				{
					Feature feature = parser.toFeature(licensedFeature, product, vendor);
					// The usage report is requested only when the summary shows issued capacity,
					// which saves one request per idle feature.
					if (parser.isInUse(licensedFeature))
					{
						String usageXml = doHttpRequest(httpClient, new HttpGet(baseUrl + USAGE_PATH +
								reportQuery(licensedFeature, 0, requestTimeSec)));
						parser.addUsers(feature, licensedFeature, usageXml, server.getRequestTimeUtc());
					}
					features.add(feature);
					// The flag can turn false partway through the loop, after which the remaining
					// features skip the denial request.
					if (denialsSupported)
					{
						denialLines.append(readDenials(httpClient, feature, licensedFeature, requestTimeSec, newDenialWindowStarts));
					}
				}
			}
			server.setFeatures(features);
			if (denialLines.length() > 0 && denialLogConsumer != null) // the possible data is written to the denial log
			{
				denialLogConsumer.consume(denialLines.toString(), new Date(), port.getServerName(), port.getPortAsNumber(),
						0, "debug", vendor);
			}
			nextDenialWindowStart.putAll(newDenialWindowStarts);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// A blank exception message falls back to the exception's string, so the status is
			// never left empty.
			server.setStatus(StringUtils.defaultIfBlank(e.getMessage(), e.toString()));
		}
		return server.toXML();
	}

	private List<Element> readLicensedFeatures(CloseableHttpClient httpClient, String product) throws IOException
	{
		// The product is XML-escaped before being placed in the request body.
		HttpPost post = new HttpPost(baseUrl + SUMMARY_PATH);
		post.setEntity(
				new StringEntity("<LicenseSummaryRequest><pdfIdentifier>" + StringEscapeUtils.escapeXml10(product)
						+ "</pdfIdentifier></LicenseSummaryRequest>",
						ContentType.APPLICATION_XML));
		List<Element> licensedFeatures = parser.parseLicensedFeatures(doHttpRequest(httpClient, post));
		// An empty summary fails the whole run rather than reporting a product with no features.
		if (licensedFeatures.isEmpty())
		{
			throw new IllegalStateException("APLS returned no licensed features for product " + product);
		}
		return licensedFeatures;
	}

	private String readDenials(CloseableHttpClient httpClient, Feature feature, Element licensedFeature, long requestTimeSec,
			Map<String, Long> newDenialWindowStarts)
	{
		String featureKey = parser.featureKey(licensedFeature);
		// A feature's first read covers getTimeInterval() before the request time; later reads
		// start one second after the last end. With requestTimeSec 1000 and an interval of 300,
		// the window is 700..1000 and the next starts at 1001.
		long windowStart = nextDenialWindowStart.getOrDefault(featureKey, requestTimeSec - getTimeInterval());
		try
		{
			String rejectedXml = doHttpRequest(httpClient, new HttpGet(baseUrl + DENIALS_PATH +
					reportQuery(licensedFeature, windowStart, requestTimeSec)));
			String denialLines = parser.parseDenials(rejectedXml, feature);
			newDenialWindowStarts.put(featureKey, requestTimeSec + 1L); // next read starts right after the end of the current window
			return denialLines;
		}
		catch (FileNotFoundException e)
		{
			logger.warn("APLS has no denial report, it is older than 24.3: " + e.getMessage());
			denialsSupported = false;
		}
		catch (IOException e)
		{
			// On other failures the window does not advance, so the same window is retried next
			// run.
			logger.warn("Failed to read denials of feature " + featureKey + ": " + e.getMessage());
		}
		return "";
	}

	private String doHttpRequest(CloseableHttpClient httpClient, HttpRequestBase request) throws IOException
	{
		// Every request gets the credentials and asks for XML.
		auth.apply(request);
		request.setHeader("Accept", ContentType.APPLICATION_XML.getMimeType());
		try (CloseableHttpResponse response = httpClient.execute(request))
		{
			// The body is read before the status check so that XML error bodies can be returned
			// for the parser to inspect.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int statusCode = response.getStatusLine().getStatusCode();
			// An error status with an XML body is an APLS error response, which the parser reads from its errorCode
			// element.
			if (statusCode >= 400 && !body.trim().startsWith("<?xml"))
			{
				String error = request.getMethod() + " " + request.getURI().getPath() + ": " + response.getStatusLine() +
						(statusCode == 401 ? ". Check username and password in the AutoPass port settings" : "");
				// The 404 mapping is what lets readDenials tell a server without the denial report
				// from other failures.
				throw statusCode == 404 ? new FileNotFoundException(error) : new IOException(error);
			}
			return body;
		}
	}

	private static String reportQuery(Element licensedFeature, long fromSec, long toSec)
	{
		// The paths already contain "?", so the query starts with "&". The id and version come
		// from the summary element.
		return "&featureId=" + AutoPassSnapshotParser.elementText(licensedFeature, "featureId") +
				"&featureVersion=" + AutoPassSnapshotParser.elementText(licensedFeature, "featureVersion") +
				"&usageStartTimeInUTCSec=" + fromSec + "&usageEndTimeInUTCSec=" + toSec;
	}

	/**
	 * Creates a transformer that connects the extracted denial lines of the current result with the denial log.
	 */
	@Override
	public CommandResultTransformer getResultTransformer()
	{
		// Each call returns a new connection, but all of them write into this instance's
		// denialLogConsumer.
		return new DenialLogConnection();
	}

	/**
	 * A transformer that does not transform the data but captures the log consumer connected to this execution for the
	 * denial data passed in the implementation.
	 */
	class DenialLogConnection implements CommandResultTransformer, LogProviderCommandTransformer
	{
		@Override
		public String transform(String in)
		{
			return in; // identity conversion
		}

		@Override
		public void setCommandLogConsumer(LogDataConsumer consumer)
		{
			// Storing the consumer in the outer field is how executeImplementation reaches the
			// denial log.
			denialLogConsumer = consumer;
		}
	}
}
