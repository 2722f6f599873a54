/*
 * Shared base for the migration-record repositories. It handles the common migration rows, and
 * each subclass supplies a subtype mapper through insertExt and its own selectByMigrationIds.
 * Status changes write only the common row. Inserts assign any missing ids, write the common rows,
 * then the subtype rows. Reads take subtype records and overlay the enabled common fields onto
 * them by migration id.
 */
package com.garridor.migration.infrastructure.repository;

import com.garridor.id.generator.client.utils.GarridorId;
import com.garridor.migration.domain.entity.GarridorIdEnum;
import com.garridor.migration.domain.entity.migration.MigrationRecord;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.repository.IMigrationRecordRepo;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.factory.MigrationFactory;
import com.garridor.migration.infrastructure.service.mybatis.MigrationRecordMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MigrationRecordRepo<T extends MigrationRecord> implements IMigrationRecordRepo<T> {
    private static final Logger log = LoggerFactory.getLogger(MigrationRecordRepo.class);

    private final MigrationRecordMapper migrationRecordMapper;

    public MigrationRecordRepo(MigrationRecordMapper migrationRecordMapper) {
        this.migrationRecordMapper = migrationRecordMapper;
    }

    @Override
    public void toWait(long migrationId) {
        log.info("转存记录Id: {} 转为等待状态", migrationId);
        // The log line runs before this guard, so rejected ids still appear in the log; the same
        // holds for the other status methods.
        if (migrationId <= 0) return;

        migrationRecordMapper.modStatus(migrationId, MigrationStatusEnum.Wait);
    }

    @Override
    public void toStop(long migrationId) {
        log.info("转存记录Id: {} 转为停止状态", migrationId);
        if (migrationId <= 0) return;

        migrationRecordMapper.modStatus(migrationId, MigrationStatusEnum.Stop);
    }

    @Override
    public void toFail(long migrationId) {
        log.info("转存记录Id: {} 转为失败状态", migrationId);
        if (migrationId <= 0) return;

        migrationRecordMapper.modStatus(migrationId, MigrationStatusEnum.Fail);
    }

    @Override
    public void toSuccess(ToSuccessParam param) {
        log.info("更新转存记录Id: {} 转为成功状态. 更新参数: {}", param.getMigrationId(), param);
        if (param.getMigrationId() <= 0) return;

        migrationRecordMapper.toSuccess(
                param.getMigrationId(),
                param.getDestPathType(),
                param.getDestPath(),
                param.getMd5(),
                param.getSize(),
                param.getMimeType(),
                MigrationStatusEnum.Success);
    }

    @Override
    public void toIng(long migrationId) {
        log.info("转存记录Id: {} 转为进行中状态", migrationId);
        if (migrationId <= 0) return;

        migrationRecordMapper.modStatus(migrationId, MigrationStatusEnum.Ing);
    }

    @Override
    public void insert(List<T> records) {
        if (CollectionUtils.isEmpty(records)) return;

        // A record whose migration id is zero or below gets a new generated id. Because the same
        // record objects are then handed to insertExt, the subtype rows receive the same ids.
        records.forEach(x -> {
            if (x.getMigrationId() <= 0) {
                x.setMigrationId(GarridorId.nextId(String.valueOf(GarridorIdEnum.Migration.getCode())));
            }
        });

        // The common rows are written before insertExt, so the subtype rows are inserted only
        // after the common rows exist.
        migrationRecordMapper.insert(records);

        insertExt(records);
    }

    protected T getBasicInfo(T record) {
        if (record == null) return null;

        // The base lookup must find this record's migration id; an empty result makes get(0)
        // throw.
        return getBasicInfo(Collections.singletonList(record)).get(0);
    }

    protected List<T> getBasicInfo(List<T> records) {
        if (records == null) return Collections.emptyList();

        // Keyed by migration id; for duplicates the first record wins, e.g. two records with id 7
        // keep only the earlier one.
        Map<Long, T> idMaps = records.stream().collect(Collectors.toMap(MigrationRecord::getMigrationId, Function.identity(), (a, b) -> a));

        // The output follows the order returned by getBaseInfo, not the input order. Records
        // without an enabled common row are left out, because only ids that the base query returns
        // are mapped back.
        return getBaseInfo(idMaps.keySet())
                .stream()
                .map(basic -> MigrationFactory.assembleMigrationRecord(basic, idMaps.get(basic.getMigrationId())))
                .collect(Collectors.toList());

    }


    protected List<MigrationRecord> getBaseInfo(Collection<Long> migrationIds) {
        if (CollectionUtils.isEmpty(migrationIds)) return Collections.emptyList();

        return migrationRecordMapper.selectByMigrationIds(migrationIds, EnableEnum.ENABLE);
    }

    protected abstract void insertExt(List<T> records);

    @Override
    public T selectByMigrationId(long migrationId) {
        if (migrationId <= 0) return null;

        List<T> records = selectByMigrationIds(Collections.singleton(migrationId));
        // Returns null when the id has no enabled subtype and common rows.
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public abstract List<T> selectByMigrationIds(Collection<Long> migrationId);
}
