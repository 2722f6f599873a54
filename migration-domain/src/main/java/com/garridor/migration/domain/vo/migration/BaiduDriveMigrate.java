/*
 * Migration request for one drive file, adding its fsId to the shared MigrateInfo fields; built
 * through the inherited builder.
 */
package com.garridor.migration.domain.vo.migration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@SuppressWarnings("JavadocReference")
public class BaiduDriveMigrate extends MigrateInfo {

    /**
     * 文件的 id {@link BaiduFileInfo#getFsId()}
     */
    private final Long fsId;
}
