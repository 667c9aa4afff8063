/*
 * The user and the workstation (host) that a licence event belongs to.
 */
package com.solderia.logmonitor.xml;

public class Workstation {
    private final String user;
    private final String workstation;

    public Workstation(String user, String workstation) {
        this.user = user;
        this.workstation = workstation;
    }

    public String getUser() {
        return user;
    }

    public String getWorkstation() {
        return workstation;
    }
}
