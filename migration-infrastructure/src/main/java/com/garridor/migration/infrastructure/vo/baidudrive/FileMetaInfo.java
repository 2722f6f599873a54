package com.garridor.migration.infrastructure.vo.baidudrive;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A drive file's details with its download link. The name keeps its snake_case JSON key under
 * every Gson, so a cached entry reads back whichever Gson wrote it.
 */
@Data
public class FileMetaInfo {
    private long fsid;
    private String path;
    @SerializedName("server_filename")
    private String serverFilename;
    private long size;
    private int isdir;
    private int category;
    private String dlink;

    public boolean isdir() {
        return isdir == 1;
    }

    /**
     * The lower-case extension without its dot, or "" without one.
     */
    public String getSubType() {
        String name = StringUtils.defaultString(serverFilename);
        return name.contains(".") ? name.substring(name.lastIndexOf(".") + 1).toLowerCase() : "";
    }
}
