/*
 * Signals that a save was abandoned because the configuration changed outside the page; it answers
 * HTTP 409 Conflict instead of the parent's 500, with a fixed message for the user.
 */
package com.solderia.broker.webui;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
public class ConfigurationChangedExternallyException extends ConfigurationSaveException{
    public ConfigurationChangedExternallyException(Throwable cause) {
        super("The Broker configuration was changed outside this page, so your changes were not saved. Please " +
                "reload the page and apply them again.", cause);
    }
}
