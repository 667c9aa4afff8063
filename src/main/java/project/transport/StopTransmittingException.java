/*
 * A security failure: the receiver or its identity service refuses this broker's credentials, so
 * sending again soon is useless. The receiver's worker takes its buffer offline and waits long.
 */
package project.transport;

public class StopTransmittingException extends OpenLmTransportException {

    private static final long serialVersionUID = -6230711547703455380L;

    public StopTransmittingException(int httpStatus, String httpReason, String message) {
        super(httpStatus, httpReason, message);
    }
}
