/*
 * Holds one license as read from JSON by Jackson, each field bound to a fixed key by
 * @JsonProperty, and carries that license's leases as a list of Leas objects, so one read yields
 * the license together with its leases.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class License {
    @JsonProperty("Id")
    private String id;

    @JsonProperty("ProductName")
    private String productName;

    @JsonProperty("ActivationCode")
    private String activationCode;

    /**
     * UserCount is held as a string, so any numeric use needs the caller to parse it.
     */
    @JsonProperty("UserCount")
    private String userCount;

    @JsonProperty("StartDate")
    private String startDate;

    @JsonProperty("ExpirityDate")
    private String expirityDate;

    /**
     * Primitive fields such as this double and the two booleans below take 0.0 or false when their
     * key is missing, so absence cannot be told apart from a real zero or false.
     */
    @JsonProperty("ExpirityDateValue")
    private double expirityDateValue;

    @JsonProperty("SubscriptionStatus")
    private String subscriptionStatus;

    /**
     * Declared as Object, so Jackson keeps whatever JSON value arrives, whether string, number,
     * boolean, map, list or null; callers must check the type before use.
     */
    @JsonProperty("Activated")
    private Object activated;

    @JsonProperty("ImportEnabled")
    private boolean importEnabled;

    @JsonProperty("HaveActiveLeases")
    private boolean haveActiveLeases;

    /**
     * An int rather than a boolean; nothing here gives its values a meaning, so they pass through
     * exactly as read.
     */
    @JsonProperty("CanBeReleased")
    private int canBeReleased;

    @JsonProperty("PermissionSetId")
    private String permissionSetId;

    /**
     * Null when the key is absent or null in the JSON, so callers should check before iterating;
     * an empty array gives an empty list.
     */
    @JsonProperty("Leases")
    private List<Leas> leases;

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getUserCount() {
        return userCount;
    }

    public void setUserCount(String userCount) {
        this.userCount = userCount;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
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

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public Object getActivated() {
        return activated;
    }

    public void setActivated(Object activated) {
        this.activated = activated;
    }

    public boolean isImportEnabled() {
        return importEnabled;
    }

    public void setImportEnabled(boolean importEnabled) {
        this.importEnabled = importEnabled;
    }

    public boolean isHaveActiveLeases() {
        return haveActiveLeases;
    }

    public void setHaveActiveLeases(boolean haveActiveLeases) {
        this.haveActiveLeases = haveActiveLeases;
    }

    public int getCanBeReleased() {
        return canBeReleased;
    }

    public void setCanBeReleased(int canBeReleased) {
        this.canBeReleased = canBeReleased;
    }

    public String getPermissionSetId() {
        return permissionSetId;
    }

    public void setPermissionSetId(String permissionSetId) {
        this.permissionSetId = permissionSetId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect this object.
     */
    public List<Leas> getLeases() {
        return leases;
    }

    public void setLeases(List<Leas> leases) {
        this.leases = leases;
    }
}
