/*
 * Describes one drive file handed to migration: its fsId and the migration id it got, with its
 * name, path, types, size and record time.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 百度网盘文件转存响应
 */
@Data
@Accessors(chain = true)
public class MigrationResponse implements Serializable {

    private long fsId;

    private long migrationId;

    private String filename;

    private String path;

    private String fileSubType;

    private long fileSize;

    private String fileType;

    /**
     * 记录创建时间
     */
    private Date timestamp;
}
