/*
 * Reader of a classic libpcap capture file, the format tcpdump writes with -w: a 24-byte global
 * header (little-endian, microsecond timestamps) followed by packet records up to the end of the
 * file. The whole file is read when the object is built. A record's captured bytes are parsed as an
 * EthernetFrame when the header's link type is Ethernet and are kept as a byte[] for any other link
 * type (for example Linux cooked capture from tcpdump -i any).
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;
import java.util.Arrays;

public class Pcap extends KaitaiStruct {

	/**
	 * 0xA1B2C3D4 as stored by a little-endian writer.
	 */
	private static final byte[] MAGIC = {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1};
	private static final long LINKTYPE_ETHERNET = 1;

	private final long network;
	private final ArrayList<Packet> packets = new ArrayList<>();

	public Pcap(KaitaiStream _io) {
		super(_io);
		byte[] magic = _io.readBytes(MAGIC.length);
		if (!Arrays.equals(magic, MAGIC)) {
			throw new KaitaiStream.ValidationNotEqualError(MAGIC, magic, _io, "/hdr/magic_number");
		}
		// version major and minor (u2 each), thiszone (s4), sigfigs (u4), snaplen (u4)
		_io.readBytes(16);
		network = _io.readU4le();
		while (!_io.isEof()) {
			packets.add(new Packet(_io, this));
		}
	}

	public ArrayList<Packet> packets() {
		return packets;
	}

	/**
	 * One record: a 16-byte record header and the captured bytes.
	 */
	public static class Packet extends KaitaiStruct {

		private final long tsSec;
		private final long tsUsec;
		private final Object body;

		Packet(KaitaiStream _io, Pcap _root) {
			super(_io);
			tsSec = _io.readU4le();
			tsUsec = _io.readU4le();
			long inclLen = _io.readU4le();
			// orig_len, the length of the packet on the wire
			_io.readU4le();
			byte[] raw = _io.readBytes(inclLen);
			body = _root.network == LINKTYPE_ETHERNET ? new EthernetFrame(new ByteBufferKaitaiStream(raw)) : raw;
		}

		/**
		 * Seconds since the unix epoch.
		 */
		public long tsSec() {
			return tsSec;
		}

		/**
		 * Microseconds within the second.
		 */
		public long tsUsec() {
			return tsUsec;
		}

		/**
		 * An EthernetFrame for an Ethernet capture, otherwise the captured bytes as byte[].
		 */
		public Object body() {
			return body;
		}
	}
}
