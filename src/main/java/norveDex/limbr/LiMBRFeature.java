/*
 * Jackson model of one licensed feature of a product: its id (matched by usage sessions), the
 * module it licenses, the seat total, the seats in use and the expiration in epoch seconds (absent
 * for a permanent license). toGeneric names the feature after the product and the module's name,
 * the same way denial lines name it.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Function;

import project.unifiedXml.Feature;

public class LiMBRFeature {
	@JsonProperty("featureId")
	String featureId;

	@JsonProperty("module")
	String module;

	@JsonProperty("total")
	int total;

	@JsonProperty("inUse")
	int inUse;

	@JsonProperty("expiration")
	Long expiration;

	/**
	 * For example product "Designer" and module "Pro" give "Designer.Pro".
	 */
	public static String toFeatureName(String productName, String module) {
		return productName + "." + module;
	}

	/**
	 * moduleNames maps a module id to its name; a module without a name keeps its id.
	 */
	public Feature toGeneric(String productName, String companyName, Function<String, String> moduleNames) {
		String moduleName = moduleNames.apply(module);
		Feature feature = new Feature();
		feature.setName(toFeatureName(productName, moduleName == null ? module : moduleName));
		feature.setProductName(productName);
		feature.setVendor(companyName);
		feature.setTotal(total);
		feature.setInUse(inUse);
		feature.setLicenseType("Floating");
		if (expiration == null) {
			feature.setExpDateUtc("permanent");
		} else {
			feature.setExpDateUtc(expiration * 1000);
		}
		return feature;
	}
}
