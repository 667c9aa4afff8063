/*
 * Names under which a licence server host is known, so that a receiver can match reports of the
 * same host. extractLmUtilHost reads the hosts of an lmutil/lmstat output ("License server status:
 * 27000@host1,27000@host2"); addMatchedHostnames adds to each host its short name, its canonical
 * (fully qualified) name as the resolver gives it, and this machine's name when the host is this
 * machine; getAllHostSynonyms does both for a command output.
 */
package project.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSynonyms {

    private static final Logger logger = LoggerFactory.getLogger(HostSynonyms.class);
    private static final Pattern LMUTIL_STATUS_LINE = Pattern.compile("License server status:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PORT_AT_HOST = Pattern.compile("\\d*@([^,\\s]+)");
    private static final Pattern IP_ADDRESS = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}|.*:.*");

    private HostSynonyms() {
    }

    /**
     * Every host the output names, with their synonyms; empty when the output names none.
     */
    public static Collection<String> getAllHostSynonyms(String output) {
        return addMatchedHostnames(extractLmUtilHost(output));
    }

    /**
     * The hosts of the "License server status:" lines, in order, without repeats (three for a
     * triad).
     */
    public static List<String> extractLmUtilHost(String output) {
        Set<String> hosts = new LinkedHashSet<>();
        if (output != null) {
            Matcher line = LMUTIL_STATUS_LINE.matcher(output);
            while (line.find()) {
                Matcher host = PORT_AT_HOST.matcher(line.group(1));
                while (host.find()) {
                    hosts.add(host.group(1));
                }
            }
        }
        return new ArrayList<>(hosts);
    }

    public static Collection<String> addMatchedHostnames(Collection<String> hosts) {
        Set<String> synonyms = new LinkedHashSet<>();
        InetAddress localHost = hosts.isEmpty() ? null : localHost();
        for (String host : hosts) {
            if (StringUtils.isBlank(host)) {
                continue;
            }
            synonyms.add(host);
            if (IP_ADDRESS.matcher(host).matches()) {
                continue;
            }
            addShortName(synonyms, host);
            try {
                InetAddress address = InetAddress.getByName(host);
                String canonical = address.getCanonicalHostName();
                if (!IP_ADDRESS.matcher(canonical).matches()) {
                    synonyms.add(canonical);
                    addShortName(synonyms, canonical);
                }
                if (localHost != null && (address.isLoopbackAddress() || address.equals(localHost))) {
                    String localName = localHost.getHostName();
                    synonyms.add(localName);
                    addShortName(synonyms, localName);
                }
            } catch (UnknownHostException e) {
                logger.debug(String.format("Host [%s] cannot be resolved: %s", host, e.getMessage()));
            }
        }
        return synonyms;
    }

    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.debug("This machine's name cannot be resolved: " + e.getMessage());
            return null;
        }
    }

    private static void addShortName(Set<String> synonyms, String host) {
        int dot = host.indexOf('.');
        if (dot > 0) {
            synonyms.add(host.substring(0, dot));
        }
    }
}
