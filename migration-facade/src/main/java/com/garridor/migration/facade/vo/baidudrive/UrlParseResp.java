/*
 * Result of parsing a share link, holding the short URL and its password as plain strings with no
 * defaults.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 百度网盘链接解析
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class UrlParseResp implements Serializable {

    private String shortUrl;

    private String pwd;

}
