package com.welvinia.editablesign.lib.validate;

/**
 * Checks of method arguments.
 */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    /**
     * @param object  the argument.
     * @param message the message of the exception.
     * @throws IllegalArgumentException if the argument is null.
     */
    public static void notNull(final Object object, final String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param argument the argument.
     * @param message  the message of the exception.
     * @throws IllegalArgumentException if the argument is missing.
     */
    public static void checkArgument(final Object argument, final String message) {
        notNull(argument, message);
    }
}
