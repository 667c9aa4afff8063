/*
 * Reader of a Microsoft Network Monitor 2.x capture file (.cap, signature "GMBU", as written by
 * nmcap). The header, with the capture start time, is read when the object is built. The frame
 * table and each frame are read lazily from the underlying stream, so the stream must stay open
 * while they are used. A frame's bytes are parsed as an EthernetFrame when the header's MAC type is
 * Ethernet and kept as a byte[] otherwise. All numbers are little-endian.
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;
import java.util.Arrays;

public class MicrosoftNetworkMonitorV2 extends KaitaiStruct {

	private static final byte[] SIGNATURE = {'G', 'M', 'B', 'U'};
	private static final int MAC_TYPE_ETHERNET = 1;

	private final int macType;
	private final WindowsSystemtime timeCaptureStart;
	private final long frameTableOfs;
	private final long frameTableLen;
	private FrameIndex frameTable;

	public MicrosoftNetworkMonitorV2(KaitaiStream _io) {
		super(_io);
		byte[] signature = _io.readBytes(SIGNATURE.length);
		if (!Arrays.equals(signature, SIGNATURE)) {
			throw new KaitaiStream.ValidationNotEqualError(SIGNATURE, signature, _io, "/signature");
		}
		// version minor and major (u1 each)
		_io.readBytes(2);
		macType = _io.readU2le();
		timeCaptureStart = new WindowsSystemtime(_io);
		frameTableOfs = _io.readU4le();
		frameTableLen = _io.readU4le();
		// The offsets and lengths of user data, comment, statistics, network info and conversation
		// statistics follow; they are not used.
	}

	/**
	 * Local time at which the capture started.
	 */
	public WindowsSystemtime timeCaptureStart() {
		return timeCaptureStart;
	}

	/**
	 * The table of frame offsets, read on first use.
	 */
	public FrameIndex frameTable() {
		if (frameTable == null) {
			long pos = _io.pos();
			_io.seek(frameTableOfs);
			frameTable = new FrameIndex(new ByteBufferKaitaiStream(_io.readBytes(frameTableLen)), this);
			_io.seek(pos);
		}
		return frameTable;
	}

	/**
	 * The frame table: one 4-byte file offset per frame, in capture order.
	 */
	public static class FrameIndex extends KaitaiStruct {

		private final ArrayList<FrameIndexEntry> entries = new ArrayList<>();

		FrameIndex(KaitaiStream _io, MicrosoftNetworkMonitorV2 _root) {
			super(_io);
			while (!_io.isEof()) {
				entries.add(new FrameIndexEntry(_io, _root));
			}
		}

		public ArrayList<FrameIndexEntry> entries() {
			return entries;
		}
	}

	public static class FrameIndexEntry extends KaitaiStruct {

		private final MicrosoftNetworkMonitorV2 _root;
		private final long ofs;
		private Frame body;

		FrameIndexEntry(KaitaiStream _io, MicrosoftNetworkMonitorV2 _root) {
			super(_io);
			this._root = _root;
			ofs = _io.readU4le();
		}

		/**
		 * The frame at this entry's offset in the file, read on first use.
		 */
		public Frame body() {
			if (body == null) {
				KaitaiStream io = _root._io();
				long pos = io.pos();
				io.seek(ofs);
				body = new Frame(io, _root);
				io.seek(pos);
			}
			return body;
		}
	}

	public static class Frame extends KaitaiStruct {

		private final long tsDelta;
		private final Object body;

		Frame(KaitaiStream _io, MicrosoftNetworkMonitorV2 _root) {
			super(_io);
			tsDelta = _io.readU8le();
			// orig_len, the length of the frame on the wire
			_io.readU4le();
			long incLen = _io.readU4le();
			byte[] raw = _io.readBytes(incLen);
			body = _root.macType == MAC_TYPE_ETHERNET ? new EthernetFrame(new ByteBufferKaitaiStream(raw)) : raw;
		}

		/**
		 * Microseconds since the capture start.
		 */
		public long tsDelta() {
			return tsDelta;
		}

		/**
		 * An EthernetFrame for an Ethernet capture, otherwise the captured bytes as byte[].
		 */
		public Object body() {
			return body;
		}
	}
}
