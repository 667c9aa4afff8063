/*
 * Holds the version and English license name that JAXB fills field by field from the license XML's
 * info element. ProSimLicense.toFeature copies both onto a Feature.
 */
package norveDex.prosim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
class Info {

	private String licenseversion;
	private String licensenameen;

	public String getLicenseversion() {
		return licenseversion;
	}

	public void setLicenseversion(String licenseversion) {
		this.licenseversion = licenseversion;
	}

	public String getLicensenameen() {
		return licensenameen;
	}

	public void setLicensenameen(String licensenameen) {
		this.licensenameen = licensenameen;
	}

}
