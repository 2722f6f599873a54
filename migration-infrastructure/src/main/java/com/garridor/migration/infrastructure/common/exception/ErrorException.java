/*
 * Exception type for system errors, which catchCause logs at error level and reports with its
 * message prefixed.
 */
package com.garridor.migration.infrastructure.common.exception;

import com.garridor.migration.infrastructure.common.BaseException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ErrorException extends BaseException {

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorException(String message) {
        super(message);
    }


    /**
     * Throws when the condition is false, so callers pass the expression that must hold.
     */
    public static void assertEq(boolean equals, String message) {
        if (!equals) {
            throw new ErrorException(message);
        }
    }


    /**
     * Returns rather than throws, so callers write throw ErrorException.error(...).
     */
    public static ErrorException error(String message, Throwable ex) {
        return new ErrorException(message, ex);
    }

    public static ErrorException error(String message) {
        return new ErrorException(message);
    }


}
