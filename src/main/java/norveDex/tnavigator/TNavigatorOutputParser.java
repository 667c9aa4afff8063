/*
 * Parses the tNavigator inquiry output, a stream of object, field and value tokens, into the
 * unified server XML. Everything up to and including the GET_INFO marker is cut off. A character
 * loop then splits the rest into object names ending in ':', field names ending in '=', and values
 * ending in an unquoted ';'. Each piece is handed to a ParsingContext, which creates features and
 * their usage entries and applies values through the setter maps. After parsing, each feature's
 * in-use count becomes the sum of its users' license counts.
 */
package norveDex.tnavigator;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class TNavigatorOutputParser
    implements
    CommandResultTransformer
{
    public static final String GET_INFO = "GET_INFO";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Maps field names to Feature setters, and fields not in the map are ignored. type always sets
     * Floating whatever its value, and expires must look like 2025-12-31.
     */
    private static final Map<String, BiConsumer<Feature, String>> featureSetters;

    static
    {
        featureSetters = new HashMap<>();
        featureSetters.put("id", Feature::setName);
        featureSetters.put("name", Feature::setProductName);
        featureSetters.put("expires", (f, str) -> f
            .setExpDateUtc(LocalDate.parse(str, DATE_FORMAT)));
        featureSetters.put("licenses",
            (f, str) -> f.setTotal(Integer.parseInt(str)));
        featureSetters.put("type", (f, str) -> f.setLicenseType("Floating"));
        featureSetters.put("vendor", Feature::setVendor);
    }

    /**
     * start must include milliseconds, for example 2025-04-23T11:29:03.000.
     */
    private static final Map<String, BiConsumer<User, String>> userSetters;

    static
    {
        userSetters = new HashMap<>();
        userSetters.put("user", User::setName);
        userSetters.put("host", User::setWorkstation);
        userSetters.put("licenses",
            (u, str) -> u.setNumberOfLics(Integer.parseInt(str)));
        userSetters.put("start", (u, str) -> u
            .setStartTime(LocalDateTime.parse(str, DATE_TIME_FORMAT)));
    }

    private final Port port;

    public TNavigatorOutputParser(Port port)
    {
        this.port = port;
    }

    @Override
    public String transform(String in)
        throws IOException
    {
        ParsingContext context = new ParsingContext(Server.fromPort(port));

        // If the marker is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException out of transform.
        int split = in.indexOf(GET_INFO);
        String header = in.substring(0, split);

        String payload = in.substring(
            // calculate point where GET_INFO ends
            split + GET_INFO.length());

        CharacterIterator it = new StringCharacterIterator(payload);
        StringBuilder buffer = new StringBuilder();
        // readingValue runs from '=' to the closing ';'. insideValueQuotes flips on each double
        // quote while a value is read.
        boolean readingValue = false;
        boolean insideValueQuotes = false;
        char c;

        do
        {
            c = it.current();

            if (readingValue && c == '\"')
            {
                insideValueQuotes = !insideValueQuotes;
            }

            // Inside a value only an unquoted ';' is special, so ':' and '=' there stay as text.
            // For name="a;b"; the first ';' falls inside the quotes and is kept, and the second
            // one ends the value.
            if (!readingValue || c == ';' && !insideValueQuotes)
            {
                switch (c)
                {
                case ';':
                    readingValue = false;
                    insideValueQuotes = false;
                    context.setValue(buffer);
                    break;
                case '=':
                    readingValue = true;
                    insideValueQuotes = false;
                    context.setField(buffer);
                    break;
                case ':':
                    context.setObject(buffer);
                    clear(buffer);
                    break;
                default:
                    buffer.append(c);
                }
            } else
                buffer.append(c);

            it.next();
        } while (c != CharacterIterator.DONE);

        // For example, users holding 1 and 2 licenses give an in-use count of 3, and a feature
        // without users gets 0. The long sum is narrowed to int.
        for (Feature f : context.server.getFeatures())
        {
            List<User> users = f.getUsers();

            long inUse;
            if (users == null)
                inUse = 0;
            else
                inUse = users.stream().collect(
                    Collectors.summarizingInt(User::getNumberOfLics)).getSum();

            f.setInUse((int) inUse);
        }

        return context.server.toXML();
    }

    private static String unqoute(String value)
    {
        // A value starting with a quote loses its first and last characters, which assumes the
        // closing quote is the last character.
        if (value.startsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value;
    }

    /**
     * Holds the server being filled and the field, feature and usage entry currently open. It only
     * lives for one transform call.
     */
    class ParsingContext
    {
        private final Server server;
        private String currentField;
        private Feature currentFeature;
        private User currentSession;

        public ParsingContext(Server server)
        {
            this.server = server;
        }

        /**
         * Applies the value only once its double quotes are balanced
         */
        private void setValue(StringBuilder buffer)
        {
            int quotes = StringUtils.countMatches(buffer, '\"');
            if (quotes % 2 == 0)
            {
                applyValue(buffer.toString().trim());
                clear(buffer);
                // The field name is cleared only after a value was applied. An unbalanced value
                // keeps its buffer and field.
                currentField = null;
            }
        }

        private void applyValue(String value)
        {
            value = unqoute(value);
            // Once a usage entry is open, every field goes to the user setters until the next
            // feature object. Feature fields that follow a usage block are then ignored.
            if (currentSession != null)
            {
                BiConsumer<User, String> setter = userSetters
                    .get(currentField);
                if (setter != null)
                    setter.accept(currentSession, value);
            } else if (currentFeature != null)
            {
                BiConsumer<Feature, String> setter = featureSetters
                    .get(currentField);
                if (setter != null)
                    setter.accept(currentFeature, value);
            }
        }

        private void setField(StringBuilder buffer)
        {
            currentField = buffer.toString().trim();
            clear(buffer);
        }

        private void setObject(StringBuilder buffer)
        {
            String objectName = buffer.toString().trim();
            switch (objectName)
            {
            case "feature":
                this.currentFeature = new Feature();
                this.currentSession = null;
                server.addFeature(this.currentFeature);
                break;
            // product creates nothing, so its fields go to the open usage entry, or else to the
            // current feature. Unknown object names are ignored the same way.
            case "product":
                break;
            case "usage":
                this.currentSession = new User();
                // The new usage entry is added to the feature opened last, so a usage object needs
                // a feature object before it.
                this.currentFeature.add(this.currentSession);
                break;
            }
        }
    }

    /**
     * Empties the builder in place and returns the same instance.
     */
    private StringBuilder clear(StringBuilder buffer)
    {
        return buffer.delete(0, buffer.length());
    }
}
