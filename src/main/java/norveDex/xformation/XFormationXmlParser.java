/*
 * Unmarshals the license manager's XML text into a CUSTOMSTAT object with JAXB, builds a Server
 * with one Feature per USAGE entry and one User per USER entry that has used licenses, and returns
 * the Server's XML. The same call also gathers denials whose checkout time is in the current or
 * previous minute, drops those already sent by the previous call, sorts them by time and passes
 * them to the consumer set through setCommandLogConsumer. That consumer must be set before
 * transform is called. reportedDenials carries state from one call to the next, so one instance is
 * meant to serve successive polls of one port.
 */
package norveDex.xformation;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.logreader.AbstractTransformerLogReader;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

/**
 * Transforms XFormation CUSTOMSTAT XML output into the generic server XML and reports recent denials
 * to the command log consumer. Times in the output are interpreted in the local time zone.
 */
public class XFormationXmlParser implements CommandResultTransformer, LogProviderCommandTransformer {

    private static final Logger logger = LoggerFactory.getLogger(XFormationXmlParser.class);

    final static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    final static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final Port port;
    private LogDataConsumer denialLogConsumer;
    /**
     * Denial keys sent by the previous transform call; the whole set is replaced at the end of
     * every denialsToLog run.
     */
    private Set<DenialKey> reportedDenials = new HashSet<>();

