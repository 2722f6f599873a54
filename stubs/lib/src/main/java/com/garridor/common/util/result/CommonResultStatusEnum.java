package com.garridor.common.util.result;

import lombok.Getter;

/**
 * Stand-in for the maker's result library, which cannot be had: the common status codes.
 */
@Getter
public enum CommonResultStatusEnum {
    SUCCESS(200, "成功"),
    FAIL(500, "失败");

    private final int code;
    private final String message;

    CommonResultStatusEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
