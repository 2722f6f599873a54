/*
 * Repository for URL migration records, extending MigrationRecordRepo with a mapper for the
 * URL-specific fields. Inserts go through the inherited insert, which writes the common rows and
 * then calls insertExt here. The lookups by migration ids and by URL md5 read enabled URL rows and
 * then merge in the common fields through getBasicInfo.
 */
package com.garridor.migration.infrastructure.repository;

import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.domain.repository.IUrlMigrationRecordRepo;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.service.mybatis.MigrationRecordMapper;
import com.garridor.migration.infrastructure.service.mybatis.UrlMigrationRecordMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class UrlMigrationRecordRepo extends MigrationRecordRepo<UrlMigrationRecord> implements IUrlMigrationRecordRepo {
    private static final Logger log = LoggerFactory.getLogger(UrlMigrationRecordRepo.class);

    private final UrlMigrationRecordMapper mapper;

    public UrlMigrationRecordRepo(MigrationRecordMapper migrationRecordMapper, UrlMigrationRecordMapper mapper) {
        super(migrationRecordMapper);
        this.mapper = mapper;
    }

    /**
     * Runs after the inherited insert has assigned migration ids and written the common rows. The
     * records are logged as JSON before being inserted.
     */
    @Override
    protected void insertExt(List<UrlMigrationRecord> records) {
        log.info("插入链接转存记录: {}", GsonUtils.gson.toJson(records));
        mapper.insert(records);
    }

    @Override
    public List<UrlMigrationRecord> selectByMigrationIds(Collection<Long> migrationIds) {
        if (CollectionUtils.isEmpty(migrationIds)) return Collections.emptyList();

        // An empty id collection returns an empty list without querying. Otherwise the enabled URL
        // rows are completed with their common fields.
        return getBasicInfo(mapper.selectByMigrationIds(migrationIds, EnableEnum.ENABLE));
    }

    @Override
    public List<UrlMigrationRecord> selectByUrlMd5(String urlMd5) {
        // Matches records by the md5 value of their URL. An empty or null urlMd5 returns an empty
        // list, and results lacking an enabled common row are dropped.
        if (StringUtils.isEmpty(urlMd5)) return Collections.emptyList();

        return getBasicInfo(
                mapper.selectByUrlMd5(
                        urlMd5,
                        EnableEnum.ENABLE));
    }
}
