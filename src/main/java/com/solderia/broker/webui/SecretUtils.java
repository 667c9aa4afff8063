/*
 * Hides secrets as asterisks and recognizes values that are still masked.
 */
package com.solderia.broker.webui;

import org.apache.commons.lang3.StringUtils;

public class SecretUtils {
    public static final String MASKED_SECRET = "********";

    public static String mask(String secret){
        // Keeps the length, so abcd becomes ****.
        return StringUtils.repeat('*', secret.length());
    }

    public static boolean isMasked(String clientSecret) {
        if(clientSecret != null) {
            // Null is never masked; any all-asterisk value counts as masked.
            return clientSecret.chars().allMatch(c -> c == '*');
        } else {
            return false;
        }
    }
}
