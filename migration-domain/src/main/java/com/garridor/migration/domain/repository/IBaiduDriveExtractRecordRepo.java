/*
 * Declares persistence operations for extraction records of shared Baidu Drive links. It covers
 * inserting a record, looking records up by account and path, by id or by age, storing and reading
 * a record's file tree, and deleting records. getBySelfPath has two overloads, one for a single
 * account and one for a list of accounts.
 */
package com.garridor.migration.domain.repository;

import com.garridor.migration.domain.entity.BaiduDriveExtractRecord;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;

import java.util.Date;
import java.util.List;

public interface IBaiduDriveExtractRecordRepo {
    void insert(BaiduDriveExtractRecord recordDetail);

    BaiduDriveExtractRecord getBySelfPath(String account, String selfPath);

    List<BaiduDriveExtractRecord> getBySelfPath(List<String> accounts, String selfPath);

    List<BaiduDriveExtractRecord> getTreeNotEmpty(List<String> accounts, String selfPath);

    BaiduDriveExtractRecord get(long id);

    void modifyFileTree(long id, BaiduFileInfo root);

    BaiduFileInfo getFileTree(String account, String path);

    List<BaiduDriveExtractRecord> getDateBefore(List<String> accounts, Date dateBefore);

    void delete(List<BaiduDriveExtractRecord> records);
}
