/*
 * Reader of an IPv4 packet: the header (options skipped by the header length) and a body of
 * total length minus header length bytes, so Ethernet padding after the packet is left out. The
 * body is handed to ProtocolBody together with the header's protocol number.
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class Ipv4Packet extends KaitaiStruct {

	private static final int FIXED_HEADER_LENGTH = 20;

	private final byte[] srcIpAddr;
	private final ProtocolBody body;

	public Ipv4Packet(KaitaiStream _io) {
		super(_io);
		// version in the high nibble, header length in 32-bit words in the low nibble
		int ihlBytes = (_io.readU1() & 0x0F) * 4;
		// type of service
		_io.readU1();
		int totalLength = _io.readU2be();
		// identification (u2), flags and fragment offset (u2), time to live (u1)
		_io.readBytes(5);
		int protocol = _io.readU1();
		// header checksum
		_io.readU2be();
		srcIpAddr = _io.readBytes(4);
		// destination address, then options
		_io.readBytes(4);
		_io.readBytes(ihlBytes - FIXED_HEADER_LENGTH);
		body = new ProtocolBody(new ByteBufferKaitaiStream(_io.readBytes(totalLength - ihlBytes)), protocol);
	}

	/**
	 * The four bytes of the source address, most significant first.
	 */
	public byte[] srcIpAddr() {
		return srcIpAddr;
	}

	public ProtocolBody body() {
		return body;
	}
}
