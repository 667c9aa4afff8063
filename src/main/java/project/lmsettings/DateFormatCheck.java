/*
 * The result of checking a port's date format against a sample date taken from the port's output
 * or log (POST /api/port-check-date-format). The REST API returns it as JSON: the sample, the
 * format and locale checked, whether the sample parses, the parsed value and the parser's message.
 */
package project.lmsettings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import project.configXml.Port;

public class DateFormatCheck {

    private String sample;
    private String format;
    private String locale;
    private boolean valid;
    private String parsed;
    private String message;

    /**
     * Parses the sample with the format in the given locale (the JVM default when null). The
     * format may use the .NET AM/PM designator "tt", which is read as Java's "a", and may hold
     * \\uXXXX escapes.
     */
    public static DateFormatCheck evaluate(String sample, String format, Locale locale) {
        DateFormatCheck check = new DateFormatCheck();
        Locale effectiveLocale = locale != null ? locale : Locale.getDefault();
        check.sample = sample;
        check.format = format;
        check.locale = effectiveLocale.toLanguageTag();
        if (StringUtils.isBlank(format)) {
            check.message = "No date format configured";
            return check;
        }
        if (StringUtils.isBlank(sample)) {
            check.message = "No sample date found";
            return check;
        }
        try {
            String javaFormat = Port.toJavaDatetimeFormat(format);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(javaFormat, effectiveLocale);
            TemporalAccessor value = formatter.parseBest(sample.trim(), LocalDateTime::from, LocalDate::from, LocalTime::from);
            check.valid = true;
            check.parsed = value.toString();
            check.message = "The sample matches the format";
        } catch (RuntimeException e) {
            check.message = e.getMessage();
        }
        return check;
    }
}
