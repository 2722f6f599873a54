package com.garridor.migration.domain.vo.migration;

import java.util.Arrays;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A path of an account's extracted tree.
 */
@Builder
@Getter
@ToString
public class GetTreeParam {
    private final String path;
    private final String account;

    /**
     * The first folder name of the path: "/abc/d/x.mp4" gives "abc".
     */
    public String getRootDir() {
        return Arrays.stream(StringUtils.defaultString(path).split("/"))
                .filter(StringUtils::isNotEmpty)
                .findFirst()
                .orElse("");
    }

    /**
     * One key per account and root folder, so one cached tree serves every path below it.
     */
    public String getCacheKey() {
        return account + ":" + getRootDir();
    }
}
