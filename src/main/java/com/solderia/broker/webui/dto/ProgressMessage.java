/*
 * Progress update for the UI: either a message text or a detected-port count with portMap, each
 * paired with a state string.
 */
package com.solderia.broker.webui.dto;

import java.util.Map;

public class ProgressMessage {
    String message;
    Integer portsDetected;
    String state;
    Map<Integer, String> portMap;

    public ProgressMessage(String message, String state) {
        this.message = message;
        this.state = state;
    }

    public ProgressMessage(Integer portsDetected, Map<Integer, String> portMap, String state) {
        this.portsDetected = portsDetected;
        this.state = state;
        this.portMap = portMap;
    }
}
