/*
 * Enumerates kinds of storage for migrated files, each with an int code and description; AliOss,
 * code 1, is the only kind.
 */
package com.garridor.migration.domain.entity.migration;

import com.garridor.migration.infrastructure.common.IEnum;

import lombok.Getter;

/**
 * Where a migrated file is stored.
 */
@Getter
public enum DestPathTypeEnum implements IEnum {
    AliOss(1, "阿里云OSS"),
    ;

    private final int code;
    private final String desc;

    DestPathTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
