/*
 * Repository for UrlMigrationRecord entities, adding a lookup by the urlMd5 value.
 */
package com.garridor.migration.domain.repository;

import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;

import java.util.List;

public interface IUrlMigrationRecordRepo extends IMigrationRecordRepo<UrlMigrationRecord> {
    List<UrlMigrationRecord> selectByUrlMd5(String urlMd5);
}
