/*
 * Root of the decoded ProSim license XML. JAXB binds its info and protection child elements by
 * field, and toFeature turns them into a Feature named after the license code.
 */
package norveDex.prosim;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import project.unifiedXml.Feature;

@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProSimLicense {
	
	@XmlElement(name = "info")
	private Info info;
	@XmlElement(name = "protection")
	private Protection protection;
	
	public Info getInfo() {
		return info;
	}
	public void setInfo(Info info) {
		this.info = info;
	}
	public Protection getProtection() {
		return protection;
	}
	public void setProtection(Protection protection) {
		this.protection = protection;
	}
	
	/**
	 * Both info and protection must be non-null, or this throws NullPointerException. The license
	 * type is always set to Floating.
	 */
	public Feature toFeature(String vendor) {
		var feature = new Feature();
		feature.setName(protection.getLicensecode());
		feature.setProductName(info.getLicensenameen());
		feature.setVersion(info.getLicenseversion());
		feature.setLicenseType("Floating");
		Integer total = protection.getMaxusers();
		feature.setTotal(total == null ? -99 : total);
		// The expiration text must be an ISO local date-time (date, 'T', time, no offset), or
		// DateTimeParseException propagates to the caller.
		feature.setExpDateUtc(LocalDateTime.parse(protection.getExpirationdatetime(), DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		feature.setVendor(vendor);
		return feature;
	}
}
