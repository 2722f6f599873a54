/*
 * Holds the MyBatis SQL for url_migration_record, which stores a migration id with its url,
 * url_md5 and headers. It has a multi-row insert and two reads, keyed by url_md5 or by a set of
 * migration ids. Both reads return rows with the given deleted value, newest id first.
 */
package com.garridor.migration.infrastructure.service.mybatis;

import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.infrastructure.common.EnableEnum;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * url migration 记录
 */
@Mapper
public interface UrlMigrationRecordMapper {

    String TABLE_NAME = "url_migration_record";

    /**
     * All records go into one INSERT. url_md5 is stored as passed, since nothing here computes it
     * from url, and an empty list leaves the statement without tuples.
     */
    @Insert("<script>" +
            "INSERT INTO " +
            TABLE_NAME +
            " (`migration_id`, `url`, `url_md5`, `headers`, `creater`, `modifier`)" +
            "VALUES " +
            "<foreach collection='list' item='item' separator=','>" +
            " (#{item.migrationId}, #{item.url}, #{item.urlMd5}, #{item.headers}, " +
            " #{item.creater}, #{item.modifier})" +
            "</foreach>" +
            "</script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void insert(@Param("list") List<UrlMigrationRecord> list);

    /**
     * Matches the stored url_md5 exactly, so a lookup only finds rows whose url_md5 was computed
     * the same way as the argument.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `migration_id`, `url`, `url_md5`, `headers`, `creater`, `modifier`, " +
            "  `created`, `modified`, `deleted` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `url_md5` = #{urlMd5} " +
            "  and `deleted` = #{deleted} ORDER BY `id` DESC" +
            "</script>")
    List<UrlMigrationRecord> selectByUrlMd5(@Param("urlMd5") String urlMd5, @Param("deleted") EnableEnum enableEnum);

    /**
     * Needs a non-empty migrationIds collection so the IN list has values.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `migration_id`, `url`, `url_md5`, `headers`, `creater`, `modifier`, " +
            "  `created`, `modified`, `deleted` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `migration_id` in " +
            "<foreach collection='migrationIds' item='item' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach>" +
            "   and `deleted` = #{deleted} ORDER BY `id` DESC" +
            "</script>")
    List<UrlMigrationRecord> selectByMigrationIds(
            @Param("migrationIds") Collection<Long> migrationIds,
            @Param("deleted") EnableEnum enableEnum);
}
