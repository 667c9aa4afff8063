/*
 * Jackson model of one product of the product list: its id (put into the feature, usage and denial
 * URLs and keying the logon cache), its name (feature names and password lookup) and the company
 * reported as vendor.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LiMBRProduct {
	@JsonProperty("id")
	String id;

	@JsonProperty("productName")
	String productName;

	@JsonProperty("companyName")
	String companyName;

	public String getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}
}