    public XFormationXmlParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) {
        CUSTOMSTAT xml;
        try {
            // The context is built from ObjectFactory on every call, and a parse failure is
            // rethrown unchecked, so the caller gets no Server XML at all.
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            xml = (CUSTOMSTAT) unmarshaller.unmarshal(new StringReader(in));

        } catch (JAXBException e) {
            logger.error("Failed to parse XFormation output", e);
            throw new RuntimeException(e);
        }
        // The Server is stamped with the current wall-clock time and its status is always "ok"
        // once parsing succeeded.
        Server server =
                new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(),
                        "ok");
        // Null USAGE entries are filtered out; when the usage list itself is missing, no features
        // are set on the server.
        if (xml.usage != null) {
            List<Feature> generic =
                    xml.usage.stream().filter(Objects::nonNull).map(feature -> toGenericFeature(feature,
                            xml.vendor)).collect(Collectors.toList());
            server.setFeatures(generic);
        }
       // This runs even when usage is null, so the consumer is still called, with an empty log.
       denialsToLog(xml);
        return server.toXML();
    }

    private void denialsToLog(CUSTOMSTAT xml) {
        StringBuilder log = new StringBuilder();
        List<DenialLine> unsorted = new ArrayList<>();
        // Read once through now(), which a subclass can override, so every denial in this call is
        // compared with the same instant.
        LocalDateTime now = now();
        Set<DenialKey> currentReport = new HashSet<>();
        if (xml.usage != null) {
            for (USAGE usage : xml.usage) {
                // Both the feature-level and the user-level deniedlicenses counts must be positive
                // for a user line to count as a denial.
                if (usage.deniedlicenses != null && usage.deniedlicenses.intValue() > 0 && usage.user != null) {
                    for (USER user : usage.user) {
                        if (user.deniedlicenses != null && user.deniedlicenses.intValue() > 0) {
                            // checkouttime must match yyyy-MM-dd HH:mm; otherwise
                            // DateTimeParseException escapes transform.
                            LocalDateTime denialTime = LocalDateTime.parse(user.checkouttime, DATE_TIME_FORMAT);
                            // checkouttime has only minute precision; seconds are set depending on whether
                            // the denial happened in the current or the previous minute.
                            if (!denialTime.isAfter(now) && ChronoUnit.MINUTES.between(denialTime, now) < 2) {
                                // Example: with now at 10:05:30, a denial at 10:04 is 1 whole
                                // minute back and is kept, while one at 10:03 is 2 minutes back
                                // and is dropped.
                                DenialKey denialKey = new DenialKey(user.username, user.hostname, usage.feature, denialTime);
                                // A key already in the previous call's set is skipped, but it is
                                // still added to currentReport.
                                currentReport.add(denialKey);
                                if (reportedDenials.contains(denialKey)) {
                                    continue;
                                }
                                // Example: with now at 10:05:20, a denial at 10:05 gets second 0,
                                // and one at 10:04 gets 10:04:59, the last second of its minute.
                                if (now.getMinute() == denialTime.getMinute()) {
                                    denialTime = denialTime.withSecond(0);
                                } else {
                                    if (now.getMinute() == denialTime.plusMinutes(1).getMinute()) {
                                        denialTime = denialTime.withSecond(59);
                                    } else {
                                        // Any other pair of minutes throws and aborts transform,
                                        // for example a checkout time of 10:07 when now is 10:05.
                                        throw new IllegalStateException(String.format("Unhandled scenario denial time %s current time %s", denialTime, now));
                                    }
                                }
                                String genericDenial = AbstractTransformerLogReader.denyWithVendor(user.username, user.hostname, denialTime, usage.feature, xml.vendor);
                                unsorted.add(new DenialLine(genericDenial, denialTime));
                            }
                        }
                    }
                }
            }
        }
        // The lines are ordered by their adjusted times, so the consumer gets them in time order
        // across all features and users.
        unsorted.sort(Comparator.comparing(DenialLine::getTime));
        unsorted.forEach(denial -> log.append(denial.line));
        reportedDenials = currentReport;
        // The consumer is called on every transform, even with an empty string; denialLogConsumer
        // must already be set, or this line throws NullPointerException.
        denialLogConsumer.consume(log.toString(), new Date(), port.getServerName(),
                port.getPortAsNumber(), 0, "debug", xml.vendor);
    }


    public LocalDateTime now() {
        return LocalDateTime.now();
    }

    private User toGenericUser(USER user) {
        User generic = new User();
        generic.setName(user.username);
        generic.setWorkstation(user.hostname);
        generic.setNumberOfLics(user.usedlicenses);
        // Default linger of 3600 seconds, one hour; it is replaced below for borrowed licenses.
        generic.setLingerTime(60 * 60);
        generic.setStartTimeUtc(parseDateTimeToUTC(user.checkouttime, DATE_TIME_FORMAT));
        if (user.borrowexpiretime != null) {
            generic.setBorrowed(true);
            LocalDateTime current = now();
            LocalDateTime expire = LocalDateTime.parse(user.borrowexpiretime, DATE_TIME_FORMAT);
            // Seconds from now until the borrow expires, for example 7200 for an expiry two hours
            // ahead; a past expiry gives a negative value, and the long is narrowed to int.
            long lingerTime = ChronoUnit.SECONDS.between(current, expire);
            generic.setLingerTime((int) lingerTime);
        }
        return generic;
    }

    private Feature toGenericFeature(USAGE usage, String vendor) {
        Feature generic = new Feature();
        generic.setName(usage.feature);
        // UNLIMITED, in any case, maps to -99; any other non-numeric total throws
        // NumberFormatException.
        generic.setTotal("UNLIMITED".equalsIgnoreCase(usage.totallicenses) ? -99 :
                Integer.parseInt(usage.totallicenses));
        generic.setInUse(usage.usedlicenses == null ? 0 : usage.usedlicenses.intValue());
        if (usage.version != null) {
            generic.setVersion(usage.version);

        }
        // A blank or missing expiry leaves the date unset; PERMANENT becomes the text "permanent",
        // and anything else becomes the end-of-day millisecond value written as a string.
        if (StringUtils.isNotBlank(usage.expires)) {
            generic.setExpDateUtc("PERMANENT".equalsIgnoreCase(usage.expires) ? "permanent" :
                    String.valueOf(parseExpDateToUTC(usage.expires, DATE_FORMAT)));
        }
        generic.setVendor(vendor);
        // Every feature from this source is reported as Floating, and the vendor comes from the
        // root element.
        generic.setLicenseType("Floating");
        if (usage.user != null) {
            // Users with a null usedlicenses count are left out of the feature's user list.
            List<User> users = usage.user.stream().filter(u -> u.usedlicenses != null).map(this::toGenericUser)
                    .collect(Collectors.toList());
            generic.setUsers(users);
        }
        return generic;
    }


    /**
     * Convert local time to UTC.
     */
    private long parseDateTimeToUTC(String time, DateTimeFormatter format) {
        LocalDateTime localtime = LocalDateTime.parse(time, format);
        // The local wall-clock time is converted to UTC milliseconds by TimeZoneTools.
        long utcTime = TimeZoneTools.localTimeToUTCms(localtime);
        return utcTime;
    }

    /**
     * Convert "expiration date" (day in local time zone) to UTC "expiration" (timestamp - 23:59:59 in local zone).
     */
    private long parseExpDateToUTC(String date, DateTimeFormatter format) {
        LocalDate d = LocalDate.parse(date, format);
        // An expiry date counts as valid until 23:59:59 local time on that day.
        LocalDateTime localtime = d.atTime(23, 59, 59);
        long utcTime = TimeZoneTools.localTimeToUTCms(localtime);
        return utcTime;
    }

    @Override
    public void setCommandLogConsumer(LogDataConsumer logConsumer) {
        this.denialLogConsumer = logConsumer;
    }

    /**
     * Pairs a formatted denial line with its second-adjusted time so that the batch can be sorted
     * before it is sent.
     */
    class DenialLine {
        final String line;
        final LocalDateTime time;

        public DenialLine(String line, LocalDateTime time) {
            this.line = line;
            this.time = time;
        }

        public LocalDateTime getTime() {
            return time;
        }
    }

    /**
     * Identifies one denial by user, host, feature and the unadjusted minute-precision checkout
     * time, so the same checkout seen in two calls produces equal keys with equal hashes.
     */
    static class DenialKey {
        final String user;
        final String hostname;
        final String feature;
        final LocalDateTime time;

        public DenialKey(String user, String hostname, String feature, LocalDateTime time) {
            this.user = user;
            this.hostname = hostname;
            this.feature = feature;
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DenialKey denialKey = (DenialKey) o;
            return Objects.equals(user, denialKey.user) && Objects.equals(hostname, denialKey.hostname) && Objects.equals(feature, denialKey.feature) && Objects.equals(time, denialKey.time);
        }

        @Override
        public int hashCode() {
            return Objects.hash(user, hostname, feature, time);
        }
    }

}
