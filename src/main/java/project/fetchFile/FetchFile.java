/*
 * Copies a requested file into the JVM temp directory and sends that copy to a receiver as a
 * broker message, but only when the path matches a file known to some configured port.
 * processCommand searches every port of every configured server through hasFile, which matches
 * license files by path equality, log files by their own matches test and vendor option files by
 * path. hasMatches treats a null collection as no match. Anything unmatched or absent ends in
 * FileNotFoundException.
 */
package project.fetchFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BrokerMessage;
import project.MainProgram;
import project.configXml.ConfigFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.CommandResult;
import project.messages.FileFetchMessage;

public class FetchFile {
    private static final Logger logger = LoggerFactory.getLogger(FetchFile.class);

    public static CommandResult processCommand(Receiver receiver, String commandData, CommandResult result) throws IOException {
        logger.info(String.format("start process fetch file: taskId:%s", result.getCommandId()));
        // Matching below uses File.equals, which compares path strings, so a relative or
        // differently written path to the same file does not match.
        File fileToFetch = new File(commandData);

        // only files that belong to a configured port may be fetched
        boolean fileConfigured = ConfigFile.Instance().getServers().stream()
                .flatMap(ls -> ls.getPorts().stream())
                .anyMatch(p -> hasFile(p, fileToFetch));

        // An existing but unconfigured file is rejected with the same exception as a missing one.
        if (fileConfigured && fileToFetch.exists()) {
            // Only the file name is kept, so files with equal names from different folders share
            // one temp path and the later copy replaces the earlier.
            File destFile = new File(System.getProperty("java.io.tmpdir"), fileToFetch.getName());
            try (FileChannel source = new FileInputStream(fileToFetch).getChannel();
                 FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                // Copies the whole source from position 0; FileOutputStream has already truncated
                // any earlier temp file of that name.
                destination.transferFrom(source, 0, source.size());
                logger.info("Temp file created to fetch: " + fileToFetch.getAbsolutePath());
                int commandId = result.getCommandId();
                BrokerMessage brokerMessage = new BrokerMessage(new FileFetchMessage(destFile, result.getPort().getServerName(),
                        result.getPort().getPortNumber(), String.valueOf(commandId), result.getExecutionStatus().toString(),
                        result.getMessage()));
                brokerMessage.setDestinationReceiver(receiver);
                MainProgram.getInstance().sendInfo(brokerMessage);

                return result;
            }
        } else {
            throw new FileNotFoundException(commandData);
        }
    }

    private static boolean hasFile(Port p, File fileToFetch) {
        return hasMatches(p::getLicenseFiles, fileToFetch::equals) ||
                hasMatches(p::getLogFiles, l -> l.matches(fileToFetch)) ||
                hasMatches(p::getVendors, v -> v.getOptionFile()!=null &&
                        fileToFetch.equals(new File(v.getOptionFile().getPath()))) ;
    }

    @SuppressWarnings("Guava")
    private static<T> boolean hasMatches(Supplier<? extends Collection<T>> supplier, Predicate<T> predicate  ) {
        Collection<T> c = supplier.get();
        if (c!=null) {
            return c.stream().anyMatch(predicate);
        } else {
            return false;
        }
    }
}
