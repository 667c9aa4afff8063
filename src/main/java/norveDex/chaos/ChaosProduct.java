/*
 * Product ID and label, bound by field from session JSON.
 */
package norveDex.chaos;

public class ChaosProduct {

    String productLabel;
    String productId;

}
