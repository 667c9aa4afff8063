/*
 * Turns APLS XML reports into unified features, users and denial log lines, and holds no per-call
 * state. Every report passes through parseElements, which rejects an errorCode other than 0 or the
 * no-records code. The helpers elementText and elementNumber read the first matching descendant
 * and treat missing values as null or 0. Callers read features from the summary, then pass each
 * summary element back in to add users or denials.
 */
package norveDex.autopass;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import project.logreader.AbstractTransformerLogReader;
import project.unifiedXml.Feature;
import project.unifiedXml.User;

import tools.XMLAPIFactory;

/**
 * Parses the OpenText AutoPass APLS XML reports into the unified XML features.
 */
public class AutoPassSnapshotParser
{

	private static final Logger logger = LoggerFactory.getLogger(AutoPassSnapshotParser.class);
	/**
	 * Date-times like '3 Feb 22 10:51:21 PST'.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER =
			DateTimeFormatter.ofPattern("d MMM yy HH:mm:ss z", Locale.ENGLISH);
	/**
	 * No denied or issued tokens. That is accepted, although APLS gives it as an error code.
	 */
	private static final int NO_RECORDS_ERROR_CODE = 12006;

	/**
	 * Reads the licensed features of a product, i.e. the licenses, from the summary report.
	 *
	 * @param summaryXml The APLS summary report.
	 */
	public List<Element> parseLicensedFeatures(String summaryXml) throws IOException
	{
		// Finds licenseFeatureDetails elements at any depth under the root.
		return parseElements(summaryXml, "licenseFeatureDetails");
	}

	/**
	 * Creates a ULU feature from a licensed feature. Thread safe.
	 *
	 * @param licensedFeature <code>LicenseFeatureDetails</code> element of the summary report.
	 * @param product         The PDF identifier of the product.
	 * @param vendor          The configured vendor name.
	 */
	public Feature toFeature(Element licensedFeature, String product, String vendor)
	{
		Feature feature = new Feature();
		// Without a description, the name falls back to the "featureId:featureVersion" key.
		feature.setName(StringUtils.defaultIfBlank(elementText(licensedFeature, "featureDescription"),
				featureKey(licensedFeature)));
		feature.setVersion(elementText(licensedFeature, "featureVersion"));
		// Drop the first two parts of the PDF identifier and separate the last part from the rest by a space.
		feature.setProductName(product.replaceFirst("^[^_]+_[^_]+_(.+)_([^_]+)$", "$1 $2"));
		feature.setVendor(vendor);
		feature.setLicenseType("Floating");
		// Fractional capacity is rounded up, so 2.5 becomes 3, and a missing totalCap gives 0.
		feature.setTotal((int) Math.ceil(elementNumber(licensedFeature, "totalCap")));
		return feature;
	}

	/**
	 * The license is in use if it has issued tokens.
	 *
	 * @param licensedFeature <code>LicenseFeatureDetails</code> element of the summary report.
	 */
	public boolean isInUse(Element licensedFeature)
	{
		// A missing or non-numeric issuedCap reads as 0, which means not in use.
		return elementNumber(licensedFeature, "issuedCap") > 0;
	}

	/**
	 * Reads the users of a license, i.e. the issued tokens, from the usage report.
	 *
	 * @param feature         The feature to fill.
	 * @param licensedFeature <code>LicenseFeatureDetails</code> element of the summary report.
	 * @param usageXml        The APLS report of the issued tokens.
	 * @param requestTimeUtc  Current UTC time of this feature usage request.
	 */
	public void addUsers(Feature feature, Element licensedFeature, String usageXml, long requestTimeUtc)
			throws IOException
	{
		int inUse = 0;
		for (Element licenseToken : parseElements(usageXml, "licenseToken"))
		{
			User user = toUser(licenseToken, requestTimeUtc);
			feature.add(user);
			// Each token counts at least one, so capacities 2 and 0.5 give 2 + 1 = 3.
			inUse += user.getNumberOfLics(); // if there is more than one token, then sum them up
		}
		// Without any tokens the issued capacity of the summary is used as the value in use.
		feature.setInUse(inUse > 0 ? inUse : (int) Math.ceil(elementNumber(licensedFeature, "issuedCap")));
	}

