/*
 * JAXB binding for the token_usage element of an AbsInt license report: one program element per
 * licensed program, each holding token elements with the used and total counts of that token.
 * Lists of absent children come back empty.
 */
package norveDex.absInt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TokenUsage
{
    @XmlElement(name = "program", namespace = "http://www.absint.com/alm")
    private List<Program> programs;

    public List<Program> getPrograms() {
        if (programs == null) programs = new ArrayList<>();
        return programs;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Program
    {
        @XmlAttribute(name = "name")
        private String name;

        @XmlElement(name = "token", namespace = "http://www.absint.com/alm")
        private List<Token> tokens;

        public String getName() {
            return name;
        }

        public List<Token> getTokens() {
            if (tokens == null) tokens = new ArrayList<>();
            return tokens;
        }

        /**
         * Named apart from the connection token type, which shares the simple name Token in the
         * same JAXB context.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "usageToken")
        public static class Token
        {
            @XmlAttribute(name = "name")
            private String name;

            @XmlAttribute(name = "used")
            private int used;

            @XmlAttribute(name = "total")
            private int total;

            public String getName() {
                return name;
            }

            public int getUsed() {
                return used;
            }

            public int getTotal() {
                return total;
            }
        }
    }
}
