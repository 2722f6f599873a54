/*
 * Exception type for business warnings. catchCause logs it at warn level and returns its message
 * unchanged, and the assert helpers throw it when a condition fails.
 */
package com.garridor.migration.infrastructure.common.exception;

import com.garridor.migration.infrastructure.common.BaseException;

import java.util.function.Supplier;

public class WarnException extends BaseException {

    public WarnException(String message) {
        super(message);
    }

    public WarnException(String message, Throwable cause) {
        super(message, cause);
    }

    public static WarnException warn(String message) {
        return new WarnException(message);
    }

    public static WarnException warn(String message, Throwable ex) {
        return new WarnException(message, ex);
    }


    public static void assertEq(boolean equals, String message) {
        if (!equals) {
            throw new WarnException(message);
        }
    }

    /**
     * Inverse of assertEq: throws when the flag is true.
     */
    public static void assertNotEq(boolean equals, String message) {
        if (equals) {
            throw new WarnException(message);
        }
    }


    /**
     * The supplier runs only on failure, so building the message costs nothing when the check
     * passes.
     */
    public static void assertEq(boolean equals, Supplier<String> message) {
        if (!equals) {
            throw new WarnException(message.get());
        }
    }

}
