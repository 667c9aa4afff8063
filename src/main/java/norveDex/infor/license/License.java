/*
 * JAXB root for a license file. It binds a license element with version and layout attributes, a
 * common child and up to three license sets. Field access binds the private fields directly, and
 * the accessors serve Java callers only. Any set absent from the file stays null, and the parser
 * then takes nothing from it.
 */
package norveDex.infor.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// XML mapping classes
@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
public class License {

    /**
     * An unnamed attribute maps to the attribute of the same name, version.
     */
    @XmlAttribute
    private String version;

    @XmlAttribute
    private String layout;

    @XmlElement
    private Common common;

    /**
     * Each set element is optional. The parser reads concurrent, user and server in that order, so
     * for a shared product id the last set with an active license decides the feature.
     */
    @XmlElement(name = "userLicense")
    private UserLicense userLicense;

    @XmlElement(name = "concurrentLicense")
    private ConcurrentLicense concurrentLicense;

    /**
     * The server set, like the concurrent set, is labelled Floating by the parser, while the user
     * set is labelled NamedUser.
     */
    @XmlElement(name = "serverLicense")
    private ServerLicense serverLicense;

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(final String layout) {
        this.layout = layout;
    }

    public Common getCommon() {
        return common;
    }

    public void setCommon(final Common common) {
        this.common = common;
    }

    public UserLicense getUserLicense() {
        return userLicense;
    }

    public void setUserLicense(final UserLicense userLicense) {
        this.userLicense = userLicense;
    }

    public ConcurrentLicense getConcurrentLicense() {
        return concurrentLicense;
    }

    public void setConcurrentLicense(final ConcurrentLicense concurrentLicense) {
        this.concurrentLicense = concurrentLicense;
    }

    public ServerLicense getServerLicense() {
        return serverLicense;
    }

    public void setServerLicense(final ServerLicense serverLicense) {
        this.serverLicense = serverLicense;
    }

}
