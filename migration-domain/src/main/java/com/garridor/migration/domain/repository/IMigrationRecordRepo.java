/*
 * Generic repository for migration records: status changes keyed by migration id, bulk insert and
 * bulk lookup, plus a single-id lookup built on the bulk one.
 */
package com.garridor.migration.domain.repository;

import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

public interface IMigrationRecordRepo<T extends MigrationRecord> {
    void toWait(long migrationId);

    void toStop(long migrationId);

    void toFail(long migrationId);

    /**
     * Immutable argument for toSuccess, holding the migration id and the destination details
     * stored with the success; toBuilder copies it for changes.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @SuperBuilder(toBuilder = true)
    class ToSuccessParam {
        private final long migrationId;
        private final DestPathTypeEnum destPathType;
        private final String destPath;
        private final String md5;
        private final long size;
        private final String mimeType;
    }
    void toSuccess(ToSuccessParam toSuccessParam);

    void toIng(long migrationId);

    void insert(List<T> migrationRecord);

    List<T> selectByMigrationIds(Collection<Long> migrationId);

    /**
     * Ids of zero or below return null without a query; otherwise the id is wrapped in a
     * one-element set and the first returned record, or null, is the result.
     */
    default T selectByMigrationId(long migrationId) {
        if (migrationId <= 0) {
            return null;
        }
        List<T> migrationRecords = selectByMigrationIds(Collections.singleton(migrationId));
        return !migrationRecords.isEmpty() ? migrationRecords.get(0) : null;
    }
}
