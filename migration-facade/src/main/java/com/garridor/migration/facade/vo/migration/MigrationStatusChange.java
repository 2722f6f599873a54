/*
 * Immutable record, built through the Lombok builder, of one migration's status change with
 * optional destination paths and checksum, plus size and channel.
 */
package com.garridor.migration.facade.vo.migration;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class MigrationStatusChange {

  private final long migrationId;

  private final int status;

  /**
   * 将状态码转换为枚举
   */
  public MigrationStatusEnum getStatus() {
    // Lombok then generates no int getter, so callers see only the enum.
    return MigrationStatusEnum.of(status);
  }

  @Nullable
  private final String destPath;

  @Nullable
  private final String destPathCDN;

  @Nullable
  private final String md5;
  private final long size;

  private final String channel;

}
