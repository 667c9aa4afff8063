/*
 * A FlexNet Embedded allocation: count licences of one feature version reserved for one device,
 * named by its device ID (a host ID or an alias) and ID type. It travels as JSON: read from an
 * on-demand command's data with fromString, written in the allocations report. The device and
 * client found by the alias lookup stay local and are not part of the JSON.
 */
package com.solderia.broker.vlm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import norveDex.fneidl.FNEClient;
import norveDex.fneidl.reservation.xml.ReservationDevice;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Allocation {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String feature;
    private String version;
    private int count;
    private String deviceID;
    private String IDType;

    @JsonIgnore
    private ReservationDevice device;

    @JsonIgnore
    private FNEClient client;

    public static Allocation fromString(String json) throws IOException {
        return MAPPER.readValue(json, Allocation.class);
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getIDType() {
        return IDType;
    }

    public void setIDType(String IDType) {
        this.IDType = IDType;
    }

    public ReservationDevice getDevice() {
        return device;
    }

    public void setDevice(ReservationDevice device) {
        this.device = device;
    }

    public void setClient(FNEClient client) {
        this.client = client;
    }
}
