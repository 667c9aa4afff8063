/*
 * JAXB registry of the CUSTOMSTAT binding; XFormationXmlParser builds its context from this class,
 * which makes CUSTOMSTAT, USAGE and USER known to the unmarshaller.
 */
package norveDex.xformation;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public CUSTOMSTAT createCUSTOMSTAT() {
        return new CUSTOMSTAT();
    }

    public USAGE createUSAGE() {
        return new USAGE();
    }

    public USER createUSER() {
        return new USER();
    }
}
