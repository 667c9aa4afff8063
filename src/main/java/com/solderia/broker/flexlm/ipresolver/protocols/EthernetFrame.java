/*
 * Reader of an Ethernet II frame: destination and source MAC addresses, the EtherType and the
 * payload up to the end of the frame. An IPv4 payload is parsed as an Ipv4Packet; any other payload
 * is kept as a byte[].
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class EthernetFrame extends KaitaiStruct {

	private static final int ETHER_TYPE_IPV4 = 0x0800;

	private final Object body;

	public EthernetFrame(KaitaiStream _io) {
		super(_io);
		// destination and source MAC addresses
		_io.readBytes(12);
		int etherType = _io.readU2be();
		byte[] raw = _io.readBytesFull();
		body = etherType == ETHER_TYPE_IPV4 ? new Ipv4Packet(new ByteBufferKaitaiStream(raw)) : raw;
	}

	/**
	 * An Ipv4Packet for EtherType 0x0800, otherwise the payload as byte[].
	 */
	public Object body() {
		return body;
	}
}
