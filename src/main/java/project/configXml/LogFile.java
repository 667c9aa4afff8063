/*
 * A log file of a port in the config file: its path, whether the path's file name is a pattern
 * (the broker then follows the newest file of that name pattern), the log type, the vendor (and an
 * optional regular expression whose group 1 finds the vendor in the log), the charset, the read
 * size limit in thousands of characters, the read interval in seconds, whether it is enabled and a
 * description. Also the file lookups the log readers use: the newest file of a name pattern and
 * the newest rolled copy of a log.
 *
 * Name patterns: a name holding * or ? is a glob (lmgrd*.log); any other name stands for the names
 * that differ from it only in their digits, so lmgrd_2024-01-05.log also finds
 * lmgrd_2024-01-06.log.
 */
package project.configXml;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class LogFile {

    static final String TYPE_DEBUG = "debug";
    static final String TYPE_OTHER = "other";

    @XmlAttribute
    private String filePath;
    @XmlAttribute
    private boolean isFileNamePattern;
    @XmlAttribute
    private String type = TYPE_OTHER;
    @XmlAttribute
    private String vendor;
    @XmlAttribute
    private String vendorPattern;
    @XmlAttribute
    private String charset;
    @XmlAttribute
    private int sizeLimit = 100;
    @XmlAttribute
    private int timeInterval = 300;
    @XmlAttribute
    private boolean isEnabled = true;
    @XmlAttribute
    private String description;

    @XmlTransient
    private Port parentPort;

    public LogFile() {
    }

    public LogFile(String filePath, Port parentPort) {
        this.filePath = filePath;
        this.parentPort = parentPort;
    }

    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (parent instanceof Port) {
            parentPort = (Port) parent;
        }
    }

    public Port getParentPort() {
        return parentPort;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean getIsFileNamePattern() {
        return isFileNamePattern;
    }

    public void setFileNamePattern(boolean fileNamePattern) {
        isFileNamePattern = fileNamePattern;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A FLEXlm debug log.
     */
    public boolean isDebug() {
        return TYPE_DEBUG.equalsIgnoreCase(type);
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorPattern() {
        return vendorPattern;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True when the file is this log: its path, or, for a name pattern, a file in the same folder
     * whose name fits the pattern.
     */
    public boolean matches(File f) {
        if (filePath == null || f == null) {
            return false;
        }
        File configured = new File(filePath).getAbsoluteFile();
        File candidate = f.getAbsoluteFile();
        if (configured.equals(candidate)) {
            return true;
        }
        return isFileNamePattern && configured.getParentFile() != null
                && configured.getParentFile().equals(candidate.getParentFile())
                && sameNamePattern(candidate.getName(), configured.getName());
    }

    /**
     * True when the file name fits the name pattern: the glob when the pattern holds * or ?,
     * otherwise the same name once digits are left aside.
     */
    public static boolean sameNamePattern(String name, String pattern) {
        if (name == null || pattern == null) {
            return false;
        }
        if (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0) {
            return globToRegex(pattern).matcher(name).matches();
        }
        return withoutDigits(name).equals(withoutDigits(pattern));
    }

    private static String withoutDigits(String name) {
        return name.replaceAll("\\d+", "#");
    }

    private static Pattern globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * The most recently modified file in the folder of the given file (or pattern) whose name fits
     * its name pattern; the given file itself when none does.
     */
    public static File findTheNewestFileMatchingPattern(File f) {
        File dir = f.getAbsoluteFile().getParentFile();
        String pattern = f.getName();
        File[] matching = dir == null ? null
                : dir.listFiles(c -> c.isFile() && sameNamePattern(c.getName(), pattern));
        return newest(matching, f);
    }

    /**
     * The most recently modified other file in the folder of the given log whose name starts with
     * the log's name without its extension (lmgrd.log.1, lmgrd-old.log for lmgrd.log): the copy a
     * roll-over left. The log itself when there is none.
     */
    public static File findTheNewestRolledFile(File f) {
        File log = f.getAbsoluteFile();
        File dir = log.getParentFile();
        String name = log.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File[] rolled = dir == null ? null
                : dir.listFiles(c -> c.isFile() && !c.getName().equals(name) && c.getName().startsWith(base));
        return newest(rolled, f);
    }

    private static File newest(File[] files, File fallback) {
        if (files == null || files.length == 0) {
            return fallback;
        }
        return Arrays.stream(files).max(new ByLastModified()).orElse(fallback);
    }

    /**
     * Orders files from the least to the most recently modified.
     */
    public static class ByLastModified implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    }

    @Override
    public String toString() {
        return "LogFile{" + filePath + ", type=" + type + "}";
    }
}
