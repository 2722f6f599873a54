/*
 * Holds the MyBatis SQL for baidu_drive_extract_record: inserting an extract row, reading rows by
 * id, by a set of accounts and a self path, or by accounts and creation time, and updating
 * file_tree or the deleted flag. Only getFileTree selects file_tree, so every other read returns
 * objects with fileTree unset.
 */
package com.garridor.migration.infrastructure.service.mybatis;

import com.garridor.migration.domain.entity.BaiduDriveExtractRecord;
import com.garridor.migration.infrastructure.common.EnableEnum;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 从短链接中导入到 baidu drive
 */
@Mapper
public interface BaiduDriveExtractRecordMapper {

    /**
     * Backquoted so it is read as an identifier; it must stay a compile-time constant because it
     * is concatenated into the annotation strings below.
     */
    String TABLE_NAME = "`baidu_drive_extract_record`";

    /**
     * The deleted, created and modified columns are not written here and are left to the database.
     * useGeneratedKeys copies the new key into record.id once the insert returns.
     */
    @Insert("<script>" +
            "INSERT INTO " +
            TABLE_NAME +
            "(`url`, `pwd`, `short_url`, `account`, `self_path`, `file_tree`, `creater`, `modifier`)" +
            "VALUES(#{url}, #{pwd}, #{shortUrl}, #{account}, #{selfPath}, #{fileTree}, #{creater}, #{modifier})" +
            "</script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void insert(BaiduDriveExtractRecord record);

    /**
     * Returns every row with deleted = 1 at one self path for any of the accounts, newest id
     * first. The foreach expands accounts into an IN list, so [a, b] becomes (?, ?). An empty list
     * renders no values, so callers must pass at least one account.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `url`, `pwd`, `short_url`, `account`, `self_path`, `creater`, " +
            "   `modifier`, `created`, `modified` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `account` in " +
            "   <foreach item='item' index='index' collection='accounts' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach> " +
            "   and `self_path` = #{path} " +
            "   and deleted = 1 " +
            " order by id desc" +
            "</script>")
    List<BaiduDriveExtractRecord> getBySelfPath(
            @Param("accounts") List<String> accounts,
            @Param("path") String path);

    /**
     * Looks up one row by primary key without checking deleted; MyBatis returns null when no row
     * matches.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `url`, `pwd`, `short_url`, `account`, `self_path`, `creater`, " +
            "   `modifier`, `created`, `modified` FROM " +
            TABLE_NAME +
            " WHERE `id` = #{id}" +
            "</script>")
    BaiduDriveExtractRecord get(@Param("id") long id);

    /**
     * Overwrites file_tree for one row, whatever its deleted value.
     */
    @Update("<script>" +
            "UPDATE " +
            TABLE_NAME +
            " SET `file_tree` = #{fileTree} " +
            "WHERE `id` = #{id}" +
            "</script>")
    void modifyFileTree(@Param("id") long id, @Param("fileTree") String fileTree);

    /**
     * Reads only id and file_tree of the newest row with deleted = 1 for one account and path.
     * limit 1 makes it a single-row result, and it is null when nothing matches.
     */
    @Select("<script>" +
            "SELECT `id`,`file_tree` FROM " +
            TABLE_NAME +
            " WHERE `account` = #{account} and `self_path` = #{path} and deleted = 1 order by id desc limit 1" +
            "</script>")
    BaiduDriveExtractRecord getFileTree(@Param("account") String account, @Param("path") String path);

    /**
     * Works like getBySelfPath but skips rows whose file_tree is null or empty. The file_tree
     * column itself is still not selected.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `url`, `pwd`, `short_url`, `account`, `self_path`, `creater`, " +
            "   `modifier`, `created`, `modified` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `account` in " +
            "   <foreach item='item' index='index' collection='accounts' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach> " +
            "   and `self_path` = #{path} " +
            "   and file_tree is not null " +
            "   and file_tree != ''" +
            "   and deleted = 1 order by id desc" +
            "</script>")
    List<BaiduDriveExtractRecord> getTreeNotEmpty(@Param("accounts") List<String> accounts, @Param("path") String path);

    /**
     * Returns rows for the accounts created strictly before dateBefore, in no fixed order. The
     * CDATA block keeps the < from being parsed as XML inside the script.
     */
    @Select("<script>" +
            "SELECT " +
            "   `id`, `url`, `pwd`, `short_url`, `account`, `self_path`, `creater`, " +
            "   `modifier`, `created`, `modified` FROM " +
            TABLE_NAME +
            " WHERE " +
            "   `account` in " +
            "<foreach item='item' index='index' collection='accounts' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach> " +
            "   and created <![CDATA[ < ]]> #{dateBefore}" +
            "   and deleted = 1" +
            "</script>")
    List<BaiduDriveExtractRecord> getAccountAndDateBefore(
            @Param("accounts") List<String> accounts,
            @Param("dateBefore") Date dateBefore);

    /**
     * Sets deleted on every listed id in one statement. The ids list must be non-empty, as in
     * getBySelfPath.
     */
    @Update("<script>" +
            "UPDATE " +
            TABLE_NAME +
            " SET `deleted` = #{deleted} " +
            "WHERE `id` in " +
            "   <foreach item='item' index='index' collection='ids' open='(' separator=',' close=')'>" +
            "       #{item}" +
            "   </foreach> " +
            "</script>")
    void modifyDeleted(@Param("ids") List<Long> ids, @Param("deleted") EnableEnum deleted);
}
