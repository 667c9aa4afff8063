/*
 * JAXB binding for the connected_clients element of an AbsInt license report: client elements,
 * each with its connection elements. A connection names the user, the host and the program, and
 * lists in its tokens element the tokens it holds with their used counts. Lists of absent clients
 * or connections come back empty; a tokens element without token children gives a null list.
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
public class ConnectedClients
{
    @XmlElement(name = "client", namespace = "http://www.absint.com/alm")
    private List<Client> clients;

    public List<Client> getClients() {
        if (clients == null) clients = new ArrayList<>();
        return clients;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Client
    {
        @XmlElement(name = "connection", namespace = "http://www.absint.com/alm")
        private List<Connection> connections;

        public List<Connection> getConnections() {
            if (connections == null) connections = new ArrayList<>();
            return connections;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Connection
        {
            @XmlAttribute(name = "user_real_name")
            private String userRealName;

            @XmlAttribute(name = "host")
            private String host;

            @XmlAttribute(name = "program")
            private String program;

            @XmlElement(name = "tokens", namespace = "http://www.absint.com/alm")
            private Tokens tokens;

            public String getUserRealName() {
                return userRealName;
            }

            public String getHost() {
                return host;
            }

            public String getProgram() {
                return program;
            }

            public Tokens getTokens() {
                return tokens;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Tokens
            {
                @XmlElement(name = "token", namespace = "http://www.absint.com/alm")
                private List<Token> tokenList;

                public List<Token> getTokenList() {
                    return tokenList;
                }
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "connectionToken")
            public static class Token
            {
                @XmlAttribute(name = "name")
                private String name;

                @XmlAttribute(name = "used")
                private int used;

                public String getName() {
                    return name;
                }

                public int getUsed() {
                    return used;
                }
            }
        }
    }
}
