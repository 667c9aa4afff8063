/**
 * Places every element of this package in one shared namespace, always qualified, and binds it as
 * the default namespace without a prefix.
 */
@XmlSchema(namespace = "http://www.flexerasoftware.com", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.flexerasoftware.com"), elementFormDefault = XmlNsForm.QUALIFIED)
package norveDex.fneidl.reservation.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
