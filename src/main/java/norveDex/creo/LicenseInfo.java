/*
 * Holds one line of a CREO license file as text and converts it into a generic Feature, the form
 * CREOLogReader uses to resolve log entries. Fields are set only through the constructor.
 */
package norveDex.creo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.unifiedXml.Feature;

public class LicenseInfo {
	private static final Logger logger = LoggerFactory.getLogger(LicenseInfo.class);
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private String certificate;
	private String product;
	private String description;
	private String encodedQuantity;
	private String endDate;

	public LicenseInfo(String certificate, String product, String description, String encodedQuantity, String endDate) {
		this.certificate = certificate;
		this.product = product;
		this.description = description;
		this.encodedQuantity = encodedQuantity;
		this.endDate = endDate;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getProduct() {
		return product;
	}

	public String getDescription() {
		return description;
	}

	public String getEncodedQuantity() {
		return encodedQuantity;
	}

	public String getEndDate() {
		return endDate;
	}

	public Feature toGeneric() {
		Feature f = new Feature();
		f.setName(this.getProduct());
		// The certificate becomes the additional key, which CREOLogReader uses to look up features
		// from log lines. The description becomes the product name, which denial matching
		// searches.
		f.setAdditionalKey(this.getCertificate());

		// Handle empty or invalid dates
		if (StringUtils.isBlank(this.getEndDate())) {
			f.setExpDateUtc("permanent");
		} else {
			// An end date that does not fit MM/dd/yyyy is logged and treated like a blank one, as
			// permanent.
			try {
				LocalDate expiryDate = LocalDate.parse(this.getEndDate(), formatter);
				f.setExpDateUtc(expiryDate);
			} catch (Exception e) {
				logger.error("Failed to parse expiration date: {} for feature: {}. Setting expiration to 'permanent'.",
						this.getEndDate(), this.getProduct(), e);
				f.setExpDateUtc("permanent");
			}
		}

		// The quantity must be a plain decimal integer; anything else throws NumberFormatException
		// out of this method.
		f.setTotal(Integer.parseInt(this.getEncodedQuantity()));
		f.setProductName(this.getDescription());
		return f;
	}
}
