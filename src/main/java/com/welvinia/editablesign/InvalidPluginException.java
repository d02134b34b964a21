package com.welvinia.editablesign;

public class InvalidPluginException extends Exception {
    /**
     * Construct an exception.
     *
     * @param message the detail message
     */
    public InvalidPluginException(final String message) {
        super(message);
    }
}
