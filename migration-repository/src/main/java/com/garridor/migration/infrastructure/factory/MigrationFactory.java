/*
 * Copies the shared migration fields from a base MigrationRecord onto a more specific record, so a
 * repository can combine subtype data with the common data that it loads separately.
 */
package com.garridor.migration.infrastructure.factory;

import com.garridor.migration.domain.entity.migration.MigrationRecord;

public class MigrationFactory {

    /**
     * Every listed field on record, including migration id and status, is overwritten with basic's
     * value, and the chain's result is cast back to T; basic must be non-null.
     */
    public static <T extends MigrationRecord> T assembleMigrationRecord(MigrationRecord basic, T record) {
        return (T) record
                .setMigrationId(basic.getMigrationId())
                .setChannel(basic.getChannel())
                .setFilename(basic.getFilename())
                .setFileSubType(basic.getFileSubType())
                .setOrigPath(basic.getOrigPath())
                .setDestPathType(basic.getDestPathType())
                .setDestPath(basic.getDestPath())
                .setStatus(basic.getStatus())
                .setMd5(basic.getMd5())
                .setSize(basic.getSize())
                .setMimeType(basic.getMimeType())
                .setSync(basic.getSync())
                ;
    }
}
