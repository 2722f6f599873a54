package com.garridor.migration.domain.entity.migration;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@ToString
public class BaiduDriveMigrationRecord extends MigrationRecord {
    /**
     * Gson uses the name baidu_drive_migration_id. The generated accessors override the parent's
     * migrationId accessors.
     */
    @SerializedName("baidu_drive_migration_id")
    private long migrationId;
    private long extractId;
    private String account;
    private long fsId;
    private int category; // 分类

    public boolean isVideo() {
        return category == 1;
    }

    /**
     * 文件类型
     *
     * @return String
     */
    public String getFiletype() {
        return isVideo() ? "video" : getFileSubType();
    }

    /**
     * 上级目录
     *
     * @return String
     */
    public String getDirPath() {
        // origPath must contain "/": "a/b/c.mp4" gives "a/b".
        return getOrigPath().substring(0, getOrigPath().lastIndexOf("/"));
    }

    /**
     * 根目录
     *
     * @return String
     */
    public String getRootDir() {
        // "a/b/c.mp4" gives "a". A leading "/" gives "".
        return getOrigPath().substring(0, getOrigPath().indexOf("/"));
    }
}
