/*
 * Repository for Baidu Drive migration records, adding a lookup of every record with a given fsId.
 */
package com.garridor.migration.domain.repository;

import com.garridor.migration.domain.entity.migration.BaiduDriveMigrationRecord;

import java.util.List;

public interface IBaiduDriveMigrationRecordRepo extends IMigrationRecordRepo<BaiduDriveMigrationRecord> {
    List<BaiduDriveMigrationRecord> selectByFsId(long fsId);
}
