/*
 * A failed delivery to a receiver. When the receiver answered, the HTTP status and reason phrase
 * are kept; a status of 0 means no HTTP answer came (connection, timeout, identity failure).
 */
package project.transport;

public class OpenLmTransportException extends Exception {

    private static final long serialVersionUID = 4419352075112938216L;

    private final int httpStatus;
    private final String httpReason;

    public OpenLmTransportException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = 0;
        this.httpReason = null;
    }

    public OpenLmTransportException(int httpStatus, String httpReason, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.httpReason = httpReason;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getHttpReason() {
        return httpReason;
    }
}
