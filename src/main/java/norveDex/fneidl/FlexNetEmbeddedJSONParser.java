/*
 * Turns a delimited command output into server XML by splitting it into three parts. The second
 * part is read as a JSON feature list keyed by featureName and the third as a client list. For
 * each client with a host name or host id, the port's sub_inquiry command is run with the client
 * id, and every usage it returns becomes a user on the named feature. The delimiter comes from the
 * data_inquiry settings loaded in the constructor.
 */
package norveDex.fneidl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

@Deprecated
public class FlexNetEmbeddedJSONParser implements CommandResultTransformer {

	private static final Logger logger = LoggerFactory.getLogger(FlexNetEmbeddedJSONParser.class);
	private final String outputDelimiter;
	private final Port port;

	public FlexNetEmbeddedJSONParser(Port port)  {
		// Settings are read from the registry entry "FlexNet Embedded JSON" for this port's
		// data_inquiry command.
		LicenseManagerSettings licenseManagerSettings = Registry.loadSettings("FlexNet Embedded JSON");
		CommandSettings command = licenseManagerSettings.getCommand(COMMAND_KEY.data_inquiry, port);
		this.outputDelimiter = command.getOutputDelimiter();
		this.port = port;
	}
	@Override
	public String transform(String in) throws IOException {

		//output holds health, features and clients, separated by the output delimiter
		String [] parts = in.split(outputDelimiter);
		Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(), "Failure");
		// With fewer than three parts no features are reported and the status explains why.
		if(parts.length < 3) {
			server.setStatus("Output not recognized");
			logger.error("Failed to split output to 3 parts: " + in);
		}else {
			handleHealth(parts[0], server);
			Map<String, Feature> features = handleFeatures(parts[1]);
			handleClients(parts[2], features);
			server.setFeatures(new ArrayList<>(features.values()));
			server.setStatus("ok");
		}

		return server.toXML();
	}
	
	/**
	 * Elements of the root JSON node become features; a later element with the same featureName
	 * replaces an earlier one.
	 */
	private Map<String, Feature> handleFeatures(String json) throws JsonProcessingException{
		Map<String, Feature> features = new HashMap<>();		
        JsonNode root = new ObjectMapper().readTree(json);
        Iterator<JsonNode> elements = root.elements();
        while(elements.hasNext()) {
        	JsonNode element = elements.next();
        	Feature feature = new Feature();
        	setProperty(element, "featureName", JsonNode::asText, feature::setName);
        	setProperty(element, "featureCount", JsonNode::asInt, feature::setTotal);
        	setProperty(element, "used", JsonNode::asInt, feature::setInUse);
        	setProperty(element, "vendor", JsonNode::asText, feature::setVendor);
        	// A CONCURRENT type, matched case-insensitively, is reported as Floating; other types
        	// pass through unchanged.
        	setProperty(element, "type", JsonNode::asText, t->feature.setLicenseType("CONCURRENT".equalsIgnoreCase(t)?"Floating":t));
        	setProperty(element, "featureVersion", JsonNode::asText, feature::setVersion);
        	setProperty(element, "expiry", JsonNode::asText, feature::setExpDateUtc);
        	features.put(feature.getName(), feature);
        }
        return features;
	}
	
	/**
	 * Missing or JSON-null fields leave the feature's value untouched instead of setting an empty
	 * one.
	 */
	private <T> void setProperty(JsonNode node, String fieldName, Function<JsonNode, T> getter, Consumer<T> setter) {
		JsonNode field = node.get(fieldName);
		if(field != null && !field.isNull()) {
			T value = getter.apply(field);
			setter.accept(value);
		}
	}
	
	private void handleClients(String json, Map<String, Feature> features) throws JsonProcessingException {
        JsonNode root = new ObjectMapper().readTree(json);
        Iterator<JsonNode> elements = root.elements();
        while(elements.hasNext()) {
        	JsonNode element = elements.next();
        	// intValue gives 0 when id is not a numeric node.
        	int clientId = element.get("id").intValue();
        	String hostName;
        	// hostName wins over hostid.hostidValue; a client with neither is logged and skipped,
        	// so its usages are never queried.
        	if(element.has("hostName")) {
        		hostName = element.get("hostName").asText();
        	}else if(element.has("hostid")) {
        		JsonNode hostid = element.get("hostid");
        		hostName = hostid.get("hostidValue").asText();	
        	} else {
        		logger.error(String.format("Client ID %s cannot be reported. No hostName nor hostid found in JSON", clientId));
        		continue;
        	} 

        	String clientUsage = getClientUsage(clientId);
        	handleClientUsage(clientUsage, features, hostName);
        }
	}
	
	/**
	 * Puts the client id into the sub_inquiry command line under the name "clientid" and returns
	 * the command's output.
	 */
	private String getClientUsage(int clientId) {
		Command custom = new Command(port.getCommandByKey(COMMAND_KEY.sub_inquiry));
		String commandLine = custom.getCommandLine();
		commandLine = Port.applyValueToCommandTemplate(commandLine, String.valueOf(clientId), "clientid");
		custom.setCommandLine(commandLine);
		return custom.executeCommandLine();
	}
	
	/**
	 * Each usage element becomes one user, with the host name as workstation and useCount as the
	 * licence count, attached to the feature named in its feature node.
	 */
	private void handleClientUsage(String json, Map<String, Feature> features, String hostName) throws JsonProcessingException {
        JsonNode root = new ObjectMapper().readTree(json);
        Iterator<JsonNode> elements = root.elements();
        while(elements.hasNext()) {
        	JsonNode element = elements.next();
        	int useCount = element.get("useCount").asInt();
        	JsonNode featureNode = element.get("feature");
            String featureName = featureNode.get("featureName").asText();
        	
        	Feature feature = features.get(featureName);
        	if(feature == null) {
        		logger.error(String.format("Usage of feature %s by %s cannot be reported. Feature not found in feature list", featureName, hostName));
        		continue;
        	}
        	User user = new User();
        	user.setWorkstation(hostName);
        	user.setNumberOfLics(useCount);
        	List<User> users = feature.getUsers();
        	// A feature with no user list yet gets one here before its first user is added.
        	if(users == null) {
        		users = new ArrayList<>();
        		feature.setUsers(users);
        	}
        	users.add(user);
        }
	}
	
	private void handleHealth(String json, Server server) {
	}
}
