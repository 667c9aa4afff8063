/*
 * A receiver's reply to one message, read from the JSON body of the HTTP response: the reply type,
 * the licence server host the reply is about, an error text, and the commands the broker is to run.
 * Each ResponseCommand names its id, command key, vendor and port, carries its data as a list of
 * attribute maps (the command text under "data") and the time the receiver was asked for it.
 */
package project.transport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import project.configXml.COMMAND_KEY;

public class ServerResponseMessage {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    /**
     * OK when the reply names no type.
     */
    public RESPONSE_MESSAGE_TYPE messageType = RESPONSE_MESSAGE_TYPE.OK;
    public String serverName;
    public String error;
    public List<ResponseCommand> commands = new ArrayList<>();

    public static ServerResponseMessage fromJSON(String json) throws IOException {
        ServerResponseMessage response = MAPPER.readValue(json, ServerResponseMessage.class);
        if (response.commands == null) {
            response.commands = new ArrayList<>();
        }
        return response;
    }

    @Override
    public String toString() {
        return "ServerResponseMessage{messageType=" + messageType + ", serverName=" + serverName
                + ", error=" + error + ", commands=" + commands + '}';
    }

    public static class ResponseCommand {
        public int id;
        public COMMAND_KEY commandKey;
        public String vendor;
        public String port;
        public List<Map<String, String>> data = new ArrayList<>();
        public LocalDateTime requestTime;

        /**
         * The command text: the "data" attribute of the command data.
         */
        public String getCommandData() {
            return getCommandData("data");
        }

        /**
         * The value of the attribute in the first data map that holds it, or null.
         */
        public String getCommandData(String key) {
            if (data != null) {
                for (Map<String, String> attributes : data) {
                    if (attributes != null && attributes.containsKey(key)) {
                        return attributes.get(key);
                    }
                }
            }
            return null;
        }

        /**
         * A copy of this command whose data is the one given map.
         */
        public ResponseCommand singleAttributes(Map<String, String> attributes) {
            ResponseCommand single = new ResponseCommand();
            single.id = id;
            single.commandKey = commandKey;
            single.vendor = vendor;
            single.port = port;
            single.requestTime = requestTime;
            single.data = new ArrayList<>(Collections.singletonList(attributes));
            return single;
        }

        @Override
        public String toString() {
            return "ResponseCommand{id=" + id + ", commandKey=" + commandKey + ", vendor=" + vendor + ", port=" + port
                    + ", data=" + data + ", requestTime=" + requestTime + '}';
        }
    }
}
