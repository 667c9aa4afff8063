/*
 * Orders dotted version strings part by part: 1.10.0 is newer than 1.9.2, and a missing part counts
 * as 0, so 2.1 equals 2.1.0. A part's leading digits are compared as a number; what follows them
 * marks a pre-release (2.1.0-beta is older than 2.1.0), and two such suffixes compare as text.
 */
package com.solderia.broker.updater;

import java.math.BigInteger;
import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String v1, String v2) {
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            int result = comparePart(p1, p2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int comparePart(String p1, String p2) {
        int digits1 = leadingDigits(p1);
        int digits2 = leadingDigits(p2);
        BigInteger n1 = digits1 == 0 ? BigInteger.ZERO : new BigInteger(p1.substring(0, digits1));
        BigInteger n2 = digits2 == 0 ? BigInteger.ZERO : new BigInteger(p2.substring(0, digits2));
        int result = n1.compareTo(n2);
        if (result != 0) {
            return result;
        }
        String suffix1 = p1.substring(digits1);
        String suffix2 = p2.substring(digits2);
        if (suffix1.isEmpty() != suffix2.isEmpty()) {
            return suffix1.isEmpty() ? 1 : -1;
        }
        return suffix1.compareTo(suffix2);
    }

    private static int leadingDigits(String part) {
        int i = 0;
        while (i < part.length() && Character.isDigit(part.charAt(i))) {
            i++;
        }
        return i;
    }
}
