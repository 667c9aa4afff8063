/*
 * A receiver server in the config file: its URL (and, for a cloud receiver, client id and
 * encrypted secret) in SaasSettings, whether it is active, its state, an entry id that names its
 * buffer file, and the buffering settings (buffering on/off, maximum age of buffered messages in
 * days, maximum buffer file size in KB, maximum number of messages) and the sending timeout in
 * seconds. Two receivers are equal when they have the same host, port and client id.
 */
package project.configXml;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class Receiver implements Serializable {

    private static final long serialVersionUID = -6155372011880290367L;

    static final String DEFAULT_URL = "http://localhost";
    static final String DEFAULT_CLOUD_URL = "https://";
    private static final long DEFAULT_MAX_BUFFER_AGE_DAYS = 7L;
    private static final int DEFAULT_MAX_BUFFER_FILE_SIZE_KB = 102400;
    private static final int DEFAULT_MAX_MESSAGES_IN_BUFFER = 10000;
    private static final int DEFAULT_SENDING_TIMEOUT_SEC = 60;

    @XmlAttribute
    private String entryId;
    @XmlAttribute
    private Boolean isActive = Boolean.TRUE;
    @XmlAttribute
    private ReceiverState state;
    @XmlAttribute
    private Boolean activateBuffering = Boolean.TRUE;
    @XmlAttribute
    private Long maxBufferAgeDays = DEFAULT_MAX_BUFFER_AGE_DAYS;
    @XmlAttribute
    private Integer maxBufferFileSizeKB = DEFAULT_MAX_BUFFER_FILE_SIZE_KB;
    @XmlAttribute
    private Integer maxNumberOfMessagesInBuffer = DEFAULT_MAX_MESSAGES_IN_BUFFER;
    @XmlAttribute
    private Integer sendingTimeOut = DEFAULT_SENDING_TIMEOUT_SEC;
    @XmlElement(name = "Saas")
    private SaasSettings saas = new SaasSettings();

    public Receiver() {
    }

    public Receiver(String url) {
        saas.setWsdlLocation(url);
    }

    /**
     * A new receiver as the UI offers it to be filled in; a cloud receiver comes with an empty
     * client id to fill.
     */
    public static Receiver createReceiver(boolean cloud) {
        Receiver receiver = new Receiver(cloud ? DEFAULT_CLOUD_URL : DEFAULT_URL);
        if (cloud) {
            receiver.saas.setLogin("");
        }
        return receiver;
    }

    public SaasSettings getSaas() {
        return saas;
    }

    public String getReceiverUrl() {
        return saas.getWsdlLocation();
    }

    public String getHost() {
        URL url = url();
        return url == null ? null : url.getHost();
    }

    /**
     * The port of the URL, or the protocol's default port when the URL names none.
     */
    public String getPort() {
        URL url = url();
        return url == null ? null : port(url);
    }

    private static String port(URL url) {
        return String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    private URL url() {
        try {
            return new URL(getReceiverUrl());
        } catch (MalformedURLException | NullPointerException e) {
            return null;
        }
    }

    public String getDisplayName() {
        String login = saas.getLogin();
        return StringUtils.isBlank(login) ? getReceiverUrl() : getReceiverUrl() + " (" + login + ")";
    }

    /**
     * The id naming this receiver's buffer file. A receiver read without one gets an id derived
     * from its host, port and client id, so it stays the same across restarts until it is saved.
     */
    public String getEntryId() {
        if (entryId == null) {
            entryId = UUID.nameUUIDFromBytes(identity().getBytes(StandardCharsets.UTF_8)).toString();
        }
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public boolean isActive() {
        return isActive == null || isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    /**
     * Sets the state; a DISABLED receiver is also made inactive, any other state active.
     */
    public void setActive(ReceiverState state) {
        this.state = state;
        isActive = state != ReceiverState.DISABLED;
    }

    public ReceiverState getState() {
        return state;
    }

    public boolean isActivateBuffering() {
        return activateBuffering == null || activateBuffering;
    }

    public void setActivateBuffering(Boolean activateBuffering) {
        this.activateBuffering = activateBuffering;
    }

    public long getMaxBufferAgeDays() {
        return maxBufferAgeDays == null ? DEFAULT_MAX_BUFFER_AGE_DAYS : maxBufferAgeDays;
    }

    public Integer getMaxBufferFileSizeKB() {
        return maxBufferFileSizeKB == null ? DEFAULT_MAX_BUFFER_FILE_SIZE_KB : maxBufferFileSizeKB;
    }

    public void setMaxBufferFileSizeKB(Integer maxBufferFileSizeKB) {
        this.maxBufferFileSizeKB = maxBufferFileSizeKB;
    }

    public Integer getMaxNumberOfMessagesInBuffer() {
        return maxNumberOfMessagesInBuffer == null ? DEFAULT_MAX_MESSAGES_IN_BUFFER : maxNumberOfMessagesInBuffer;
    }

    public void setMaxNumberOfMessagesInBuffer(Integer maxNumberOfMessagesInBuffer) {
        this.maxNumberOfMessagesInBuffer = maxNumberOfMessagesInBuffer;
    }

    public Integer getSendingTimeOut() {
        return sendingTimeOut == null ? DEFAULT_SENDING_TIMEOUT_SEC : sendingTimeOut;
    }

    public void setSendingTimeOut(Integer sendingTimeOut) {
        this.sendingTimeOut = sendingTimeOut;
    }

    /**
     * host:port in lower case, or the URL as written when it can't be parsed, plus the client id.
     */
    private String identity() {
        URL url = url();
        String address = url != null ? url.getHost().toLowerCase() + ":" + port(url) : getReceiverUrl();
        return address + "|" + StringUtils.defaultString(saas.getLogin());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Receiver && Objects.equals(identity(), ((Receiver) o).identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }

    @Override
    public String toString() {
        return "Receiver{" + getDisplayName() + "}";
    }
}
