/*
 * Carries one migration's progress: its status code and rate, and for the stored file its md5,
 * type, size, name, MIME type and original, stored and CDN paths.
 */
package com.garridor.migration.facade.vo.migration;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 转存进度, rate 0..99 while running and 100 on success
 */
@Data
@Accessors(chain = true)
public class ProgressResponse implements Serializable {

    private long migrationId;

    private int status;

    private String md5;

    private int rate;

    private String fileSubType;

    private String cdnDestPath;

    private String destPath;

    private String origPath;

    private long size;

    private String mimeType;

    private String filename;
}
