/*
 * State of a watched licence file as its checksum tells: SAME as the last read, NEW when the
 * checksum changed or the file is seen for the first time, ERROR when it could not be read. Messages
 * carry the lower-case name.
 */
package project.licensereader;

public enum CRC_STATUS {
    SAME,
    NEW,
    ERROR
}
