/*
 * The payload of an IP packet, parsed by the IP protocol number that carries it: TCP (6) is parsed
 * as a TcpSegment; for any other protocol the body is null.
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class ProtocolBody extends KaitaiStruct {

	private static final int PROTOCOL_TCP = 6;

	private final KaitaiStruct body;

	public ProtocolBody(KaitaiStream _io, int protocolNum) {
		super(_io);
		body = protocolNum == PROTOCOL_TCP ? new TcpSegment(_io) : null;
	}

	/**
	 * A TcpSegment, or null when the protocol is not TCP.
	 */
	public KaitaiStruct body() {
		return body;
	}
}
