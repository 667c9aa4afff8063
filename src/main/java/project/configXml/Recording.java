/*
 * Settings of one recording window of the Recorder: the folder the .rec files go to, the ports to
 * record per server name (an empty or null set records every port of that server) and the length
 * of the window in milliseconds.
 */
package project.configXml;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class Recording implements Serializable {

    private static final long serialVersionUID = -2410542915230652447L;

    private String path;
    private Map<String, Set<String>> ports;
    private long recordingMs;

    public Recording() {
    }

    public Recording(String path, Map<String, Set<String>> ports, long recordingMs) {
        this.path = path;
        this.ports = ports;
        this.recordingMs = recordingMs;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Set<String>> getPorts() {
        return ports;
    }

    public long getRecordingMs() {
        return recordingMs;
    }

    @Override
    public String toString() {
        return "Recording{path=" + path + ", ports=" + ports + ", recordingMs=" + recordingMs + "}";
    }
}
