/*
 * JAXB binding for the root alm element of an AbsInt license report, holding the license text,
 * per-program token usage and connected clients. Fields are bound directly, so unmarshalling does
 * not go through the setters.
 */
package norveDex.absInt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alm", namespace = "http://www.absint.com/alm")
@XmlAccessorType(XmlAccessType.FIELD)
public class ALM
{
    /**
     * Every child element is expected in the same namespace as the root; an element outside it is
     * not bound, which leaves the matching field null.
     */
    @XmlElement(name = "license", namespace = "http://www.absint.com/alm")
    private License license;

    @XmlElement(name = "token_usage", namespace = "http://www.absint.com/alm")
    private TokenUsage tokenUsage;

    @XmlElement(name = "connected_clients", namespace = "http://www.absint.com/alm")
    private ConnectedClients connectedClients;

    // Getters and Setters
    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }

    public void setTokenUsage(TokenUsage tokenUsage) {
        this.tokenUsage = tokenUsage;
    }

    public ConnectedClients getConnectedClients() {
        return connectedClients;
    }

    public void setConnectedClients(ConnectedClients connectedClients) {
        this.connectedClients = connectedClients;
    }
}
