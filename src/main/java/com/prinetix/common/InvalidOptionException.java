package com.prinetix.common;

/**
 * Checked exception carrying a message about an invalid option.
 */
public class InvalidOptionException extends Exception {

    public InvalidOptionException(String message) {

        super(message);
    }
}
