/*
 * Source of captured frames from one capture file; callers consume packets() before calling
 * close().
 */
package com.solderia.broker.flexlm.ipresolver;

import java.util.stream.Stream;

public interface ICaptureFileParser {

	void close();

	Stream<CapturedFrame> packets();

}
