/*
 * Reader of a TCP segment: the header, with its options skipped by the data offset, and the payload
 * up to the end of the segment.
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class TcpSegment extends KaitaiStruct {

	private static final int FIXED_HEADER_LENGTH = 20;

	private final int dstPort;
	private final byte[] body;

	public TcpSegment(KaitaiStream _io) {
		super(_io);
		// source port
		_io.readU2be();
		dstPort = _io.readU2be();
		// sequence and acknowledgement numbers
		_io.readBytes(8);
		// header length in 32-bit words in the high nibble
		int headerLength = (_io.readU1() >> 4) * 4;
		// flags (u1), window size (u2), checksum (u2), urgent pointer (u2), then options
		_io.readBytes(7);
		_io.readBytes(headerLength - FIXED_HEADER_LENGTH);
		body = _io.readBytesFull();
	}

	public int dstPort() {
		return dstPort;
	}

	/**
	 * The payload bytes, empty for a segment without data.
	 */
	public byte[] body() {
		return body;
	}
}
