/*
 * Describes a folder listing result as a list of entries plus a list of path strings, where each
 * entry can carry its files split into supported and unsupported groups with counts. Entries and
 * file summaries are nested static value types sharing the id, name, type, extension and size
 * fields. The entry list starts empty, and each entry's supported-files getter guards against
 * null, so callers can iterate both without checks.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 百度网盘文件夹查询VO
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class ListResp implements Serializable {

    /**
     * Starts as an immutable empty list, so an unfilled response iterates as empty; replace it
     * through the setter rather than adding to it.
     */
    private List<FileInfo> data = Collections.emptyList();

    private List<String> paths;

    @Data
    @ToString
    @EqualsAndHashCode
    @Accessors(chain = true)
    public static class FileInfo implements Serializable {

        /**
         * 文件ID
         */
        private long fsId;

        /**
         * 文件名称
         */
        private String filename;

        /**
         * 扩展名
         */
        private String fileSubtype;

        /**
         * 类型
         */
        private String filetype;

        /**
         * 是否是文件夹 1-是
         */
        private int dir;

        /**
         * 大小
         */
        private long size;

        /**
         * 文件个数
         */
        private int fileTotal;

        /**
         * 支持的文件数量
         */
        private int supportFileTotal;

        /**
         * 支持文件列表
         */
        private List<SupportFileInfo> supportFiles;

        /**
         * 不支持文件数量
         */
        private int notSupportFileTotal;

        /**
         * 不支持文件列表
         */
        private List<SupportFileInfo> notSupportFiles;

        /**
         * 是否是可选
         */
        private boolean optional;

        /**
         * Only the value 1 means folder; 0 or any other value reads as a file.
         */
        public boolean isDir() {
            return dir == 1;
        }

        public List<SupportFileInfo> getSupportFiles() {
            // A null list comes back as an immutable empty list, so callers can loop without a
            // null check.
            return Optional.ofNullable(supportFiles).orElseGet(Collections::emptyList);
        }
    }

    @Data
    @ToString
    @Accessors(chain = true)
    @EqualsAndHashCode
    public static class SupportFileInfo implements Serializable {

        /**
         * 文件ID
         */
        private long fsId;

        /**
         * 类型
         */
        private String filetype;

        /**
         * 扩展名
         */
        private String fileSubtype;

        /**
         * 文件名称
         */
        private String filename;

        /**
         * 大小
         */
        private long size;
    }

}
