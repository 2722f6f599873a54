package com.garridor.migration.domain.vo.migration;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

@SuperBuilder(toBuilder = true)
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class UrlMigrate extends MigrateInfo {

    private final String url;

    private final String channel;

    /**
     * 下载请求头
     */
    private final Map<String, String> headers;

    private final boolean sync;

    /**
     * Hashed as UrlMigrationService.getHeader hashes a URL, so both find the same records.
     */
    public String getUrlMd5() {
        return Hashing.md5().hashString(url, Charsets.UTF_8).toString();
    }

    /**
     * The last name of the URL's path, e.g. "a.mp4" for "https://host/v/a.mp4?x=1".
     */
    public String getName() {
        String path = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substringAfter(url, "//"), "?"), "#");
        return StringUtils.substringAfterLast(path, "/");
    }

    /**
     * The lower-case extension of the name without its dot, or "" without one.
     */
    public String getSubType() {
        String name = getName();
        return name.contains(".") ? name.substring(name.lastIndexOf(".") + 1).toLowerCase() : "";
    }
}
