/*
 * Subtype of the base exception with a skip factory that takes a cause; catchCause gives it no
 * branch of its own.
 */
package com.garridor.migration.infrastructure.common.exception;

import com.garridor.migration.infrastructure.common.BaseException;

public class SkipException extends BaseException {

    public SkipException(String message, Throwable cause) {
        super(message, cause);
    }

    public SkipException(String message) {
        super(message);
    }

    public static SkipException skip(String msg, Throwable ex) {
        return new SkipException(msg, ex);
    }

}
