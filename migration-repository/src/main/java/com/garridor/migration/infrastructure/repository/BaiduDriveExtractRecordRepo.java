/*
 * Wraps the extract-record mapper with argument guards, returning early instead of querying when
 * ids, paths or account lists are missing. A record's file tree is stored in encoded form:
 * modifyFileTree writes it through BaiduDriveExtractRecord.encodeFileTree, and getFileTree decodes
 * it through fileTree(). Deletion is soft: records are flagged rather than removed.
 */
package com.garridor.migration.infrastructure.repository;

import com.garridor.migration.domain.entity.BaiduDriveExtractRecord;
import com.garridor.migration.domain.repository.IBaiduDriveExtractRecordRepo;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.entity.Entity;
import com.garridor.migration.infrastructure.service.mybatis.BaiduDriveExtractRecordMapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class BaiduDriveExtractRecordRepo implements IBaiduDriveExtractRecordRepo {
    private static final Logger log = LoggerFactory.getLogger(BaiduDriveExtractRecordRepo.class);

    private final BaiduDriveExtractRecordMapper baiduDriveExtractRecordMapper;

    public BaiduDriveExtractRecordRepo(BaiduDriveExtractRecordMapper baiduDriveExtractRecordMapper) {
        this.baiduDriveExtractRecordMapper = baiduDriveExtractRecordMapper;
    }

    @Override
    public void insert(BaiduDriveExtractRecord detail) {
        if (Objects.nonNull(detail)) baiduDriveExtractRecordMapper.insert(detail);
    }

    /**
     * Returns the first match for a single account, or null when the account or path is empty or
     * nothing matches.
     */
    @Override
    public BaiduDriveExtractRecord getBySelfPath(String account, String path) {
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(account)) return null;

        // Reuses the list query by wrapping the account in a one-element list, so both overloads
        // share a single mapper query.
        return getBySelfPath(Collections.singletonList(account), path)
                .stream().findFirst().orElse(null);
    }

    @Override
    public List<BaiduDriveExtractRecord> getBySelfPath(List<String> accounts, String path) {
        // An empty path or account list yields null rather than an empty list, so callers of this
        // method and getTreeNotEmpty must check for null.
        if (StringUtils.isEmpty(path) || CollectionUtils.isEmpty(accounts)) return null;

        return baiduDriveExtractRecordMapper.getBySelfPath(accounts, path);
    }

    @Override
    public List<BaiduDriveExtractRecord> getTreeNotEmpty(List<String> accounts, String path) {
        if (StringUtils.isEmpty(path) || CollectionUtils.isEmpty(accounts)) return null;

        return baiduDriveExtractRecordMapper.getTreeNotEmpty(accounts, path);
    }

    @Override
    public BaiduDriveExtractRecord get(long id) {
        if (id <= 0) return null;

        return baiduDriveExtractRecordMapper.get(id);
    }

    @Override
    public void modifyFileTree(long extractId, BaiduFileInfo fileInfo) {
        // Ids of zero or below and a null tree are ignored silently, so no update is issued.
        if (extractId <= 0 || Objects.isNull(fileInfo)) return;

        baiduDriveExtractRecordMapper.modifyFileTree(extractId, BaiduDriveExtractRecord.encodeFileTree(fileInfo));
    }

    @Override
    public BaiduFileInfo getFileTree(String account, String path) {
        // Only the path is checked here; account is passed to the mapper as given, even when null
        // or empty.
        if (StringUtils.isEmpty(path)) return null;

        BaiduDriveExtractRecord extractRecord = baiduDriveExtractRecordMapper.getFileTree(account, path);
        // A missing record gives null, and otherwise the stored tree is decoded through
        // fileTree().
        return Optional.ofNullable(extractRecord)
                .map(BaiduDriveExtractRecord::fileTree)
                .orElse(null);
    }

    @Override
    public List<BaiduDriveExtractRecord> getDateBefore(List<String> accounts, Date dateBefore) {
        // Unlike the path lookups, missing input here yields an empty list, not null.
        if (CollectionUtils.isEmpty(accounts) || Objects.isNull(dateBefore)) return Collections.emptyList();

        return baiduDriveExtractRecordMapper.getAccountAndDateBefore(accounts, dateBefore);
    }

    @Override
    public void delete(List<BaiduDriveExtractRecord> records) {
        // Marks the records as deleted by setting their deleted flag to EnableEnum.DISABLE for
        // their ids; rows stay in storage.
        if (CollectionUtils.isEmpty(records)) return;

        List<Long> toBeDelIds = records.stream().map(Entity::getId).collect(Collectors.toList());
        baiduDriveExtractRecordMapper.modifyDeleted(toBeDelIds, EnableEnum.DISABLE);
    }
}
