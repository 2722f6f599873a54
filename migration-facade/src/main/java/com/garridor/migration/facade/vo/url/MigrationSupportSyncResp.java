/*
 * Chainable data holder extending MigrationResponse with a migration URL and the file's checksum,
 * size, MIME type, name and subtype; setters return this.
 */
package com.garridor.migration.facade.vo.url;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 支持迁移同步响应结果
 */
@Data@Accessors(chain = true)
public class MigrationSupportSyncResp extends MigrationResponse {
  private static final long serialVersionUID = -5160030724717216277L;

  private String migrationUrl;

  private String md5;

  private long size;

  private String mimeType;

  private String filename;

  private String fileSubType;
}
