/*
 * Carries save failures that Spring MVC turns into HTTP 500 responses. The factory methods put the
 * root cause's text after a fixed prefix, and subclasses supply their own message.
 */
package com.solderia.broker.webui;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class ConfigurationSaveException extends RuntimeException{

    protected ConfigurationSaveException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ConfigurationSaveException notWritten(Throwable cause){
        return new ConfigurationSaveException("Can't save the Broker configuration file: " + describeCause(cause),
                cause);
    }

    public static ConfigurationSaveException unexpected(Throwable cause){
        return new ConfigurationSaveException("Can't save the Broker configuration: " + describeCause(cause)
                + ". Please check the Broker log file for details.", cause);
    }

    /**
     * Describes the root cause by its message, or by its class name when the message is blank.
     */
    static String describeCause(Throwable e){
        // Walks the cause chain to the innermost throwable. For example, an IOException wrapping
        // an exception with message a.xml yields a.xml, while a root cause with a blank message
        // yields its simple class name, such as NullPointerException.
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause){
            cause = cause.getCause();
        }
        return StringUtils.isNotBlank(cause.getMessage()) ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
