package com.garridor.migration.domain.entity.migration;

import com.garridor.migration.infrastructure.common.IEnum;

import java.util.Arrays;

import lombok.Getter;

/**
 * 转存状态; the codes match the facade's MigrateStatus values.
 */
@Getter
public enum MigrationStatusEnum implements IEnum {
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

    public static MigrationStatusEnum of(int code) {
        return Arrays.stream(values()).filter(status -> status.code == code).findFirst().orElse(null);
    }

    /**
     * True while the record is not finished: waiting or running.
     */
    public boolean isIng() {
        return this == Wait || this == Ing;
    }
}
