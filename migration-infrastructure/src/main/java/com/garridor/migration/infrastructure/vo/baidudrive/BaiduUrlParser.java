package com.garridor.migration.infrastructure.vo.baidudrive;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A parsed share link: its short url and pwd.
 */
@Getter
@Builder
@ToString
public class BaiduUrlParser {
    private final String shortUrl;
    private final String pwd;

    /**
     * The folder the share is saved to.
     */
    public String getPath() {
        return "/" + shortUrl;
    }
}
