/*
 * Runs an external capture tool, nmcap on Windows and tcpdump otherwise, filtered to the
 * configured license ports, and turns what it records into observer notifications. start()
 * schedules a watchdog that keeps the tool running and a ChainedCaptureFileReader that drains
 * rotated capture files from CAPTURE_DIR every 10 seconds. Extracted packets are deduplicated,
 * grouped by port and published to Observable listeners as one IPConnectionMessage per port. The
 * watchdog and the reader share process, reader and the reader's last processing time, and both
 * run on the supplied executor.
 */
package com.solderia.broker.flexlm.ipresolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.messages.IPConnectionMessage;

import tools.SystemTools;

public class IPResolver extends Observable {

	private static final Logger log = LoggerFactory.getLogger(IPResolver.class);

        //if no capture file has been processed for this long, monitoring is restarted
        // so that the active capture file gets read
        private static final int ENFORCE_IDLE_MONITORING_TIMEOUT = 60 * 60 * 1000;


        /**
         * Directory the capture tools write their capture files to.
         */
	public static final String CAPTURE_DIR = "capture";
	
	private final ScheduledExecutorService executor;
	private final String filter;
	private final boolean windows;
	private final String[] captureCommand;
	private final String hostname;
        /**
         * Stays null when no interface matches the hostname; tcpdump then listens on any.
         */
        private String interfaceName;
	private Process process;
        private ChainedCaptureFileReader reader;

