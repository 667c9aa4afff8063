/*
 * Turns the XML printed by the Moldex3D license utility into the project's unified server XML.
 * transform unmarshals the text and requires a current time. It reads the port and host from the
 * "port@host" field and builds a Server whose features come from toGenericFeature. Each feature
 * converts its users with toGenericUser, which also adds up their license counts. When that sum
 * exceeds the reported in-use count, distinctSessions keeps one entry per user and workstation.
 * Local times become UTC milliseconds through TimeZoneTools.
 */
package norveDex.moldex3d;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Server;

import tools.TimeZoneTools;

public class Moldex3DXmlParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(Moldex3DXmlParser.class);
    DateTimeFormatter CURRENT_TIME_FORMAT = DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    
    public Moldex3DXmlParser(Port port) {}

    @Override
    public String transform(String in) {
        
        License license;
        try {
            JAXBContext context = JAXBContext.newInstance(Moldex3DXmlRoot.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            Moldex3DXmlRoot xml = (Moldex3DXmlRoot) unmarshaller.unmarshal(new StringReader(in));
            license = xml.license;
        }
        catch (JAXBException e) {
            logger.error("Failed to parse Moldex3D output: " + in, e);
            throw new RuntimeException(e);
        }
        
        if (license.currentTime == null) {
            logger.error("Unexpected XML (no current time): " + in);
            throw new RuntimeException("Unexpected MDX3DLMUtil output");
        }
        
        // The port comes first. For example "27000@lichost" gives port 27000 and host "lichost".
        String[] hostPort = license.host.split("@");
        String currentTime;
        // CURRENT_TIME_FORMAT uses English "EEE", which parses "Thu" but not "Thur". The
        // normalized text is also passed to the features for the borrow-time calculation.
        if (license.currentTime.contains("Thur")) {
            currentTime = license.currentTime.replace("Thur", "Thu");
        } else {
            currentTime = license.currentTime;
        }
        long requestTimeUtc = parseDateTimeToUTC(currentTime, this.CURRENT_TIME_FORMAT);
        
        // The status "SUCCESS", in any letter case, becomes "ok"; any other status is passed
        // through unchanged.
        Server server = new Server(hostPort[1], Integer.parseInt(hostPort[0]), requestTimeUtc, "SUCCESS".equalsIgnoreCase(license.status) ? "ok" : license.status);
        List<project.unifiedXml.Feature> generic = license.features.stream()
                .map(feature -> toGenericFeature(feature, currentTime)).collect(Collectors.toList());
        server.setFeatures(generic);
        return server.toXML();
    }
    
    private project.unifiedXml.User toGenericUser(User user, String currentTime, AtomicInteger counter) {
        project.unifiedXml.User generic = new project.unifiedXml.User();
        generic.setName(user.name);
        generic.setWorkstation(user.workstation);
        generic.setNumberOfLics(user.numberOfLics);
        // Sums numberOfLics across all users of one feature for the duplicate check in
        // toGenericFeature.
        counter.addAndGet(user.numberOfLics);
        // 3600 is the linger time unless the user is borrowing with a known end time.
        generic.setLingerTime(3600);
        generic.setStartTimeUtc(parseDateTimeToUTC(user.startTime, DATE_TIME_FORMAT));
        
        if (user.isBorrowing()) {
            generic.setBorrowed(true);
            if (user.endTime != null) {
                LocalDateTime current = LocalDateTime.parse(currentTime, CURRENT_TIME_FORMAT);
                LocalDateTime expire = LocalDateTime.parse(user.endTime, DATE_TIME_FORMAT);
                // The linger time is the seconds from the utility's current time to the borrow
                // end. For example 10:00:00 to 12:30:00 on the same day gives 9000. An end before
                // the current time gives a negative value.
                long lingerTime = ChronoUnit.SECONDS.between(current, expire);
                generic.setLingerTime((int) lingerTime);
            }
        }
        return generic;
    }
    
    private project.unifiedXml.Feature toGenericFeature(Feature feature, String currentTime) {
        project.unifiedXml.Feature generic = new project.unifiedXml.Feature();
        generic.setName(feature.name);
        generic.setTotal(feature.total);
        generic.setInUse(feature.inUse);
        if (feature.version != null) {
            generic.setVersion(feature.version);
        }
        // An expiry date is taken as valid through 23:59:59 local time on that day, and is stored
        // as UTC milliseconds in text form.
        generic.setExpDateUtc(String.valueOf(parseExpDateToUTC(feature.expDate, DATE_FORMAT)));
        generic.setVendor("Moldex3D");
        switch (feature.licenseType) {
        case "FLOATING":
            generic.setLicenseType("Floating");
            break;
        case "STAND-ALONE":
        case "TRIAL":
            generic.setLicenseType("NodeLocked");
            break;
        default:
            generic.setLicenseType("Floating");
        }
        
        if (feature.used != null) {
            AtomicInteger usageCounter = new AtomicInteger();
            List<project.unifiedXml.User> users = feature.used.users.stream()
                    .map(user -> toGenericUser(user, currentTime, usageCounter))
                    .collect(Collectors.toList());
            generic.setUsers(users);
            // For example, two rows of one license each against an in-use count of 1 give 2 > 1
            // and trigger deduplication.
            if (usageCounter.get() > feature.inUse) {
                distinctSessions(generic);
            }
        }
        return generic;
    }
    
    private void distinctSessions(project.unifiedXml.Feature feature) {
        // Users are keyed by name@workstation. For duplicates, the entry with the later start time
        // is kept, and on equal start times the first one is kept. The resulting list does not
        // keep the input order.
        Collection<project.unifiedXml.User> distinct = feature.getUsers().stream()
                .collect(Collectors.toMap(u -> u.getName() + "@" + u.getWorkstation(), u -> u, (u1, u2) -> u1.getStartTimeUtc() < u2.getStartTimeUtc() ? u2 : u1))
                .values();
        List<project.unifiedXml.User> res = new ArrayList<project.unifiedXml.User>(distinct);
        feature.setUsers(res);
        
    }
    
    private long parseDateTimeToUTC(String time, DateTimeFormatter format) {
        LocalDateTime localtime = LocalDateTime.parse(time, format);
        return TimeZoneTools.localTimeToUTCms(localtime);
    }
    
    private long parseExpDateToUTC(String date, DateTimeFormatter format) {
        LocalDate d = LocalDate.parse(date, format);
        // The date is fixed to its last second before TimeZoneTools converts the local time to UTC
        // milliseconds.
        LocalDateTime localtime = d.atTime(23, 59, 59);
        return TimeZoneTools.localTimeToUTCms(localtime);
    }
}
