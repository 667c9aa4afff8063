/*
 * Turns the text report of a license server into the unified server XML, one Feature per product
 * line, with its in-use count, total and checked-out sessions. transform walks the lines with one
 * tokenizer that it shares through Context, so handlers for usage and denials read further lines
 * themselves. The constructor runs the data inquiry command once to seed the denial counts. Each
 * later transform compares the day's denial counts against the previous run and sends any
 * increases to the log consumer.
 */
package norveDex.razorcat;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.logreader.AbstractTransformerLogReader;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class RazorcatOutputParser implements CommandResultTransformer, LogProviderCommandTransformer {

	private static final Logger logger = LoggerFactory.getLogger(RazorcatOutputParser.class);
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
	private static final String DENIAL_MARKER = " was denied a license ";

	/**
	 * Placeholder consumer until setCommandLogConsumer is called, so the seeding run in the
	 * constructor never emits denial logs for counts that already existed.
	 */
	private static final LogDataConsumer DO_NOTHING_LOG = (message, date, server, port, count, level,notused) -> {};

	private final Port port;
	private final String vendor;
	/**
	 * Denial counts keyed by "user@workstation" from the last transform; replaced on each run that
	 * reaches the denied-requests section.
	 */
	private Map<String, Integer> previousDenials;
	private LogDataConsumer logConsumer;

	public RazorcatOutputParser(Port port) {
		// Both fields must be set before loadCurrentDenials, because that call runs transform,
		// which reads and replaces previousDenials and may call logConsumer.
		previousDenials = new HashMap<>();
		logConsumer = DO_NOTHING_LOG;
		this.port = port;
		this.vendor = this.port.getVendorNameOr("Razorcat");
		loadCurrentDenials();
	}

	/**
	 * Only the side effect on previousDenials matters here; the XML is discarded. Any failure is
	 * logged, leaving the map empty.
	 */
	void loadCurrentDenials() {
		try {
			Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
			String output = dataInquiry.executeCommandLine();
			transform(output);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public String transform(final String in) {
		Server server = new Server();
		server.setRequestTimeUtc(System.currentTimeMillis());
		server.setStatus("ok");
		server.setFeatures(new ArrayList<>());
		server.setName(port.getServerName());
		server.setPort(port.getPortAsNumber());

		// The newline delimiter never yields empty tokens, so blank lines in the report are
		// skipped here.
		StringTokenizer tokenizer = new StringTokenizer(in, "\n");

		Context context = new Context(tokenizer, server);
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken().trim();
			// The first matching prefix wins, and the chain short-circuits. A handler may read
			// more lines from the shared tokenizer, so the loop resumes after whatever it
			// consumed.
			if (handleLine("Running on", line, context, this::runningOn) ||
					handleLine("Product", line, context, this::currentProduct) ||
					handleLine("Valid", line, context, this::expiration) ||
					handleLine("Users", line, context, this::userTotals) ||
					handleLine("Usage.", line, context, this::usage) ||
					handleLine("Today's denied requests", line, context, this::denials))
				continue;
		}
		return context.getServer().toXML();
	}

	/**
	 * Reads every remaining line, so this section is treated as the last one in the report. The
	 * log entry goes out at debug level with count 0, and only when some user's count grew.
	 */
	private void denials(Context context, String value) {
		StringBuilder denialLog = new StringBuilder();
		Map<String, Integer> newDenials = readDenials(context);
		compareDenialMaps(context, denialLog, previousDenials, newDenials);
		previousDenials = newDenials;
		if (StringUtils.isNotBlank(denialLog))
			logConsumer.consume(denialLog.toString(), new Date(), port.getServerName(),
					port.getPortAsNumber(), 0, "debug", vendor);
	}

	private void compareDenialMaps(Context context, StringBuilder denialLog, Map<String, Integer> oldDenials, Map<String, Integer> newDenials) {
		// Keys not in the old map produce nothing, so a user's first denials of the day are not
		// logged, only later increases. One entry is written per user and workstation however many
		// new denials it has. Every entry uses the same guessed feature.
		newDenials.forEach((userAtWorkstation, numOfDenials) -> {
				if (oldDenials.containsKey(userAtWorkstation)) {
					Integer oldNumOfDenials = oldDenials.get(userAtWorkstation);
					if (numOfDenials > oldNumOfDenials) {
						// Keys come from readDenials as the text before the denial marker; the
						// part before the first '@' is the user and the rest the workstation.
						int at = userAtWorkstation.indexOf('@');
						String user = userAtWorkstation.substring(0, at);
						String workstation = userAtWorkstation.substring(at + 1);
						String deniedFeature = context.findTheDeniedFeature();
						if (deniedFeature != null)
							denialLog.append(AbstractTransformerLogReader.denyWithVendor(user, workstation,
									LocalDateTime.now(), deniedFeature, vendor));
						else
							logger.error("Broker failed to guess denied feature");
					}
				}
			}
		);
	}

	private Map<String, Integer> readDenials(Context context) {
		Map<String, Integer> newDenials = new HashMap<>();
		while (context.hasLines()) {
			String line = context.getNextLine();
			int indx = line.indexOf(DENIAL_MARKER);
			// The check needs indx > 0, so a line that starts with the marker has no user part and
			// is ignored.
			if (indx > 0) {
				String userAtWorkstation = line.substring(0, indx);
				String times = line.substring(indx + DENIAL_MARKER.length());
				int numOfDenials;
				// "user@host was denied a license once." gives 1; "... 3 times." gives the number
				// before " times.", here 3.
				if ("once.".equals(times))
					numOfDenials = 1;
				else {
					int i = times.indexOf(" times.");
					numOfDenials = Integer.parseInt(times.substring(0, i));
				}
				newDenials.put(userAtWorkstation, numOfDenials);
			}
		}
		return newDenials;
	}

	private boolean handleLine(String prefix, String line, Context context, BiConsumer<Context, String> handler) {
		if (line.startsWith(prefix)) {
			// When there is no colon, indexOf gives -1 and the value is the whole line. Only the
			// first colon splits, so "Running on: host:2000" passes "host:2000".
			int i = line.indexOf(':');
			String value = line.substring(i + 1).trim();
			handler.accept(context, value);
			return true;
		}
		return false;
	}

	private void usage(Context context, String value) {
		// Reads session lines until the feature holds as many users as its in-use count, so
		// "Users" must be parsed before "Usage.".
		while (context.hasUsage()) {
			String line = context.getNextLine();
			if (StringUtils.isBlank(line)) {
				LoggerFactory.getLogger(getClass()).error("Incomplete usage lines");
				break;
			}
			// These lines do not add a session, so they do not count toward the in-use number.
			if (line.startsWith("ACL group"))
				continue;
			int at = line.indexOf('@');
			int colon = line.indexOf(':');
			int checkedOut = line.indexOf("currently checked out since");
			String user = line.substring(0, at);
			String workstation = line.substring(at + 1, colon);
			// 28 is the length of "currently checked out since " including the trailing space; the
			// rest is parsed with FORMAT.
			String startTime = line.substring(checkedOut + 28);
			context.addSession(user, workstation, LocalDateTime.parse(startTime, FORMAT));
		}
	}

	private void userTotals(Context context, String line) {
		// "3 out of 10" gives in use 3 and total 10; 8 is the length of " out of ".
		int i = line.indexOf(" out of ");
		String inUse = line.substring(0, i);
		String total = line.substring(i + 8);

		context.setCurrentFeatureTotal(Integer.parseInt(inUse), Integer.parseInt(total));
	}

	private void expiration(Context context, String line) {
		if (!line.equals("Product expires never"))
			LoggerFactory.getLogger(getClass()).warn("Razorcat product expiration not handled: " + line);
	}

	private void currentProduct(Context context, String line) {
		int versionPos = line.indexOf("Version");
		String feature;
		String version;
		// "Tool Version 2.1" gives feature "Tool" and version "2.1", since 8 skips "Version ". A
		// line that starts with "Version" (position 0) is kept whole with no version.
		if (versionPos > 0) {
			feature = line.substring(0, versionPos).trim();
			version = line.substring(versionPos + 8);
		} else {
			feature = line;
			version = null;
		}
		feature = feature.replaceAll("[^\\p{ASCII}]", ""); //remove non-ASCII chars
		context.setCurrentFeature(feature, version);
	}

	private void runningOn(Context context, String line) {
		// Receives the text after the first colon, e.g. "host:2000"; only a mismatch with the
		// configured name or port is logged, and nothing is stored.
		int i = line.indexOf(':');
		String host = line.substring(0, i);
		String port = line.substring(i + 1);
		context.setLocation(host, Integer.parseInt(port));
	}

	final class Context {

		private final Server server;
		private final StringTokenizer tokenizer;
		/**
		 * The feature from the latest "Product" line. Totals and sessions apply to it, so they
		 * must follow a product line.
		 */
		private Feature feature;

		public Context(StringTokenizer tokenizer, Server server) {
			this.server = server;
			this.tokenizer = tokenizer;
		}

		/**
		 * Host names are compared case-insensitively.
		 */
		public void setLocation(String host, int port) {
			if (!host.equalsIgnoreCase(server.getName()) || port != server.getPort()) {
				String msg = String.format("Hostname (%s) and port (%s) of the Razorcat LM doesn't match configuration %s:%s", host, port, server.getName(), server.getPort());
				LoggerFactory.getLogger(getClass()).warn(msg);
			}
		}

		public void setCurrentFeature(String feature, String version) {
			Feature f = new Feature();
			f.setVendor(RazorcatOutputParser.this.port.getVendorNameOr("Razorcat"));
			f.setName(feature);
			f.setVersion(version);
			f.setLicenseType("Floating");
			server.getFeatures().add(f);
			this.feature = f;
		}

		public void setCurrentFeatureTotal(int inUse, int total) {
			feature.setInUse(inUse);
			feature.setTotal(total);
		}

		public boolean hasUsage() {
			List<User> users = feature.getUsers();
			// A null user list counts as zero sessions.
			return (users == null ? 0 : users.size()) < feature.getInUse();
		}

		public Server getServer() {
			return server;
		}

		public String getNextLine() {
			return tokenizer.nextToken().trim();
		}

		public void addSession(String user, String workstation, LocalDateTime startTime) {
			User u = new User();
			u.setName(user);
			u.setWorkstation(workstation);
			u.setNumberOfLics(1);
			u.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(startTime));
			feature.add(u);
		}

		public boolean hasLines() {
			return tokenizer.hasMoreTokens();
		}

		/**
		 * Guesses the denied product as the first feature whose free count (total minus in use) is
		 * smallest. The search runs up to the smallest total. Example: A total 5 in use 5 and B
		 * total 10 in use 2 give a limit of 5, and A is returned at diff 0. It returns null when
		 * there are no features, or no feature has fewer free licenses than the limit.
		 */
		public String findTheDeniedFeature() {
			int attempts = 0;
			for (Feature f : server.getFeatures()) {
				// A running minimum of zero restarts from the next feature's total, so the limit
				// is zero only when the last total seen is zero.
				if (attempts == 0)
					attempts = f.getTotal();
				else
					attempts = Math.min(attempts, f.getTotal());
			}
			for (int diff = 0; diff < attempts; diff++) {
				for (Feature f : server.getFeatures()) {
					if (f.getTotal() - f.getInUse() <= diff)
						return f.getName();
				}
			}
			return null;
		}
	}

	@Override
	public void setCommandLogConsumer(LogDataConsumer logConsumer) {
		this.logConsumer = logConsumer;
	}
}
