/*
 * A Feature that keeps its expiration moment, so parseUsage can skip expired features when it
 * hands out users.
 */
package norveDex.purevariants;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlTransient;

import project.unifiedXml.Feature;

public class PureVariantsFeature extends Feature {
	
	@XmlTransient
	LocalDateTime expiration;
	
	public boolean isExpired() {
		return expiration != null && expiration.isBefore(LocalDateTime.now());
	}
	
	@Override
	public void setExpDateUtc(LocalDate expDate) {
		// A date expires at its last second, 23:59:59.
		expiration = expDate.atTime(23, 59, 59);
		super.setExpDateUtc(expiration);
	}
}
