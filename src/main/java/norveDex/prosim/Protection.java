/*
 * Carries the license code, expiration text and user limit that JAXB fills by field from the
 * protection element.
 */
package norveDex.prosim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
class Protection {

	private String licensecode;
	private String expirationdatetime;
	/**
	 * A primitive int, so a missing maxusers element leaves 0 rather than null.
	 */
	private int maxusers;

	public String getLicensecode() {
		return licensecode;
	}

	public void setLicensecode(String licensecode) {
		this.licensecode = licensecode;
	}

	public String getExpirationdatetime() {
		return expirationdatetime;
	}

	public void setExpirationdatetime(String expirationdatetime) {
		this.expirationdatetime = expirationdatetime;
	}

	public int getMaxusers() {
		return maxusers;
	}

	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
	}

}
