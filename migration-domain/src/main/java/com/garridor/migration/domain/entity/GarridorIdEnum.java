/*
 * Enumerates business tags, each with a fixed int code and a description read through Lombok
 * getters; Migration, code 1, is the only tag.
 */
package com.garridor.migration.domain.entity;

import com.garridor.migration.infrastructure.common.IEnum;

import lombok.Getter;

/**
 * Business tags of the id generator.
 */
@Getter
public enum GarridorIdEnum implements IEnum {
    Migration(1, "转存记录"),
    ;

    private final int code;
    private final String desc;

    GarridorIdEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
