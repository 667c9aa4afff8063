/*
 * Holds one lease entry inside a License's "Leases" array, with fields bound by @JsonProperty to
 * the same keys AltiumLicenseLeaseResponse uses, so a change to the lease JSON shape has to be
 * made in both classes.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Leas {
    @JsonProperty("Id")
    private String id;

    /**
     * ParentLicenseId is kept as a plain string; nothing here links it to a License object.
     */
    @JsonProperty("ParentLicenseId")
    private String parentLicenseId;

    @JsonProperty("ContactId")
    private String contactId;

    @JsonProperty("ContactName")
    private String contactName;

    /**
     * StartDate and ExpirityDate stay as the raw strings from the payload; no date parsing happens
     * here.
     */
    @JsonProperty("StartDate")
    private String startDate;

    /**
     * Primitive doubles default to 0.0 when their key is absent, so zero cannot be told apart from
     * a missing value.
     */
    @JsonProperty("StartDateValue")
    private double startDateValue;

    @JsonProperty("UsedHours")
    private double usedHours;

    /**
     * Here the field keeps the key's own spelling, expirityDate, and its accessors follow it; in
     * either class the annotation alone sets the key.
     */
    @JsonProperty("ExpirityDate")
    private String expirityDate;

    @JsonProperty("ExpirityDateValue")
    private double expirityDateValue;

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentLicenseId() {
        return parentLicenseId;
    }

    public void setParentLicenseId(String parentLicenseId) {
        this.parentLicenseId = parentLicenseId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public double getStartDateValue() {
        return startDateValue;
    }

    public void setStartDateValue(double startDateValue) {
        this.startDateValue = startDateValue;
    }

    public double getUsedHours() {
        return usedHours;
    }

    public void setUsedHours(double usedHours) {
        this.usedHours = usedHours;
    }

    public String getExpirityDate() {
        return expirityDate;
    }

    public void setExpirityDate(String expirityDate) {
        this.expirityDate = expirityDate;
    }

    public double getExpirityDateValue() {
        return expirityDateValue;
    }

    public void setExpirityDateValue(double expirityDateValue) {
        this.expirityDateValue = expirityDateValue;
    }
}
