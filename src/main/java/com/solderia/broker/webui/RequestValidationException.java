/*
 * Rejects a configuration request whose content is not acceptable (a duplicate receiver or port, a
 * bad URL, an unreadable folder...); Spring MVC answers it with HTTP 400 Bad Request.
 */
package com.solderia.broker.webui;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class RequestValidationException extends RuntimeException {

    public RequestValidationException(String message) {
        super(message);
    }

    public RequestValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
