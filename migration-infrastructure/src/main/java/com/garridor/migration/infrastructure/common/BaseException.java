/*
 * Base unchecked exception for the module, plus a helper that turns any failure into a message for
 * the caller. catchCause walks down the cause chain, logs at warn or error level by exception
 * type, and picks the returned text.
 */
package com.garridor.migration.infrastructure.common;

import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;

import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BaseException extends RuntimeException {

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(String message) {
        super(message);
    }


    /**
     * Cause checks run before type checks, so a WarnException whose cause is an ErrorException
     * resolves to the inner error. Recursion continues while the cause is a CompletionException or
     * ErrorException.
     */
    public static String catchCause(Throwable throwable) {
        if (throwable.getCause() instanceof CompletionException) {
            return catchCause(throwable.getCause());
        }
        if (throwable.getCause() instanceof ErrorException) {
            return catchCause(throwable.getCause());
        }

        if (throwable instanceof WarnException) {
            log.warn("业务告警, {}", throwable.getMessage(), throwable);
            return throwable.getMessage();
        }

        if (throwable instanceof ErrorException) {
            log.error("系统异常, {}", throwable.getMessage(), throwable);
            return "系统异常, Message: " + throwable.getMessage();
        }

        log.error("系统未知异常, {}", throwable.getMessage(), throwable);
        return "系统未知异常";
    }

}
