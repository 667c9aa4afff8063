/*
 * Jackson-bound license record that toGeneric converts into a generic Feature. Name, product,
 * vendor and the floating type are fixed. The total comes from maxUserCount, in-use from
 * userCount, and licenseId becomes the additional key. Each user's own generic form is attached.
 * The expiration string is parsed as yyyy-MM-dd and stored as a millisecond string.
 */
package norveDex.fva;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.LoggerFactory;

import project.unifiedXml.Feature;

import tools.TimeZoneTools;

public class FVALicense {
    final static DateTimeFormatter EXPIRATION_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    String licenseId;

    @JsonAlias("expirationDate")
    String expirationDate;

    int maxUserCount;

    int userCount;

    List<FVAUser> users;


    public Feature toGeneric() {
        Feature feature = new Feature();
        feature.setName("FVAWB");
        feature.setProductName("FVA - Workbench");
        feature.setVendor("FVA");
        feature.setTotal(this.maxUserCount);
        feature.setLicenseType("Floating");
        feature.setInUse(this.userCount);
        feature.setAdditionalKey(this.licenseId);

        // A null user list adds no users but still yields a feature with its counts.
        if (users != null) {
            for (FVAUser user : this.users) {
                feature.add(user.toGeneric());
            }
        }

        // A missing or malformed expiration is logged as a warning and the expiry is dropped, so
        // the feature is still returned.
        try {
            feature.setExpDateUtc(this.parseDate(this.expirationDate));
        } catch (Exception e) {
            LoggerFactory.getLogger(this.getClass()).warn(e.getMessage(), e);
            feature.dropExpDateUtc();
        }

        return feature;
    }

    private String parseDate(String expirationDate) {
        LocalDate expirationDay = LocalDate.parse(expirationDate, EXPIRATION_FORMAT);
        // LocalTime.MAX puts expiry at the last instant of that day, so the license counts as
        // valid through the whole date before TimeZoneTools converts it.
        LocalDateTime expirationTime = LocalDateTime.of(expirationDay, LocalTime.MAX);
        return String.valueOf(TimeZoneTools.localTimeToUTCms(expirationTime));
    }
}
