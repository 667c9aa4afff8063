/*
 * Makes command output safe to carry in an XML document: characters that XML 1.0 does not allow
 * (control characters other than tab, line feed and carriage return, lone surrogates, U+FFFE and
 * U+FFFF) are dropped; everything else is kept as it is.
 */
package tools;

public class Escape {

    public static String escapeXmlChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                    || (c >= 0x10000 && c <= 0x10FFFF)) {
                sb.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }
        return sb.toString();
    }
}
