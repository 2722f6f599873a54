package com.garridor.migration.infrastructure.vo.mogicbase;

import lombok.Data;

/**
 * The ECI scaling service's answer: code 200 on success.
 */
@Data
public class Result<T> {
    private int code;
    private T data;
    private String message;
}
