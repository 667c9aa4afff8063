/*
 * Immutable pairing of a parsed Ethernet frame with its capture time, built by the capture file
 * parsers and read when FLEXlm packets are extracted.
 */
package com.solderia.broker.flexlm.ipresolver;

import com.solderia.broker.flexlm.ipresolver.protocols.EthernetFrame;

/**
 * An Ethernet frame extracted from a capture file, along with the time it was
 * captured. The capture time is expressed as epoch milliseconds; a value of
 * {@link #UNKNOWN_CAPTURE_TIME} means the capture time could not be determined
 * from the capture file.
 *
 */
public class CapturedFrame {

        /**
         * Because 0 marks an unknown time, a frame really captured at the epoch instant cannot be
         * told apart from one with no time.
         */
        public static final long UNKNOWN_CAPTURE_TIME = 0;

        public final EthernetFrame frame;
        public final long capturedAtEpochMillis;

        public CapturedFrame(EthernetFrame frame, long capturedAtEpochMillis) {
                this.frame = frame;
                this.capturedAtEpochMillis = capturedAtEpochMillis;
        }

}
