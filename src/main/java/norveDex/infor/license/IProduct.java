/*
 * Product level of any license set: its name, its id and its license entries.
 */
package norveDex.infor.license;

import java.util.List;

public interface IProduct {
    String getName();

    String getId();

    List<? extends InforLicense> getLicenses();
}
