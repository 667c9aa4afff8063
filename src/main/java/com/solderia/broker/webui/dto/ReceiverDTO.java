package com.solderia.broker.webui.dto;

import com.solderia.broker.webui.RequestValidationException;
import com.solderia.broker.webui.SecretUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import project.configXml.Receiver;
import project.configXml.ReceiverState;

/**
 * DTO (Data Transfer Object) for Receiver
 */
public class ReceiverDTO {
    private Boolean isActive;
    private String state;
    private Boolean activateBuffering;
    private Integer maxNumberOfMessagesInBuffer;
    private Integer maxBufferFileSizeKB;
    private Integer sendingTimeOut;
    private String url;
    private String clientId;
    private String clientSecret;

    public ReceiverDTO() {
    }

    public ReceiverDTO(Receiver receiver) {
        this.isActive = receiver.isActive();
        // A receiver without a state is reported as ACTIVE; applyTo() never writes state back to
        // the receiver.
        this.state = receiver.getState() != null ? receiver.getState().name() : ReceiverState.ACTIVE.name();
        this.activateBuffering = receiver.isActivateBuffering();
        this.maxNumberOfMessagesInBuffer = receiver.getMaxNumberOfMessagesInBuffer();
        this.maxBufferFileSizeKB = receiver.getMaxBufferFileSizeKB();
        this.sendingTimeOut = receiver.getSendingTimeOut();
        this.url = receiver.getSaas().getWsdlLocation();
        this.clientId = receiver.getSaas().getLogin();
        // The real secret leaves this object only masked; when no password is stored, clientSecret
        // stays null.
        String decryptedPassword = receiver.getSaas().getDecryptedPassword();
        if (decryptedPassword != null) {
            this.clientSecret = SecretUtils.mask(decryptedPassword);
        }
    }

    public static List<ReceiverDTO> map(List<Receiver> receivers) {
        return receivers.stream().map(ReceiverDTO::new).collect(Collectors.toList());
    }

    /**
     * Flag and numeric fields are written before the URL check, so when validation throws they
     * have already been changed on r.
     */
    public void applyTo(Receiver r) {
        r.setActive(isActive);
        r.setActivateBuffering(activateBuffering);
        r.setMaxNumberOfMessagesInBuffer(maxNumberOfMessagesInBuffer);
        r.setMaxBufferFileSizeKB(maxBufferFileSizeKB);
        r.setSendingTimeOut(sendingTimeOut);
        // url must be validated here.
        // if it's invalid, we must reject the whole save processing and throw this exception.
        URL url;
        try {
            url = new URL(this.url);
            if (StringUtils.isBlank(url.getHost())) {
                throw new MalformedURLException("Hostname is blank");
            }
        } catch (MalformedURLException e) {
            throw new RequestValidationException(e.getMessage(), e);
        }
        // Stored in the parser's external form rather than as the raw text the UI sent.
        r.getSaas().setWsdlLocation(url.toExternalForm());
        r.getSaas().setLogin(clientId);
        // if clientSecret is masked, don't change current password
        if (!SecretUtils.isMasked(clientSecret)) {
            r.getSaas().encryptPasswordAndSet(clientSecret);
        }
        r.setEntryId(r.getEntryId());
    }

    public Receiver toDomain() {
        // Filled through applyTo(), so a new receiver passes the same URL validation as an edited
        // one.
        Receiver r = new Receiver();
        applyTo(r);
        return r;
    }

    // Getters and setters
    public Boolean getActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Boolean getActivateBuffering() {
        return activateBuffering;
    }

    public void setActivateBuffering(Boolean activateBuffering) {
        this.activateBuffering = activateBuffering;
    }

    public Integer getMaxNumberOfMessagesInBuffer() {
        return maxNumberOfMessagesInBuffer;
    }

    public void setMaxNumberOfMessagesInBuffer(Integer maxNumberOfMessagesInBuffer) {
        this.maxNumberOfMessagesInBuffer = maxNumberOfMessagesInBuffer;
    }

    public Integer getMaxBufferFileSizeKB() {
        return maxBufferFileSizeKB;
    }

    public void setMaxBufferFileSizeKB(Integer maxBufferFileSizeKB) {
        this.maxBufferFileSizeKB = maxBufferFileSizeKB;
    }

    public Integer getSendingTimeOut() {
        return sendingTimeOut;
    }

    public void setSendingTimeOut(Integer sendingTimeOut) {
        this.sendingTimeOut = sendingTimeOut;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
