package com.garridor.migration.infrastructure.vo.baidudrive;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * An entry of a drive folder listing.
 */
@Data
public class FileInfo {
    private long fsid;
    private String path;
    private String serverFilename;
    private long size;
    private int isdir;
    private int category;

    public boolean isdir() {
        return isdir == 1;
    }

    /**
     * The folder names above this entry: "/s/d/a.mp4" gives [s, d].
     */
    public List<String> getPathList() {
        List<String> names = Arrays.stream(StringUtils.defaultString(path).split("/"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        return names.isEmpty() ? names : names.subList(0, names.size() - 1);
    }
}
