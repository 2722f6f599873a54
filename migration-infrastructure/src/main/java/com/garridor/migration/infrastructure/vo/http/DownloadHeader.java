package com.garridor.migration.infrastructure.vo.http;

import com.google.common.net.MediaType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * What a pre-download of a URL tells: its length and content type.
 */
@Getter
@Builder
@ToString
public class DownloadHeader {
    private final String url;
    private final long contentLength;
    private final String contentType;

    /**
     * The content type, or application/octet-stream when the server gave none.
     */
    public MediaType getMediaType() {
        return StringUtils.isBlank(contentType) ? MediaType.OCTET_STREAM : MediaType.parse(contentType);
    }

    /**
     * The extension of the URL's last path name with its dot, e.g. ".mp4", or "" without one.
     */
    public String getSubtype() {
        String path = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substringAfter(url, "//"), "?"), "#");
        String name = StringUtils.substringAfterLast(path, "/");
        return name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
    }
}
