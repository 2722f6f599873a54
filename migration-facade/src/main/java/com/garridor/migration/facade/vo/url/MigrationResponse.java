/*
 * Answers one URL migration request with the URL, its urlMd5, file type, channel, new migration id
 * and status code.
 */
package com.garridor.migration.facade.vo.url;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 链接转存响应
 */
@Data
@Accessors(chain = true)
public class MigrationResponse implements Serializable {

    private String url;

    private String urlMd5;

    private String fileSubType;

    private long migrationId;

    private String channel;

    private int status;
}
