/*
 * Jackson model of the product list reply: the products whose features, usage and denials are
 * then read one by one.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LiMBRProducts {
	@JsonProperty("products")
	private List<LiMBRProduct> products;

	public List<LiMBRProduct> getProducts() {
		return products;
	}
}
