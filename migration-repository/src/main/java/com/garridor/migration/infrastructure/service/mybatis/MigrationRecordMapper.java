/*
 * Holds the MyBatis SQL for migration_record rows grouped by migration_id. It has a multi-row
 * insert, a read by a set of migration ids and a deleted value, a status change, and a partial
 * update of destination and file metadata. Both updates match on migration_id, not id, so each one
 * touches every row sharing that migration id.
 */
package com.garridor.migration.infrastructure.service.mybatis;

import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationRecord;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.infrastructure.common.EnableEnum;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * migration 记录
 */
@Mapper
public interface MigrationRecordMapper {

    String TABLE_NAME = "migration_record";

    @Insert("<script>" +
            "INSERT INTO " +
            TABLE_NAME +
            " (`migration_id`, `channel`, `filename`, `file_sub_type`, `orig_path`, `dest_path`, " +
            "   `status`, `md5`, `size`, `mime_type`, `creater`, `modifier`, `sync`) " +
            "VALUES " +
            "<foreach collection='list' item='item' separator=','>" +
            "(#{item.migrationId}, #{item.channel}, #{item.filename}, #{item.fileSubType}, #{item.origPath}, #{item.destPath}, " +
            " #{item.status}, #{item.md5}, #{item.size}, #{item.mimeType}, #{item.creater}, #{item.modifier}, #{item.sync})" +
            "</foreach>" +
            "</script>")
    void insert(@Param("list") List<? extends MigrationRecord> list);

    /**
     * Returns rows in no fixed order. The migrationIds collection must be non-empty, or the IN
     * list renders with no values.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `migration_id`, `channel`, `filename`, `file_sub_type`, `orig_path`, " +
            "   `dest_path_type`, `dest_path`, " +
            "   `status`, `md5`, `size`, `mime_type`, " +
            "  `creater`, `modifier`, " +
            "  `created`, `modified`, " +
            "  `deleted`, `sync` FROM " +
            TABLE_NAME +
            " WHERE migration_id in " +
            "   <foreach collection='migrationIds' item='migrationId' open='(' separator=',' close=')'>" +
            "       #{migrationId}" +
            "   </foreach>" +
            "   and deleted = #{deleted}" +
            "</script>")
    List<MigrationRecord> selectByMigrationIds(
            @Param("migrationIds") Collection<Long> migrationIds,
            @Param("deleted") EnableEnum enableEnum);

    /**
     * Changes status on all rows with this migration id in one statement.
     */
    @Update("<script>" +
            "UPDATE " +
            TABLE_NAME +
            " SET status = #{status} " +
            "WHERE migration_id = #{migrationId}" +
            "</script>")
    void modStatus(@Param("migrationId") long migrationId, @Param("status") MigrationStatusEnum migrationStatusEnum);

    /**
     * Builds SET from the non-null arguments only, and trim drops the trailing comma. size is a
     * primitive long, so its null test never fires and only size > 0 is written. For example,
     * destPath "x/y" and a status with size 0 and the rest null give SET dest_path = ?, status =
     * ?. If every argument is null and size is 0, the SET clause is empty and the statement fails.
     */
    @Update("<script>" +
            "UPDATE " +
            TABLE_NAME +
            " SET <trim suffixOverrides=','>" +
            "   <if test='destPathType != null'>dest_path_type = #{destPathType},</if>" +
            "   <if test='destPath != null'>dest_path = #{destPath},</if>" +
            "   <if test='status != null'>status = #{status},</if>" +
            "   <if test='md5 != null'>md5 = #{md5},</if>" +
            "   <if test='size != null and size > 0'>size = #{size},</if>" +
            "   <if test='mimeType != null'>mime_type = #{mimeType},</if>" +
            "</trim>" +
            " WHERE migration_id = #{migrationId}" +
            "</script>")
    void toSuccess(@Param("migrationId") long migrationId,
                   @Param("destPathType") DestPathTypeEnum destPathTypeEnum,
                   @Param("destPath") String destPath,
                   @Param("md5") String md5,
                   @Param("size") long size,
                   @Param("mimeType") String mimeType,
                   @Param("status") MigrationStatusEnum statusEnum);
}
