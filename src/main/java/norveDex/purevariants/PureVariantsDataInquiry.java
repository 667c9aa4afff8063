/*
 * Builds a pure::variants server status report from the configured license files and
 * per-registration usage pages. executeImplementation loads every file into features grouped by
 * registration number (regnr). For each number it fetches an HTML usage page, either over HTTP
 * with Basic authentication or by running a command, and spreads the listed users across that
 * number's features. The Server object is shared along the way: its status starts as ok and is
 * overwritten by the message of the last I/O error. Finally all features are flattened into the
 * server and serialized to XML.
 */
package norveDex.purevariants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import norveDex.AbstractDataInquiryImplementation;
import norveDex.purevariants.licfilexml.License;
import norveDex.purevariants.licfilexml.Licenses;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class PureVariantsDataInquiry extends AbstractDataInquiryImplementation {
	/**
	 * Captures the text between <td> and </td> with lookarounds, lazily and across line breaks, so
	 * <td>x</td><td>y</td> yields x and then y.
	 */
	private final static Pattern pattern = Pattern.compile("(?<=<td>).*?(?=</td>)", Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * The two-digit yy year is mapped by DateTimeFormatter into 2000 to 2099; HH is a 24-hour
	 * clock.
	 */
	private final static DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss");
	private final CloseableHttpClient httpClient;
	private final Port port;
	private final String vendor;
	private final String login;
	private final String password;
	
	public PureVariantsDataInquiry(Command original, CommandSettings commandSettings, Port port) {
		super(original, commandSettings, port);
		HttpClientBuilder httpClientBuilder = createHttpClientBuilder();
		this.httpClient = httpClientBuilder.build();
		this.port = port;
		vendor = port.getVendorNameOr("pure::variants");
		// Credentials come from registry properties keyed by license manager type and port number,
		// and only HTTP usage queries use them.
		Properties props = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
		login = props.getProperty("login");
		password = props.getProperty("password");
    }

	@Override
	public String executeImplementation() {
		var licenseFiles =  port.getLicenseFiles();
		// An empty file list is a configuration error and aborts the whole inquiry.
		if (licenseFiles.isEmpty()) {
			throw new RuntimeException("License File is not configured for the Pure Variants port " + port.getPortAsNumber());
		}
		var server = new Server();
		server.setStatus("ok");
		var featuresByRegnum = loadLicenses(licenseFiles, server);
		// The map is empty when every file failed to load or held no license entries.
		if (featuresByRegnum.isEmpty()) {
			throw new RuntimeException("No floating licenses found in the configured license files. Monitoring is not possible.");
		}
		for (Map.Entry<String, List<PureVariantsFeature>> entry : featuresByRegnum.entrySet()) {
			String regnum = entry.getKey();
			List<PureVariantsFeature> features = entry.getValue();
			// A failure for one registration number is recorded in the status and the loop moves
			// on, leaving that number's features without users.
			try {
				queryUsageDetails(regnum, features);
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
				server.setStatus(e.getMessage());
			}
		}
		
		List<Feature> features = featuresByRegnum.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
		server.setFeatures(features);
		server.setPort(port.getPortAsNumber());
		server.setName(port.getServerName());
		server.setRequestTimeUtc(System.currentTimeMillis());
		return server.toXML();
	}

	Map<String, List<PureVariantsFeature>> loadLicenses(List<File> licenseFiles, Server server) {
		var featuresByRegnum = new HashMap<String, List<PureVariantsFeature>>();
		for (File licenseFile : licenseFiles) {
			// try-with-resources closes each file. An IOException only sets the status and the
			// next file is still read, while a RuntimeException from parseXML escapes to the
			// caller.
			try (InputStream in = new BufferedInputStream(new FileInputStream(licenseFile))) {
				parseLicenseFile(in, featuresByRegnum);
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
				server.setStatus(e.getMessage());
			}
		}
		return featuresByRegnum;
	}

	private void queryUsageDetails(String regnum, List<PureVariantsFeature> features) throws IOException {
		String commandTemplate = getCommandLine();
		// Replaces the regnr placeholder with this registration number; the HTTP check below tests
		// the template, not the result.
		String command = Port.applyValueToCommandTemplate(commandTemplate, regnum, "regnr");
		String html;
		if (commandTemplate.toLowerCase().trim().startsWith("http")) {
			String auth = login + ":" + password;
			Base64.Encoder encoder = Base64.getEncoder();
			String encodedAuth = encoder.encodeToString(auth.getBytes(StandardCharsets.UTF_8));
			// The header value is login:password, encoded as UTF-8 and then as Base64.
			String authHeader = "Basic " + encodedAuth;

			var get = new HttpGet(command);
			get.setHeader("Authorization", authHeader);
			// The response is closed once its body is read; an IOException here propagates to
			// executeImplementation.
			try (CloseableHttpResponse response = httpClient.execute(get)) {
				html = EntityUtils.toString(response.getEntity());
			}
		} else {
			try {
				// Any failure of the command is logged as a warning and raised as an IOException, so
				// the status records it and the features stay without users.
				html = runSingleCommand(null, Charset.defaultCharset(), command);
			} catch (Exception e) {
				LoggerFactory.getLogger(this.getClass()).warn(e.getMessage(), e);
				throw new IOException(e.getMessage(), e);
			}
		}
		parseUsage(features, html);
	}

	private void parseUsage(List<PureVariantsFeature> features, String html) {
		Iterator<PureVariantsFeature> iterator = features.iterator();
		// Lists built by addFeature always hold at least one feature, so this only fires for
		// callers that pass an empty list.
		if (!iterator.hasNext()) {
			throw new IllegalStateException("No features to apply usage");
		}
		var f = iterator.next();
		Matcher matcher = pattern.matcher(html);
		int i = 0;
		// each usage row consists of five cells: user, created, expires, renews, action
		String user = null, created = null, expires = null, renews = null, action = null;
		// Every <td> in the page counts, so cells are grouped strictly by position, and cells
		// after the last full group of five are ignored.
		while (matcher.find()) {
			String cell = matcher.group();
			switch (i) {
			case 0:
				user = extractUserName(cell);
				break;
			case 1:
				created = cell;
				break;
			case 2:
				expires = cell;
				break;
			case 3:
				renews = cell;
				break;
			case 4:
				action = cell;
				break;
			}
			if (++i > 4) {
				// assign the user to the first feature that is neither expired nor fully used
				while ((f.isExpired() || f.getInUse() == f.getTotal()) && iterator.hasNext()) {
					f = iterator.next();
				}
				var u = new User();
				u.setName(user);
				// Every row counts as one non-borrowed license on an unknown workstation; only the
				// user name and start time come from the page.
				u.setWorkstation("unknown");
				u.setStartTimeUtc(parseTime(created));
				u.setNumberOfLics(1);
				u.setBorrowed(false);
				f.add(u);
				f.setInUse(f.getInUse() + 1);
				i=0;
			}
		}
	}

	/**
	 * Keeps the text before the first '<' and trims it, so "user1 <br/>extra" becomes "user1"; a
	 * null cell gives null.
	 */
	static String extractUserName(String cell) {
		if (cell == null) {
			return null;
		}
		int htmlStart = cell.indexOf('<');
		String name = htmlStart >= 0 ? cell.substring(0, htmlStart) : cell;
		return name.trim();
	}

	private long parseTime(String created) {
		// Throws DateTimeParseException if the created cell does not fit DATETIME_FORMAT, and
		// nothing in this class catches it.
		var time = LocalDateTime.parse(created, DATETIME_FORMAT);
		long utc = TimeZoneTools.localTimeToUTCms(time);
		return utc;
	}

	void parseLicenseFile(InputStream in, Map<String, List<PureVariantsFeature>> featuresByRegnum) {
		Object data = parseXML(in);
		// The root may be a single License or a Licenses list; any other root adds nothing.
		if (data instanceof License) {
			addFeature((License)data, featuresByRegnum);
		} else if (data instanceof Licenses) {
			for (License license : ((Licenses)data).getLicenses()) {
				addFeature(license, featuresByRegnum);
			}
		}
	}

	private Object parseXML(InputStream in) {
		try {
			// A new JAXB context is built for every file, and DTDs and external entities are
			// switched off before the stream reader is created.
			JAXBContext context = JAXBContext.newInstance(Licenses.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(in);
			return unmarshaller.unmarshal(xmlReader);
		} catch (JAXBException | XMLStreamException e) {
			// The error is wrapped in an unchecked exception, so a malformed file aborts
			// loadLicenses instead of only setting the status.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void addFeature(License license, Map<String, List<PureVariantsFeature>> map) {
		PureVariantsFeature feature = license.toFeature(vendor);
		String regnum = license.getRegnr();
		// Features are grouped by regnr in file order, and parseUsage fills each group in that
		// order.
		List<PureVariantsFeature> features = map.computeIfAbsent(regnum, r -> new ArrayList<>());
		features.add(feature);
	}
	
}
