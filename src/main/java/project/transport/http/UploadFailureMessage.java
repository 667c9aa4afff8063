/*
 * Turns an upload failure into the one-line text reported to the broker. describe looks through
 * the throwable and its causes in a fixed order, so the most specific explanation wins: first an
 * HTTP status from OpenLmTransportException, then a missing file, a timeout, a closed socket, and
 * last the root cause's own message. describeStatus and sizeOf supply the status wording and file
 * size used inside those texts.
 */
package project.transport.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import project.transport.OpenLmTransportException;

/**
 * Builds human-readable messages for failed file uploads, based on a structured
 * {@link OpenLmTransportException} when one is present, otherwise on the raw
 * exception type.
 *
 * Patterns:
 *  - HTTP response received: "Upload rejected by Broker Hub: HTTP &lt;status&gt; (&lt;reason&gt;)"
 *  - client timeout: "Upload to Broker Hub failed: timed out sending &lt;size&gt; file"
 *  - other failure: "Upload to Broker Hub failed: &lt;cause&gt;"
 */
public final class UploadFailureMessage {

    static final String REJECTED = "Upload rejected by Broker Hub: ";
    static final String FAILED = "Upload to Broker Hub failed: ";

    private UploadFailureMessage() {
    }

//    Given a failure throwable and the file being uploaded, return the message to report to the broker. Prefers
//    an OpenLmTransportException carrying an HTTP status; otherwise classifies by walking the cause chain for
//    well-known exception types.

    public static String describe(Throwable error, File file) {
        OpenLmTransportException transportError = find(error, OpenLmTransportException.class);
        // A status of 0 is taken as no HTTP response, so the method falls through to the
        // exception-type checks below.
        if (transportError != null && transportError.getHttpStatus() != 0) {
            int status = transportError.getHttpStatus();
            // For example, status 413 with a file of 2,097,152 bytes yields "Upload rejected by
            // Broker Hub: HTTP 413 (file too large: 2.0 MB)".
            return REJECTED + "HTTP " + status + " ("
                    + describeStatus(status, transportError.getHttpReason(), file) + ")";
        }
        if (find(error, FileNotFoundException.class) != null)
            return FAILED + "file not found";
        if (find(error, SocketTimeoutException.class) != null)
            return FAILED + "timed out sending " + sizeOf(file) + " file";
        // connection closed without an HTTP response; the raw detail is kept in the message
        SocketException socketError = find(error, SocketException.class);
        if (socketError != null)
            return FAILED + "connection closed while sending " + sizeOf(file) + " file ("
                    + socketError.getMessage() + ")";
        Throwable root = rootCause(error);
        // A root cause with no message is named by its simple class name, e.g.
        // "NullPointerException", so the text never ends in "null".
        String detail = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
        return FAILED + detail;
    }

    private static String describeStatus(int status, String reason, File file) {
        switch (status) {
            case 401:
            case 403:
                return "access denied";
            case 408:
            case 504:
                return "Broker Hub timed out";
            case 413:
                return "file too large: " + sizeOf(file);
            case 502:
            case 503:
                return "Broker Hub unavailable";
            default:
                // Statuses without their own wording fall back to the server's reason phrase, or
                // to "unexpected response" when that is null or blank.
                return (reason == null || reason.trim().isEmpty()) ? "unexpected response" : reason;
        }
    }

    static String sizeOf(File file) {
        if (file == null || !file.exists())
            return "unknown size";
        // Uses binary megabytes, so 1,572,864 bytes gives 1.5, and Locale.ROOT keeps a dot as the
        // decimal separator whatever the default locale.
        double megabytes = (double) file.length() / (1024.0 * 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", megabytes);
    }

    private static <T extends Throwable> T find(Throwable error, Class<T> type) {
        Throwable t = error;
        while (t != null) {
            if (type.isInstance(t))
                return type.cast(t);
            // A throwable that names itself as its cause ends the walk instead of looping forever.
            t = (t.getCause() == t) ? null : t.getCause();
        }
        return null;
    }

    private static Throwable rootCause(Throwable error) {
        Throwable t = error;
        // Stops at the last cause in the chain; error must not be null, and a self-referencing
        // cause also ends the loop.
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }
}
