/*
 * Reads a libpcap capture file through the parsed Pcap structure and maps each record to a
 * CapturedFrame. Each CapturedFrame carries the record's Ethernet frame and an epoch-millisecond
 * time taken from the record's own timestamp. The stream reads from the open file, so it is
 * consumed before close().
 */
package com.solderia.broker.flexlm.ipresolver;

import com.solderia.broker.flexlm.ipresolver.protocols.EthernetFrame;
import com.solderia.broker.flexlm.ipresolver.protocols.Pcap;

import io.kaitai.struct.RandomAccessFileKaitaiStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

/**
 * Parser for capture files produced by tcpdump/libpcap. It reads the capture
 * time (seconds and microseconds since unix epoch) of each captured frame.
 *
 */
public class PcapFileParserImpl implements ICaptureFileParser {

	private final Pcap parser;
	
	public PcapFileParserImpl(String file) throws IOException {
		RandomAccessFileKaitaiStream io = new RandomAccessFileKaitaiStream(file);
		try {
			parser = new Pcap(io);
		} catch (Throwable t) {
			IOUtils.closeQuietly(io);
			throw t;
		}
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(parser._io());
	}

	@Override
	public Stream<CapturedFrame> packets() {
		ArrayList<Pcap.Packet> packets = parser.packets();
                // Each body is cast to EthernetFrame, so a capture with another link type throws
                // ClassCastException while the stream is being consumed.
                return packets.stream().map(p -> new CapturedFrame((EthernetFrame) p.body(), toEpochMillis(p)));
        }

        /**
         * Example: tsSec 10 and tsUsec 250_700 give 10_000 + 250 = 10_250. The 1000L factor keeps
         * the multiplication in long.
         */
        private static long toEpochMillis(Pcap.Packet packet) {
                //tsSec is seconds since the unix epoch, tsUsec are the microseconds of the second
                return packet.tsSec() * 1000L + packet.tsUsec() / 1000L;
        }
}
