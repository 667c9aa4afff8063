/*
 * Holds one lease as read from JSON by Jackson, with each private field bound to a fixed key
 * through @JsonProperty; ListofLeases uses it as the element type of its nested lists.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AltiumLicenseLeaseResponse {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("ParentLicenseId")
    private String parentLicenseId;

    @JsonProperty("ContactId")
    private String contactId;

    @JsonProperty("ContactName")
    private String contactName;

    @JsonProperty("StartDate")
    private String startDate;

    /**
     * A primitive double, so a missing key leaves 0.0 rather than null, and zero cannot be told
     * apart from an absent value; the same holds for UsedHours and ExpirityDateValue.
     */
    @JsonProperty("StartDateValue")
    private double startDateValue;

    @JsonProperty("UsedHours")
    private double usedHours;

    /**
     * The key stays "ExpirityDate" as written while the field is expiryDate; the annotation, not
     * the field name, sets the JSON key, so the key must match the payload exactly.
     */
    @JsonProperty("ExpirityDate")
    private String expiryDate;

    @JsonProperty("ExpirityDateValue")
    private double expiryDateValue;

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

    /**
     * getExpiryDate and setExpiryDate share the field's logical name expiryDate, so Jackson ties
     * them to the same "ExpirityDate" key instead of creating a second property.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public double getExpiryDateValue() {
        return expiryDateValue;
    }

    public void setExpiryDateValue(double expiryDateValue) {
        this.expiryDateValue = expiryDateValue;
    }
}
