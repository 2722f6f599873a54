/*
 * Lists the five migration states with their int codes, 1 to 5, and maps a code back to its state.
 */
package com.garridor.migration.facade.vo.migration;

import java.util.Arrays;

import lombok.Getter;

/**
 * 转存状态, the codes carried by MigrationStatusChange
 */
@Getter
public enum MigrationStatusEnum {
    Wait(1, "等待"),
    Ing(2, "转存中"),
    Success(3, "成功"),
    Fail(4, "失败"),
    Stop(5, "停止"),
    ;

    private final int code;
    private final String desc;

    MigrationStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * A code no state has, such as 0 or 6, gives null rather than an exception.
     */
    public static MigrationStatusEnum of(int code) {
        return Arrays.stream(values()).filter(status -> status.code == code).findFirst().orElse(null);
    }
}
