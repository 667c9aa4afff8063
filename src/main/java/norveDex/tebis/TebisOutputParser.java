/*
 * Turns the text output of the Tebis data inquiry into the unified server XML. The constructor
 * marks the inquiry command sequential and builds one date formatter, either from the port setting
 * or from the default locale. transform then walks the output line by line. Each feature line
 * opens a Feature, and each session line adds a User to the most recent feature and counts one
 * seat in use. Both extract methods share the formatter, so one format has to fit both the expiry
 * dates and the session start stamps.
 */
package norveDex.tebis;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class TebisOutputParser implements CommandResultTransformer {
	
	private static final Logger logger;
	static {
		logger = LoggerFactory.getLogger(TebisOutputParser.class);
	}

	
	
	// Feature softline-community 1 #### PermanentBeforeDate 22.02.2024, 5 licenses. No Comment.
	static final Pattern featurePattern = Pattern.compile("\\s*Feature\\s+(\\S+)\\s+([\\w\\d\\.]+),\\D+([\\d\\./]+),\\s+(\\d+).*");
	
	//Session user@workstation: PermanentBeforeDate.0 (Linger) 22.02.2024. HID [Free]
	static final Pattern sessionPattern = Pattern.compile("\\s*\\w+\\s+(\\S+)\\s+([\\w\\d\\.]+), \\w+ ([^,]+),.*");
	
	/**
	 * The bracketed time part is optional, so values with or without a time both parse.
	 */
	private static final String EN_FORMAT = "MM/dd/yyyy[ HH:mm:ss]";
	private static final String DE_FORMAT = "dd.MM.yyyy[ HH:mm:ss]";
	
	private final String vendor;
	
	private final DateTimeFormatter dateTimeFormatter;
	
	private final Port port;

	public TebisOutputParser(Port port) {
		Command command = port.getCommandByKey(COMMAND_KEY.data_inquiry);
		command.setSequential(true);
		vendor = port.getVendorNameOr("Tebis");
		
		String datetimeFormat = port.getJavaDatetimeFormat();
		
		// When no format is configured, the JVM's default language chooses between the English and
		// German defaults, and any other language falls back to English.
		if (StringUtils.isBlank(datetimeFormat))
		{
			logger.debug("Date format not configured. Applying default");
			
			String language = Locale.getDefault().getLanguage();
			
			if (language.equalsIgnoreCase("en"))
				datetimeFormat = EN_FORMAT;
			else if (language.equalsIgnoreCase("de"))
				datetimeFormat = DE_FORMAT;
			else {
				logger.warn("No datetime format configured. Local language is " +language);					
				datetimeFormat = EN_FORMAT;
			}
		} else if (datetimeFormat.indexOf('[') < 0)
		{
			// Some readings don't have time, so the time part is made optional
			int mid = datetimeFormat.indexOf(' ');
			if (mid >= 0)
			{
				datetimeFormat = datetimeFormat.substring(0, mid)+'['+datetimeFormat.substring(mid) +']';
				logger.debug("Date format adjusted for optional time " +datetimeFormat);
			}
		}
		
		dateTimeFormatter = DateTimeFormatter.ofPattern(datetimeFormat);
		
		this.port = port;
	}

	@Override
	public String transform(String in) throws IOException {
		StringTokenizer st = new StringTokenizer(in, "\n");
		
		// Holds the latest parsed feature, and session lines are attached to it. A session line
		// that comes before any feature line is logged and dropped.
		Feature feature = null;
		
		List<Feature> features = new ArrayList<>();
		
		while (st.hasMoreTokens())
		{
			String line = st.nextToken().trim();
			Matcher matcher = featurePattern.matcher(line);
			if (matcher.matches())
			{
				feature = extractFeature(matcher);
				features.add(feature);
				continue;
			}
			
			matcher = sessionPattern.matcher(line);
			if (matcher.matches())
			{
				User user = extractSession(matcher);
				if (feature == null)
				{
					logger.error("No feature parsed before the usage line: \n" +line);
					continue;
				}
				feature.add(user);
				// User extracted successfully thus one seat is in use
				feature.setInUse(feature.getInUse()+1);
			}
		}
		
		// The server entry is stamped with the current time and status ok, whatever was parsed.
		Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(), "ok");
		server.setFeatures(features);
		
		return server.toXML();
	}

	private User extractSession(Matcher matcher) {
		String userAtWorkstation = matcher.group(1);
		
		int backslash = userAtWorkstation.lastIndexOf('\\');
		int at = userAtWorkstation.lastIndexOf('@');
		int colon = userAtWorkstation.lastIndexOf(':');
		
		// If there is no @ or colon, substring throws StringIndexOutOfBoundsException, which is
		// not caught in transform.
		String name = userAtWorkstation.substring(backslash+1,at);
		String workstation = userAtWorkstation.substring(at+1, colon);
		String featureName = matcher.group(2);
		String startTime = matcher.group(3);
		
		TemporalAccessor parsed = dateTimeFormatter.parseBest(startTime, LocalDateTime::from, LocalDate::from);
		LocalDateTime start = parsed instanceof LocalDateTime ? (LocalDateTime) parsed : ((LocalDate) parsed).atStartOfDay();
		
		long startTimeUtc = TimeZoneTools.localTimeToUTCms(start);
		
		User user = new User();
		
		user.setNumberOfLics(1);
		user.setName(name);
		user.setWorkstation(workstation);
		user.setBorrowed(false);
		user.setStartTimeUtc(startTimeUtc);
		user.setLingerTime(3600);
		
		return user;
	}

	Feature extractFeature(Matcher matcher) {
		String featureName = matcher.group(1);
		String featureVersion = matcher.group(2);
		
		String expirationString = matcher.group(3);
		
		
		// Parsed as a date only, so the optional time part of the formatter is not needed here.
		// The UTC milliseconds are taken at local midnight.
		LocalDate expDate = LocalDate.parse(expirationString, dateTimeFormatter);
		String expDateUtc = String.valueOf(
				TimeZoneTools.localTimeToUTCms(expDate.atStartOfDay()));
		
		String total = matcher.group(4);
		
		Feature feature = new Feature();
		feature.setName(featureName);
		feature.setVersion(featureVersion);
		feature.setExpDateUtc(expDateUtc);
		// Integer.parseInt cannot fail on format here because group 4 matched only digits.
		feature.setTotal(Integer.parseInt(total));
		feature.setVendor(vendor);
		
		return feature;
	}

}
