/*
 * One client (device) of a FlexNet Embedded license server as listed by the clients REST call,
 * bound by Jackson through its setters. The id selects the client's usages; toGeneric turns one
 * usage into a user named by the client's host id value on the client's host.
 */
package norveDex.fneidl;

import project.unifiedXml.User;

public class FNEClient {
    int id;
    String machineType;
    String hostName;
    FNEHostId hostid;
    FNEHostId requestHostid;
    FNEHostId serverHostid;

    public void setId(int id) {
        this.id = id;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public FNEHostId getHostid() {
        return hostid;
    }

    public void setHostid(FNEHostId hostid) {
        this.hostid = hostid;
    }

    public void setRequestHostid(FNEHostId requestHostid) {
        this.requestHostid = requestHostid;
    }

    public void setServerHostid(FNEHostId serverHostid) {
        this.serverHostid = serverHostid;
    }

    /**
     * The client holds usage.count licenses of the usage's feature. A client without a host id is
     * named by its host name.
     */
    public User toGeneric(FNEUsage usage) {
        User user = new User();
        user.setName(hostid == null ? hostName : hostid.getHostidValue());
        user.setWorkstation(hostName);
        user.setNumberOfLics(usage.count);
        return user;
    }
}
