/*
 * Contract for types exposing a numeric code and a description.
 */
package com.garridor.migration.infrastructure.common;

public interface IEnum {
    int getCode();

    String getDesc();
}
