/*
 * Reads a Network Monitor capture file through the parsed MicrosoftNetworkMonitorV2 structure and
 * turns each frame-table entry into a CapturedFrame holding its Ethernet frame and an
 * epoch-millisecond capture time. The capture start in the file header is converted once per
 * packets() call, and each frame's own delta is added to it. If that start is missing or
 * unreadable, every frame gets UNKNOWN_CAPTURE_TIME. The returned stream reads from the open file,
 * so callers consume it fully before calling close().
 */
package com.solderia.broker.flexlm.ipresolver;

import com.solderia.broker.flexlm.ipresolver.protocols.EthernetFrame;
import com.solderia.broker.flexlm.ipresolver.protocols.MicrosoftNetworkMonitorV2;
import com.solderia.broker.flexlm.ipresolver.protocols.WindowsSystemtime;

import io.kaitai.struct.RandomAccessFileKaitaiStream;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for capture files produced by windows nmcap. It reads captured frames,
 * along with the start time of the capture (from the capture file header) and
 * the time delta of each packet, which are then crafted into a capture time.
 *
 */
public class CapFileParserImpl implements ICaptureFileParser {

        private static final Logger log = LoggerFactory.getLogger(CapFileParserImpl.class);

        /**
         * Resolved once at class load; the header start time carries no zone, so it is read as
         * local time in this JVM's default zone.
         */
        private static final ZoneId CAPTURE_START_ZONE = ZoneId.systemDefault();
	private final MicrosoftNetworkMonitorV2 parser;
	
	public CapFileParserImpl(String filePath) throws IOException {
		RandomAccessFileKaitaiStream io = new RandomAccessFileKaitaiStream(filePath);
		try {
			parser = new MicrosoftNetworkMonitorV2(io);
		} catch (Throwable t) {
			IOUtils.closeQuietly(io);
			throw t;
		}
	}

	@Override
	public void close() {
		// Closes the underlying random-access stream; closeQuietly swallows any IOException, so
		// close() never throws.
		IOUtils.closeQuietly(parser._io());
	}

	@Override
	public Stream<CapturedFrame> packets() {
		MicrosoftNetworkMonitorV2.FrameIndex frameIndex = parser.frameTable();
		ArrayList<MicrosoftNetworkMonitorV2.FrameIndexEntry> entries = frameIndex.entries();
                // Converted once here rather than per frame; a result of 0 makes every frame in
                // this stream report an unknown time.
                long captureStart = captureStartEpochMillis();
		// Each frame body is cast to EthernetFrame, so any other body type throws
		// ClassCastException while the stream is being consumed.
		return entries.stream().map(e -> new CapturedFrame((EthernetFrame) e.body().body(),
                                frameTime(captureStart, e.body())));
	}

        private static long frameTime(long captureStartEpochMillis, MicrosoftNetworkMonitorV2.Frame frame) {
                // Zero is the unknown marker, and adding deltas to it would yield times near the
                // epoch. Example: a start of 5_000 ms and a tsDelta of 2_500_000 give 5_000 +
                // 2_500 = 7_500; integer division drops any sub-millisecond remainder.
                if (captureStartEpochMillis == 0) {
                        return CapturedFrame.UNKNOWN_CAPTURE_TIME;
                }
                //the per-packet delta from the capture start is taken as microseconds
                return captureStartEpochMillis + frame.tsDelta() / 1000;
        }

        private long captureStartEpochMillis() {
                WindowsSystemtime start = parser.timeCaptureStart();
                // A year of 0 is taken as the marker of an absent start time.
                if (start == null || start.year() == 0) {
                        //not all capture files have a capture start time
                        log.warn("Capture file has no capture start time, packets will be reported without a capture time");
                        return CapturedFrame.UNKNOWN_CAPTURE_TIME;
                }
                try {
                        // msec is scaled to nanoseconds, so 250 becomes 250_000_000; an
                        // out-of-range field such as month 13 throws DateTimeException.
                        LocalDateTime captureStart = LocalDateTime.of(start.year(), start.month(), start.day(),
                                        start.hour(), start.min(), start.sec(), start.msec() * 1_000_000);
                        return captureStart.atZone(CAPTURE_START_ZONE)
                                        .toInstant()
                                        .toEpochMilli();
                } catch (DateTimeException e) {
                        //report the packets without a capture time instead of failing
                        log.error("Unreadable capture start time in capture file: " + e.getMessage(), e);
                        return CapturedFrame.UNKNOWN_CAPTURE_TIME;
                }
        }

}
