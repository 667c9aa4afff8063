/*
 * Unchecked exception raised on HTTP 401 so that callers can reset credentials and retry.
 */
package norveDex.gitlab;

public class StatusCodeUnathorizedException  extends RuntimeException {

	public StatusCodeUnathorizedException() {
	}

	public StatusCodeUnathorizedException(String message) {
		super(message);
	}
}
