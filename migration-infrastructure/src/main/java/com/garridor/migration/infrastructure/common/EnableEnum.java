package com.garridor.migration.infrastructure.common;

import lombok.Getter;

/**
 * 启用状态, stored as its code: the deleted column reads 1 for a live row
 */
@Getter
public enum EnableEnum implements IEnum {
    ENABLE(1, "启用"),
    DISABLE(0, "禁用"),
    ;

    private final int code;
    private final String desc;

    EnableEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static EnableEnum from(boolean bool) {
        return bool ? ENABLE : DISABLE;
    }

    public boolean bool() {
        return this == ENABLE;
    }
}
