/*
 * A vendor (vendor daemon) of a port in the config file, with its options file. Every vendor holds
 * an OptionFile; one without a path has no options file to watch. A vendor without a name stands
 * for the port's default vendor.
 */
package project.configXml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "Vendor")
@XmlAccessorType(XmlAccessType.FIELD)
public class Vendor {

    @XmlAttribute(name = "name")
    private String vendor;
    @XmlElement(name = "OptionFile")
    private OptionFile optionFile = new OptionFile();

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public OptionFile getOptionFile() {
        return optionFile;
    }

    public boolean isOptionFileEnabled() {
        return optionFile != null && optionFile.isEnabled();
    }

    public boolean isDefault() {
        return StringUtils.isBlank(vendor);
    }

    @Override
    public String toString() {
        return vendor;
    }
}