	public IPResolver(List<Port> ports, ScheduledExecutorService executorService, boolean windows, String hostname) {
		executor = executorService;
		List<Integer> portNumbers = ports.stream().map(Port::getPortAsNumber).collect(Collectors.toList());
		this.windows = windows;
                // Example with ports 27000 and 27001: Windows gives (tcp.port==27000 ||
                // tcp.port==27001); otherwise the result is (27000 or 27001), which follows the
                // port keyword in the tcpdump command.
                this.filter = windows ?
                                "(tcp.port==" + StringUtils.join(portNumbers, " || tcp.port==") + ")" :
                                "(" + StringUtils.join(portNumbers, " or ") + ")";
                this.hostname = hostname;
                // Must run before getCaptureCommand below, which reads interfaceName.
                SystemTools.getInterfaceForHostname(hostname).ifPresent(i -> interfaceName = i.getName());
		log.info("Created IP resolved for ports " + ports.stream().map(Port::getPortAsNumber).collect(Collectors.toList()));
                log.info("Interface : " + interfaceName);
                // Kills the capture tool when the JVM exits so it is not left running on its own.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        if (this.process != null) {
                                this.process.destroyForcibly();
                        }
                }));
                this.captureCommand = getCaptureCommand();
                log.debug("Capture command is " + Arrays.toString(captureCommand));
        }

        public void start() {
		log.info("Starting IP resolved");
		// The watchdog runs at once and, with process still null, only starts the tool. reader is
		// assigned on the next line, well before the watchdog's second run reads it 60 seconds
		// later.
		scheduleMonitoringProcessWatchdog();
		scheduleCaptureFileProcessing();
        }

	private void scheduleCaptureFileProcessing() {
                reader = new ChainedCaptureFileReader(CAPTURE_DIR, this::sendMessages, this::createCaptureFileParser);
                // With a fixed delay, a slow run pushes the next one back instead of overlapping
                // it.
                executor.scheduleWithFixedDelay(reader, 10, 10, TimeUnit.SECONDS);
        }

        private void scheduleMonitoringProcessWatchdog() {
                executor.scheduleWithFixedDelay(this::ensureMonitorIsRunning, 0, 60, TimeUnit.SECONDS);
        }

	private void ensureMonitorIsRunning() {
		// A tool that has exited is restarted on the next watchdog run, at most 60 seconds later.
		if(process == null || !process.isAlive()) {
			log.info("tcpdump / nmcap process is not running.");
			try {
                                Path dir = Paths.get(CAPTURE_DIR);
				// The capture tool writes into this directory, so it has to exist before the tool
				// starts.
				if (!Files.exists(dir)) {
                                        Files.createDirectory(dir);
				}
				log.info("Running command: " + Arrays.toString(captureCommand));
				ProcessBuilder pb = new ProcessBuilder(captureCommand);
				pb.redirectErrorStream(true);
                                // Tool output is appended to capture.log under the logs directory,
                                // relative to the working directory.
                                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("logs", "capture.log")));
				process = pb.start();
				log.debug("Monitoring has been started");
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
                } else {
                        // lastProcessedTime is 0 until the reader handles a file, so with a live
                        // tool and no rotated files yet, this difference exceeds the timeout at
                        // once.
                        long timeSinceLastCapture = System.currentTimeMillis() - reader.getLastProcessedTime();
                        // The active capture file is only read after the tool stops. When no file
                        // has been processed for over an hour, the tool is stopped, its current
                        // file is read and deleted, and a fresh capture is started.
                        if (timeSinceLastCapture > ENFORCE_IDLE_MONITORING_TIMEOUT) {
                                log.debug("There were no IP capture activity, restarting network monitoring to read capture file");
				try {
                                        process.destroy();
					// Waits at most 5 seconds for the tool to exit, so it finishes writing before
					// the file is read.
					process.waitFor(5, TimeUnit.SECONDS);
                                        Path path = Paths.get(CAPTURE_DIR, windows ? "capture.cap" : "capture.pcap");
					log.debug("Monitoring stopped. Reading " + path.toAbsolutePath().toString());
                                        List<FLEXlmPacket> capturedInfo = new ArrayList<>();
					// processFile deletes the file and refreshes lastProcessedTime, so the
					// recursive call below cannot re-enter this branch even if the tool has not
					// exited yet.
					reader.processFile(path, capturedInfo);
					sendMessages(capturedInfo);
					log.debug("Restarting network monitoring");
					// Once the tool has exited, the first branch starts a new one.
					ensureMonitorIsRunning();
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

        private void sendMessages(List<FLEXlmPacket> capturedInfo) {
                if (!capturedInfo.isEmpty()) {
                        log.debug("Grouping network packets by port to send messages");
                        groupByPort(capturedInfo).forEach((port, connections) -> {
                                IPConnectionMessage msg = new IPConnectionMessage(connections, hostname, port);
                                log.debug("Sending message " + msg);
                                // Observable only notifies observers after setChanged, so it is
                                // called again before each message.
                                setChanged();
                                notifyObservers(msg);
                        });
                }
        }

        /**
         * Groups captured packets by port, deduplicating repeats of the same
         * connection (user, workstation, ip, port) keeping the most recent capture
         * time
         */
        static Map<Integer, List<FLEXlmPacket>> groupByPort(List<FLEXlmPacket> capturedInfo) {
                // The outer map is keyed by port and the inner map by the packet itself. Because
                // equality ignores capture time, repeats collide, and LinkedHashMap keeps
                // first-seen order.
                Map<Integer, Map<FLEXlmPacket, FLEXlmPacket>> newestPerConnection = new LinkedHashMap<>();
                for (FLEXlmPacket packet : capturedInfo) {
                        // merge keeps the first packet object as key but replaces the value with
                        // the newer packet. Example: alice on 27000 at 1_000 and then at 2_000
                        // leaves one entry valued at 2_000; with equal times the earlier packet
                        // stays.
                        newestPerConnection.computeIfAbsent(packet.port, port -> new LinkedHashMap<>())
                                        .merge(packet, packet, IPResolver::newest);
                }
                Map<Integer, List<FLEXlmPacket>> connectionsPerPort = new LinkedHashMap<>();
                newestPerConnection.forEach((port, connections) -> connectionsPerPort.put(port,
                                new ArrayList<>(connections.values())));
                return connectionsPerPort;
        }

        private static FLEXlmPacket newest(FLEXlmPacket current, FLEXlmPacket candidate) {
                return candidate.capturedAtEpochMillis > current.capturedAtEpochMillis ? candidate : current;
        }

        private String[] getCaptureCommand() {
		// Both commands write into CAPTURE_DIR with a 1M size option, so the tool produces a
		// series of files; the reader drains all of them except the active file.
		return windows ?
				new String[]{"nmcap", "/Network", "*", "/Capture", filter, "/File", String.format("%s\\%s:1M", CAPTURE_DIR, "capture.chn")}
				:
                                new String[]{"tcpdump", "-i", interfaceName == null ? "any" : interfaceName, "port", filter, "-w",
                                                String.format("%s/%s", CAPTURE_DIR, "capture.pcap"), "-C", "1",
                                                // run as root, tcpdump would otherwise switch to its own user, which may not write here
                                                "-Z", System.getProperty("user.name")};
        }

	public void shutdown() {
		log.info("Shutting down IP Resolver");
		if (process != null) {
			process.destroy();
		}
		executor.shutdown();
	}

	private ICaptureFileParser createCaptureFileParser(String filePath) {
		try {
			return windows ?
					new CapFileParserImpl(filePath)
					:
					new PcapFileParserImpl(filePath);
		} catch (IOException e) {
			// Function cannot throw checked exceptions, so IOException is wrapped.
			// ChainedCaptureFileReader logs it and still deletes the file.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
}
