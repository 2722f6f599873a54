/*
 * Holds the MyBatis SQL for baidu_drive_migration_record, which ties a migration id to an extract
 * id, account and fs_id. It has a multi-row insert and two reads, keyed by fs_id or by a set of
 * migration ids. Both reads return rows with the given deleted value, newest id first.
 */
package com.garridor.migration.infrastructure.service.mybatis;

import com.garridor.migration.domain.entity.migration.BaiduDriveMigrationRecord;
import com.garridor.migration.infrastructure.common.EnableEnum;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * baidu drive migration 记录
 */
@Mapper
public interface BaiduDriveMigrationRecordMapper {

    /**
     * Unquoted, unlike the extract table's name. It must stay a compile-time constant so it can be
     * concatenated into the annotations.
     */
    String TABLE_NAME = "baidu_drive_migration_record";

    /**
     * Writes the whole list in one INSERT, with one comma-separated VALUES tuple per item, so two
     * records give (...), (...). An empty list leaves no tuples and makes the statement invalid.
     */
    @Insert("<script>" +
            "INSERT INTO " +
            TABLE_NAME +
            " (`migration_id`, `extract_id`, `account`, `fs_id`, `category`, `creater`, `modifier`)" +
            "VALUES " +
            "<foreach collection='list' item='item' separator=','>" +
            "(#{item.migrationId}, #{item.extractId}, #{item.account}, #{item.fsId}, #{item.category}, #{item.creater}, #{item.modifier})" +
            "</foreach>" +
            "</script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void insert(@Param("list") List<BaiduDriveMigrationRecord> list);

    /**
     * deleted is compared with the passed enum, so the caller chooses which state to read.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `migration_id`, `extract_id`, `account`, `fs_id`, `category`, `creater`, `modifier`, " +
            "  `created`, `modified`, `deleted` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `fs_id` = #{fsId} " +
            "  and `deleted` = #{deleted} ORDER BY `id` DESC" +
            "</script>")
    List<BaiduDriveMigrationRecord> selectByFsId(@Param("fsId")long fsId, @Param("deleted") EnableEnum enableEnum);

    /**
     * migrationIds must be non-empty for the same reason as insert's list.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `migration_id`, `extract_id`, `account`, `fs_id`, `category`, `creater`, `modifier`, " +
            "  `created`, `modified`, `deleted` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `migration_id` in " +
            "<foreach collection='migrationIds' item='item' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach>" +
            "   and `deleted` = #{deleted} ORDER BY `id` DESC" +
            "</script>")
    List<BaiduDriveMigrationRecord> selectByMigrationIds(
            @Param("migrationIds") Collection<Long> migrationIds,
            @Param("deleted") EnableEnum enableEnum);
}
