/*
 * Common view of the three license sets, exposing their products for uniform traversal.
 */
package norveDex.infor.license;

import java.util.List;

public interface IInforLicenseSet {
    List<? extends IProduct> getProducts();
}
