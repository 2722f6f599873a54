/*
 * Immutable snapshot of one migration record's progress, built through Lombok's builder: status,
 * rate, and file facts such as md5, size, MIME type and paths.
 */
package com.garridor.migration.domain.vo.migration;

import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;

import lombok.Builder;
import lombok.Getter;

/**
 * 转存进度
 */
@Builder
@Getter
public class MigrationProgress {
    private final long migrationId;
    private final MigrationStatusEnum status;
    private final String md5;
    private final int rate;
    private final String fileSubType;
    private final long size;
    private final String mimeType;
    private final String cdnDestPath;
    private final String filename;
    private final String origPath;
    private final String destPath;
}
