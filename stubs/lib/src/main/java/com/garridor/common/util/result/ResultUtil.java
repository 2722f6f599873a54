package com.garridor.common.util.result;

/**
 * Stand-in for the maker's result library, which cannot be had: builds Result answers.
 */
public class ResultUtil {

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(CommonResultStatusEnum.SUCCESS.getCode(), CommonResultStatusEnum.SUCCESS.getMessage(), data);
    }

    public static <T> Result<T> failed(int code, String message) {
        return new Result<>(code, message, null);
    }
}
