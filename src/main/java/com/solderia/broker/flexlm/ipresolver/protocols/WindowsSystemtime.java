/*
 * Reader of a Windows SYSTEMTIME structure: eight little-endian 16-bit fields (year, month, day of
 * week, day, hour, minute, second, millisecond), as stored in the Network Monitor capture header.
 */
package com.solderia.broker.flexlm.ipresolver.protocols;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

public class WindowsSystemtime extends KaitaiStruct {

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int min;
	private final int sec;
	private final int msec;

	public WindowsSystemtime(KaitaiStream _io) {
		super(_io);
		year = _io.readU2le();
		month = _io.readU2le();
		// day of week, 0 for Sunday
		_io.readU2le();
		day = _io.readU2le();
		hour = _io.readU2le();
		min = _io.readU2le();
		sec = _io.readU2le();
		msec = _io.readU2le();
	}

	public int year() {
		return year;
	}

	/**
	 * 1 for January.
	 */
	public int month() {
		return month;
	}

	public int day() {
		return day;
	}

	public int hour() {
		return hour;
	}

	public int min() {
		return min;
	}

	public int sec() {
		return sec;
	}

	public int msec() {
		return msec;
	}
}
