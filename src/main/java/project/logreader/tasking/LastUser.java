/*
 * Holds the user, workstation, license key and feature from one Connect line until a later log
 * line consumes it.
 */
package project.logreader.tasking;

public class LastUser {
    final String user;
    final String workstation;
    final String licenseID;
    final String feature;

    public LastUser(String user, String workstation, String licenseID, String feature) {
        this.user = user;
        this.workstation = workstation;
        this.licenseID = licenseID;
        this.feature = feature;
    }
}
