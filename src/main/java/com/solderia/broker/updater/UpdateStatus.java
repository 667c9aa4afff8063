/*
 * Holds the state of one update run and stores it as JSON in update-status.json in the working
 * directory through Jackson, using the no-argument constructor and bean accessors. The file's
 * presence is the signal that post-update work is pending. setOnDemandDetails writes the file,
 * failed() and delete() remove it, and after a restart load() reads it back so that
 * asBrokerMessage can report success or failure to the receiver that asked for the update.
 */
package com.solderia.broker.updater;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BrokerMessage;
import project.configXml.Receiver;
import project.externalcommands.EXECUTION_STATUS;
import project.messages.CommandResultMessage;

public class UpdateStatus
{
    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static final String UPDATE_STATUS_FILE = "update-status.json";

    private static final Logger log = LoggerFactory.getLogger(UpdateStatus.class);

    private String currentVersion;

    private String newerVersion;

    /**
     * Stays 0 if setOnDemandDetails was never called, and the reply then carries "0".
     */
    private int onDemandCommandId;

    private String receiverUrl;

    private String receiverLogin;

    /**
     * Needed by Jackson to deserialize in load().
     */
    public UpdateStatus() {}

    public UpdateStatus(String currentVersion, String newerVersion)
    {
        this.currentVersion = currentVersion;
        this.newerVersion = newerVersion;
    }

    /** true if status file exists, e.g. post-update has to be executed */
    public static boolean isToValidate()
    {
        // Checks only for the file; its contents are not read.
        return file().exists();
    }

    /** exists if was started due to on demand command */
    public boolean requiresOnDemandResponse()
    {
        // Like isToValidate, this checks only whether the file exists.
        return file().exists();
    }

    public static UpdateStatus load() throws IOException
    {
        // Throws IOException if the file is missing or its JSON does not match the bean
        // properties.
        return new ObjectMapper().readValue(file(), UpdateStatus.class);
    }

    /** Saves current state into json file */
    private void save()
    {
        try
        {
            // Serializes through the public getters, so the logger and other private state without
            // getters are not written.
            new ObjectMapper().writeValue(file(), this);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static File file()
    {
        return new File(UPDATE_STATUS_FILE);
    }

    public void setOnDemandDetails(int uniqueId, Receiver demandReceiver)
    {
        // The details are written to disk at once, so they survive the service restart done by the
        // updater.
        this.onDemandCommandId = uniqueId;
        this.receiverUrl = demandReceiver.getReceiverUrl();
        this.receiverLogin = demandReceiver.getSaas().getLogin();
        save();
    }

    /** Update has failed */
    public void failed()
    {
        // Any on-demand details saved earlier are lost with the file.
        delete();
    }

    /** message to return the status of update back to Dispatcher */
    public BrokerMessage asBrokerMessage(String currentVersion)
    {
        BrokerMessage msg = new BrokerMessage();
        VersionComparator versionComparator = new VersionComparator();
        // Compares the version now running with the recorded target: for example, a recorded
        // target of 2.1 and a running 2.0 mean the update did not take effect, so the reply is
        // ERROR.
        if (versionComparator.compare(currentVersion, newerVersion) < 0)
        {
            msg.setMessage(
                    new CommandResultMessage(null, null, String.valueOf(onDemandCommandId), EXECUTION_STATUS.ERROR.toString(),
                            "Update failed. Broker version is " + currentVersion));
        }
        else
        {
            msg.setMessage(new CommandResultMessage(null, null, String.valueOf(onDemandCommandId), EXECUTION_STATUS.OK.toString(), null));
        }

        // Rebuilds the destination from the stored URL and login, because the Receiver object
        // itself is not persisted.
        Receiver receiver = new Receiver(receiverUrl);
        receiver.getSaas().setLogin(receiverLogin);
        msg.setDestinationReceiver(receiver);
        return msg;
    }

    public void delete()
    {
        // File.delete returns false both when the file is missing and when deletion fails, so a
        // missing file is also logged as an error.
        if (file().delete())
        {
            log.debug("Deleted" + file().getAbsolutePath());
        }
        else
        {
            log.error("Failed to delete " + file().getAbsolutePath());
        }
    }

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public String getNewerVersion()
    {
        return newerVersion;
    }

    public int getOnDemandCommandId()
    {
        return onDemandCommandId;
    }

    public void setOnDemandCommandId(int onDemandCommandId)
    {
        this.onDemandCommandId = onDemandCommandId;
    }

    public String getReceiverUrl()
    {
        return receiverUrl;
    }

    public void setReceiverUrl(String receiverUrl)
    {
        this.receiverUrl = receiverUrl;
    }

    public String getReceiverLogin()
    {
        return receiverLogin;
    }

    public void setReceiverLogin(String receiverLogin)
    {
        this.receiverLogin = receiverLogin;
    }

    @Override
    public String toString()
    {
        return "UpdateStatus{" + "currentVersion='" + currentVersion + '\'' + ", newerVersion='" + newerVersion + '\''
                + ", onDemandCommandId=" + onDemandCommandId + ", receiverUrl='" + receiverUrl + '\'' + '}';
    }
}
