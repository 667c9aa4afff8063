/*
 * Drains rotated capture files from a directory on each run. Every file except the active
 * capture.cap or capture.pcap is parsed with a parser from the supplied factory. Each
 * TCP-over-IPv4 frame whose payload passes FLEXlmPacket.parse becomes a packet, and all packets
 * from one run reach the consumer in a single list. Each processed file is deleted afterwards,
 * whether parsing succeeded or not. lastProcessedTime records when a file was last taken up;
 * IPResolver reads it to decide when to restart capture.
 */
package com.solderia.broker.flexlm.ipresolver;

import com.solderia.broker.flexlm.ipresolver.protocols.EthernetFrame;
import com.solderia.broker.flexlm.ipresolver.protocols.Ipv4Packet;
import com.solderia.broker.flexlm.ipresolver.protocols.ProtocolBody;
import com.solderia.broker.flexlm.ipresolver.protocols.TcpSegment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChainedCaptureFileReader implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ChainedCaptureFileReader.class);
	
	private final String dir;
	private final Consumer<List<FLEXlmPacket>> consumer;
        private final Function<String, ICaptureFileParser> fileParserFactory;
        /**
         * Written by the thread that calls processFile and read by the watchdog through
         * getLastProcessedTime; it stays 0 until the first file is processed.
         */
        private volatile long lastProcessedTime;

        public ChainedCaptureFileReader(String dir, Consumer<List<FLEXlmPacket>> consumer, Function<String, ICaptureFileParser> fileParserFactory) {
		this.dir = dir;
		this.consumer = consumer;
		this.fileParserFactory = fileParserFactory;
	}
	
        public long getLastProcessedTime() {
                return lastProcessedTime;
        }

	@Override
	public void run() {
		//take all files produced by the capture tool, except the active capture being written,
                // process them and send packets for detection
                List<FLEXlmPacket> capturedInfo = new ArrayList<>();
		// Files.list must be closed to release the directory handle, hence try-with-resources. Any
		// exception here, including a missing directory, is only logged, and nothing is sent.
		try (Stream<Path> files = Files.list(Paths.get(dir))) {
			files.filter(this::notTheMainFile)
					.forEach(f -> processFile(f, capturedInfo));
			// A run that finds no packets sends nothing, so the consumer never receives an empty
			// list from here.
			if(!capturedInfo.isEmpty()) {
				consumer.accept(capturedInfo);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

        void processFile(Path file, List<FLEXlmPacket> capturedInfo) {
                // Stamped before parsing, so even a file that fails counts as activity for the
                // idle check.
                lastProcessedTime = System.currentTimeMillis();
                try {
                        log.debug("Reading from capture file  " + file.toAbsolutePath().toString());
                        // Packets are appended to the shared list as they are parsed, so a file
                        // that fails midway still contributes the packets read before the failure.
                        processFile(file, capturedInfo::add);
                        log.debug("Packets extracted: " + capturedInfo.size());
                } catch (Exception e) {
                        //one malformed or unreadable file must not stop processing of the others
                        log.error("File processing failed. Skipping: " + e.getMessage(), e);
                }
        }

	/**
	 * Exceptions from the factory or from parsing propagate to the caller. The outer finally
	 * deletes the file in every case, so a failing file is not picked up again unless the deletion
	 * itself fails, which is only logged.
	 */
	void processFile(Path file, Consumer<FLEXlmPacket> consumer) {
		try {
			String path = file.toAbsolutePath().toString();
			ICaptureFileParser parser = fileParserFactory.apply(path);
			try {
				parser.packets()
						.map(ChainedCaptureFileReader::processEthernetFrame)
						.filter(Objects::nonNull)
						.forEach(consumer);
			} finally {
				// Closed before the delete below so the file handle is released first.
				parser.close();
			}
		} finally {
			try {
				Files.delete(file);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private boolean notTheMainFile(Path p) {
		String fileName = p.getFileName().toString();
		// The comparison ignores case. These are the names IPResolver reads directly as the active
		// capture, so the scheduled runs leave them alone.
		return !fileName.equalsIgnoreCase("capture.cap") && !fileName.equalsIgnoreCase("capture.pcap");
	}

        /**
         * Extracts a FLEXlm packet from the captured frame, propagating the
         * capture time of the frame to the extracted packet.
         */
        static FLEXlmPacket processEthernetFrame(CapturedFrame captured) {
                EthernetFrame frame = captured.frame;
                // Anything other than IPv4 carrying TCP yields null, which processFile filters
                // out.
                if (frame.body() instanceof Ipv4Packet) {
                        Ipv4Packet ipv4Packet = (Ipv4Packet) frame.body();
                        ProtocolBody protocolBody = ipv4Packet.body();
                        if (protocolBody.body() instanceof TcpSegment) {
                                TcpSegment tcpSegment = (TcpSegment) protocolBody.body();
                                // Records the sender's IPv4 address together with the port the
                                // segment was sent to.
                                FLEXlmPacket packet = FLEXlmPacket.parse(tcpSegment.body(), ipv4Packet.srcIpAddr(),
                                                tcpSegment.dstPort(), captured.capturedAtEpochMillis);
                                if (packet != null) {
                                        warnIfCaptureTimeIsAhead(packet);
                                }
                                return packet;
                        }
                }
                return null;
        }

        private static void warnIfCaptureTimeIsAhead(FLEXlmPacket packet) {
                long now = System.currentTimeMillis();
                // Only a future time is flagged; an unknown time of 0 is never ahead, so it passes
                // without a warning.
                if (packet.capturedAtEpochMillis > now) {
                        log.warn("Capture time of " + packet + " is ahead of the current time ("
                                        + now + "). Check the machine clock and the capture file time zone.");
                }
        }

}
