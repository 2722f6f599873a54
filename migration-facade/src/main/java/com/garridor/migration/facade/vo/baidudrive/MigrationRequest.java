/*
 * Input for running a migration, naming the file id to migrate and the creator id.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 执行迁移入参格式
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class MigrationRequest implements Serializable {

    /**
     * 文件ID
     */
    private Long fsId;
    private Long creater;

    /**
     * A null creator reads as 0, unboxed to a primitive long.
     */
    public long getCreater() {
        return Optional.ofNullable(creater).orElse(0L);
    }
}
