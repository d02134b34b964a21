/*
 * Checked exception that carries only a message string and no cause.
 */
package com.welvinia.editablesign.features;

public class SignEditException extends Exception {

    public SignEditException(String message) {
        super(message);
    }


}
