/*
 * Repository for Baidu Drive migration records, building on the shared MigrationRecordRepo. Its
 * own mapper handles the Baidu-specific fields, while the inherited logic handles the common
 * migration columns. Each lookup merges the two through getBasicInfo, so a record comes back only
 * when its common row is enabled.
 */
package com.garridor.migration.infrastructure.repository;

import com.garridor.migration.domain.entity.migration.BaiduDriveMigrationRecord;
import com.garridor.migration.domain.repository.IBaiduDriveMigrationRecordRepo;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.service.mybatis.BaiduDriveMigrationRecordMapper;
import com.garridor.migration.infrastructure.service.mybatis.MigrationRecordMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class BaiduDriveMigrationRecordRepo extends MigrationRecordRepo<BaiduDriveMigrationRecord> implements IBaiduDriveMigrationRecordRepo {
    private static final Logger log = LoggerFactory.getLogger(BaiduDriveMigrationRecordRepo.class);

    private final BaiduDriveMigrationRecordMapper mapper;

    public BaiduDriveMigrationRecordRepo(MigrationRecordMapper migrationRecordMapper, BaiduDriveMigrationRecordMapper mapper) {
        super(migrationRecordMapper);
        this.mapper = mapper;
    }

    /**
     * Called by the inherited insert after the common rows are written, so every record already
     * carries a positive migration id.
     */
    @Override
    protected void insertExt(List<BaiduDriveMigrationRecord> records) {
        log.info("插入百度转存记录: {}", GsonUtils.gson.toJson(records));
        mapper.insert(records);
    }

    @Override
    public List<BaiduDriveMigrationRecord> selectByMigrationIds(Collection<Long> migrationIds) {
        if (CollectionUtils.isEmpty(migrationIds)) return Collections.emptyList();

        // The Baidu rows found are filled in with their common fields. Ids that have no enabled
        // common row are dropped from the result.
        return getBasicInfo(mapper.selectByMigrationIds(migrationIds, EnableEnum.ENABLE));
    }

    @Override
    public List<BaiduDriveMigrationRecord> selectByFsId(long fsId) {
        // Non-positive fsIds return an empty list without querying; matches are then completed
        // with their common fields.
        if (fsId <= 0) return Collections.emptyList();

        return getBasicInfo(mapper.selectByFsId(fsId, EnableEnum.ENABLE));
    }
}