	/**
	 * Reads the denials from the APLS report and converts them to the denial log lines.
	 *
	 * @param rejectedXml The APLS report of the denied tokens.
	 * @param feature     The feature of the tokens.
	 */
	public String parseDenials(String rejectedXml, Feature feature)
			throws IOException
	{
		StringBuilder denialLines = new StringBuilder();
		for (Element rejectedRecord : parseElements(rejectedXml, "licenseToken"))
		{
			String userName = userName(rejectedRecord);
			// Records without a user name produce no line.
			if (userName != null)
			{
				Long requestedTime = toEpochMillis(elementText(rejectedRecord, "requestedTime"));
				denialLines.append(AbstractTransformerLogReader.denyWithVendor(userName, workstation(rejectedRecord),
						requestedTime == null ? LocalDateTime.now() :
								LocalDateTime.ofInstant(Instant.ofEpochMilli(requestedTime), ZoneId.systemDefault()),
						feature.getName(), feature.getVendor(), denialReason(rejectedRecord)));
			}
		}
		return denialLines.toString();
	}

	/**
	 * The key of the feature, made of its id and version.
	 *
	 * @param licensedFeature <code>LicenseFeatureDetails</code> element of the summary report.
	 */
	public String featureKey(Element licensedFeature)
	{
		// A missing id or version appears as the text "null" in the key.
		return elementText(licensedFeature, "featureId") + ":" + elementText(licensedFeature, "featureVersion");
	}

	/**
	 * The trimmed text of the first element with the name, or null if it is missing or blank.
	 *
	 * @param parent The parent element.
	 * @param name   The name of the child element.
	 */
	static String elementText(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		// getElementsByTagName searches all descendants in document order, so a nested element of
		// the same name can be the one taken.
		return nodes.getLength() == 0 ? null : StringUtils.trimToNull(nodes.item(0).getTextContent());
	}

	private User toUser(Element licenseToken, long requestTimeUtc)
	{
		User user = new User();
		user.setName(userName(licenseToken));
		user.setWorkstation(workstation(licenseToken));
		// Rounds capacity up with a floor of one, so 0.2 counts as one license.
		user.setNumberOfLics(Math.max(1, (int) Math.ceil(elementNumber(licenseToken, "checkedOutCapacity"))));
		// Commuter and Remote checkouts count as borrowed, whatever their letter case.
		user.setBorrowed(StringUtils.equalsAnyIgnoreCase(elementText(licenseToken, "checkoutType"), "Commuter", "Remote"));
		Long startTime = toEpochMillis(elementText(licenseToken, "startDate"));
		if (startTime != null)
		{
			user.setStartTimeUtc(Math.min(startTime, requestTimeUtc)); // limit protects against screwed system clocks
		}
		return user;
	}

	private static String denialReason(Element rejectedRecord)
	{
		return StringUtils.defaultIfBlank(elementText(rejectedRecord, "rejectionReason"), "Limit Reached");
	}

	/**
	 * Reads the elements of the report. A report without records is accepted.
	 */
	private static List<Element> parseElements(String xml, String name) throws IOException
	{
		Element root = parseXml(xml);
		// A report without an errorCode reads as 0 and is accepted.
		int errorCode = (int) elementNumber(root, "errorCode");
		if (errorCode != 0 && errorCode != NO_RECORDS_ERROR_CODE)
		{
			// The custom message is preferred, with the error message used when it is blank.
			throw new IOException("APLS error " + errorCode + ": " + StringUtils.defaultIfBlank(elementText(root,
					"customMessage"), elementText(root, "errorMessage")));
		}
		List<Element> elements = new ArrayList<>();
		NodeList nodes = root.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static Element parseXml(String xml) throws IOException
	{
		try
		{
			return XMLAPIFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException e)
		{
			// Parse failures keep the first 200 characters of the answer for diagnosis.
			throw new IOException("Unexpected APLS answer: " + StringUtils.abbreviate(xml, 200), e);
		}
	}

	private static double elementNumber(Element parent, String name)
	{
		return NumberUtils.toDouble(elementText(parent, name));
	}

	/**
	 * Could be e.g. DOMAIN\\user, /example/users/user or user. The path part is dropped.
	 */
	private static String userName(Element usageRecord)
	{
		String userName = elementText(usageRecord, "userName");
		return userName == null ? null : userName.replaceFirst("^.*[/\\\\]", "");
	}

	private static String workstation(Element usageRecord)
	{
		// Prefer the host address over the IP and strip the trailing dot of a fully qualified name.
		return StringUtils.stripEnd(StringUtils.defaultIfBlank(elementText(usageRecord, "hostAddress"),
				elementText(usageRecord, "hostIP")), ".");
	}

	private static Long toEpochMillis(String date)
	{
		try
		{
			// Parses with the zone named in the text; any text that does not fit the pattern gives
			// null instead of an exception.
			return date == null ? null : ZonedDateTime.parse(date, DATE_TIME_FORMATTER).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException e)
		{
			logger.debug("Cannot parse APLS date '" + date + "'");
			return null;
		}
	}
}
