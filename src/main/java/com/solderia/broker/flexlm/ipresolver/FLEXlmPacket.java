/*
 * Value type for one FLEXlm request seen on the network. It holds user and workstation names
 * decoded from a TCP payload, the sender's dotted IPv4 address, the destination port and the
 * capture time. parse recognises the payload by its leading bytes and splits out the two
 * NUL-terminated names. Equality ignores capture time, so repeats of the same connection compare
 * equal; IPResolver.groupByPort relies on this to deduplicate.
 */
package com.solderia.broker.flexlm.ipresolver;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * FlexLM packets captured by IP Resolver
 */
public class FLEXlmPacket implements Serializable {
	/**
	 * parse never compares byte 1 of this header; only bytes 0, 2 and 3 must match.
	 */
	static final byte[] header = {'h', '\0', '1', '3'};
	public final String user;
	public final String workstation;
	public final String ip;
	public final int port;
        //epoch millis when the packet was captured, or 0 if unknown
        public final long capturedAtEpochMillis;

        public FLEXlmPacket(String user, String workstation, String ip, int port, long capturedAtEpochMillis) {
		this.user = user;
		this.workstation = workstation;
		this.ip = ip;
		this.port = port;
                this.capturedAtEpochMillis = capturedAtEpochMillis;
	}

        public boolean hasCaptureTime() {
                return capturedAtEpochMillis != CapturedFrame.UNKNOWN_CAPTURE_TIME;
        }

        static FLEXlmPacket parse(byte[] chunk, byte[] ipAddr, int port, long capturedAtEpochMillis) {
		// Payloads shorter than the header cannot match, and this check also keeps the header
		// index reads below in bounds.
		if (chunk.length < header.length) {
			return null;
		}
		for (int i = 0; i < header.length; i++) {
			if (i == 1) {
				continue;
			}
			if (header[i] != chunk[i]) {
				return null;
			}
		}
		
		// Example: payload h ? 1 3 a l i c e 0 0 p c 1 0 gives a name at index 4 of length 9 - 4 =
		// 5 (alice). The zero run is skipped to index 11, and the workstation pc1 runs from 11 to
		// 14.
		int nameStart = 4;
		int i = nameStart;
		for (;i < chunk.length; i++) {
			if(chunk[i] == 0x00) {
				break;
			}
		}
		int nameLength = i - nameStart;
		// Skips any run of zero bytes between the names; if the name runs to the end of the
		// payload, the workstation comes out empty.
		for (;i < chunk.length; i++) {
			if(chunk[i] != 0x00) {
				break;
			}
		}
		int workstationStart = i;
		for (;i < chunk.length; i++) {
			if(chunk[i] == 0x00) {
				break;
			}
		}
		int workstationLength = i - workstationStart;

                // Bytes are decoded as US-ASCII, so any byte above 0x7F becomes the replacement
                // character.
                return new FLEXlmPacket(toString(chunk, nameStart, nameLength),
                                toString(chunk, workstationStart, workstationLength),
                                toString(ipAddr), port, capturedAtEpochMillis);
	}

        @Override
        public String toString() {
                return "FLEXlmPacket{" +
                                "user='" + user + '\'' +
                                ", workstation='" + workstation + '\'' +
                                ", ip='" + ip + '\'' +
                                ", capturedAt=" + capturedAtEpochMillis +
                                '}';
        }

	/**
	 * Reads only the first four bytes, each masked to 0..255 so that, for example, byte -64 prints
	 * as 192.
	 */
	private static String toString(byte[] ip) {
		return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
	}

	private static String toString(byte[] chunk, int offset, int length) {
		return new String(chunk, offset, length, StandardCharsets.US_ASCII);
	}

	/**
	 * capturedAtEpochMillis is excluded here and in hashCode, so the same connection captured at
	 * different times acts as one map key.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FLEXlmPacket that = (FLEXlmPacket) o;
		return port == that.port &&
				user.equals(that.user) &&
				workstation.equals(that.workstation) &&
				ip.equals(that.ip);
	}

	@Override
	public int hashCode() {
		return Objects.hash(user, workstation, ip, port);
	}
}
