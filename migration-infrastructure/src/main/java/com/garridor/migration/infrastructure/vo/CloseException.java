/*
 * Assertion helpers that throw CloseException, a WarnException subtype: assertEq throws when the
 * condition is false, assertNotEq when it is true.
 */
package com.garridor.migration.infrastructure.vo;

import com.garridor.migration.infrastructure.common.exception.WarnException;

public class CloseException extends WarnException {
    public CloseException(String message) {
        super(message);
    }

    public static void assertNotEq(boolean bool, String message) {
        if (bool) {
            throw new CloseException(message);
        }
    }

    public static void assertEq(boolean bool, String message) {
        if (!bool) {
            throw new CloseException(message);
        }
    }
}
