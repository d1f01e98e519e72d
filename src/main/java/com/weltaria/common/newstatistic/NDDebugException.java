package com.weltaria.common.newstatistic;

/**
 * Raised in debug mode where a bad call would otherwise be ignored.
 */
public class NDDebugException extends RuntimeException {
    public NDDebugException(String message) {
        super(message);
    }
}
