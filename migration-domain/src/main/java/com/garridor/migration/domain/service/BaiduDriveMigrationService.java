/*
 * Turns requested Baidu Drive files into migration records and copies each file into Alibaba Cloud
 * OSS, specialising the generic MigrationService for Baidu records. migrate checks the requested
 * fsIds against cached file metadata and inserts Wait records inside a transaction. Only after
 * that transaction commits does it asynchronously send the new migration ids. migrating handles
 * one record: it reuses the destination of an earlier successful migration of the same fsId, or
 * downloads the file to OSS while reporting progress. The repo, Redis and RocketMQ services are
 * held by the base class, and getMigrationRecordRepo narrows the repo back to the Baidu type.
 */
package com.garridor.migration.domain.service;

import com.garridor.migration.domain.entity.migration.BaiduDriveMigrationRecord;
import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.repository.IBaiduDriveMigrationRecordRepo;
import com.garridor.migration.domain.repository.IMigrationRecordRepo;
import com.garridor.migration.domain.vo.migration.BaiduDriveMigrate;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.domain.vo.migration.GetTreeParam;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.baidudrive.FileMetaInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class BaiduDriveMigrationService extends MigrationService<BaiduDriveMigrate,
        BaiduDriveMigrationRecord> {

    private static final Logger log = LoggerFactory.getLogger(BaiduDriveMigrationService.class);

    /**
     * Topic name handed to the base class through getMigrateTopic.
     */
    public static final String BAIDU_DRIVE_MIGRATE_TOPIC = "baidu_drive_migrate_topic";

    private final BaiduAPaasService baiduAPaasService;

    private final BaiduDriveExtractService baiduDriveExtractService;

    public BaiduDriveMigrationService(
            RedisService redisService, RocketMQService rocketService, IBaiduDriveMigrationRecordRepo baiduDriveMigrationRecordRepo,
            BaiduAPaasService baiduAPaasService, BaiduDriveExtractService baiduDriveExtractService) {
        // The Baidu repo goes to the base class as a plain IMigrationRecordRepo, and the cast in
        // getMigrationRecordRepo depends on this exact argument.
        super(baiduDriveMigrationRecordRepo, redisService, rocketService);

        this.baiduAPaasService = baiduAPaasService;
        this.baiduDriveExtractService = baiduDriveExtractService;
    }

    @Override
    protected IMigrationRecordRepo.ToSuccessParam migrating(BaiduDriveMigrationRecord record) {
        // Looks for another record with the same fsId that already succeeded. The record being
        // processed is filtered out, so a file migrated twice copies the first finished result
        // instead of downloading again.
        List<BaiduDriveMigrationRecord> history = getMigrationRecordRepo().selectByFsId(record.getFsId());
        BaiduDriveMigrationRecord latest = history.stream()
                .filter(hit -> hit.getMigrationId() != record.getMigrationId())
                .filter(hit -> Objects.equals(MigrationStatusEnum.Success, hit.getStatus()))
                .findFirst().orElse(null);
        IMigrationRecordRepo.ToSuccessParam toSuccess;
        if (Objects.isNull(latest)) {
            String account = baiduAPaasService.getAccount();

            log.info("准备转存文件. account: [{}], MigrationId: [{}]", account, record.getMigrationId());
            GetTreeParam param = GetTreeParam.builder()
                    .path(record.getOrigPath())
                    .account(account)
                    .build();
            // The file is looked up by its original path in the account's cached tree, so a file
            // moved or deleted since the request yields null and the assertion below throws
            // ErrorException.
            BaiduFileInfo file = baiduDriveExtractService.getCacheTree(param);
            ErrorException.assertEq(Objects.nonNull(file), "文件不存在，请检查该账号下是否有可用的转存文件. account: ["
                    + account + "], MigrationId: [" + record.getMigrationId() + "], path: [" + record.getOrigPath() + "]");

            // The first callback runs on each downloaded increment. The second receives a part
            // total and a throwable: a total of zero or less clears the progress counter, and a
            // positive one subtracts it. For example, 5000 lowers progress by 5000.
            // Math.toIntExact throws ArithmeticException above Integer.MAX_VALUE.
            OSSUploadInfo ossUploadInfo = baiduAPaasService.downloadToOSS(
                    file.getFsId(),
                            incrSize -> {
                                incrProgress(record.getMigrationId(), incrSize.get());
                                // The stop check follows each progress increment, so a stop
                                // request is seen between downloaded increments rather than only
                                // at the end.
                                checkStop(record.getMigrationId());
                            },
                            (partTotal, throwable) -> {
                                if (partTotal <= 0) {
                                    delProgress(record.getMigrationId());
                                } else {
                                    decrProgress(record.getMigrationId(), Math.toIntExact(partTotal));
                                }
                            });
            // The success entry points at the new OSS object, with the md5 and MIME type reported
            // by the upload.
            toSuccess = IMigrationRecordRepo.ToSuccessParam.builder()
                    .migrationId(record.getMigrationId())
                    .destPathType(DestPathTypeEnum.AliOss)
                    .destPath(ossUploadInfo.getObjectName())
                    .md5(ossUploadInfo.getMd5())
                    .mimeType(ossUploadInfo.getMimeType())
                    .build();
        } else {
            log.info("存在已完成的文件，跳过转存操作. FsId: [{}], MigrationId: [{}]",
                    record.getFsId(), record.getMigrationId());
            // Copies the destination, md5 and MIME type of the earlier success, so both records
            // end up referring to the same stored object.
            toSuccess = IMigrationRecordRepo.ToSuccessParam.builder()
                    .migrationId(record.getMigrationId())
                    .destPathType(latest.getDestPathType())
                    .destPath(latest.getDestPath())
                    .md5(latest.getMd5())
                    .mimeType(latest.getMimeType())
                    .build();
        }
        log.info("转存文件完成. MigrationId: [{}]", record.getMigrationId());
        return toSuccess;
    }

    @Override
    @Transactional
    public List<BaiduDriveMigrationRecord> migrate(List<BaiduDriveMigrate> migrates) {
        // A null or empty request fails immediately with WarnException, before any remote lookup.
        WarnException.assertEq(CollectionUtils.isNotEmpty(migrates), "缺少有效的转存文件");
        List<Long> fsIds = migrates.stream()
                .map(BaiduDriveMigrate::getFsId)
                .collect(Collectors.toList());
        String fsIdStr = fsIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        log.info("开始推送转存文件, migrations fsIds: [{}]", fsIdStr);
        // If the metadata holds duplicate fsids, the merge function keeps the first entry.
        // Requested fsIds without metadata simply have no entry in the map.
        Map<Long, FileMetaInfo> fsIdDetailMap = baiduAPaasService.detailWithCache(fsIds).stream()
                .collect(Collectors.toMap(FileMetaInfo::getFsid, Function.identity(), (a, b) -> a));
        // The call fails only when no fsId resolved at all; a partly resolved batch goes on with
        // the files that were found.
        WarnException.assertEq(fsIdDetailMap.size() > 0, "缺少有效的转存文件");

        List<BaiduDriveMigrationRecord> records = migrates.stream()
                .map(migrate -> {
                    // Unresolved fsIds become null and are filtered out. For example, a request
                    // for A, B and C with metadata only for A and C inserts two records. A
                    // directory throws instead, which aborts the whole batch before anything is
                    // inserted.
                    FileMetaInfo detail = fsIdDetailMap.get(migrate.getFsId());
                    if (Objects.isNull(detail)) {
                        return null;
                    }
                    WarnException.assertEq(!detail.isdir(), "文件夹不支持转存，fsId: [" + migrate.getFsId() + "]");
                    // inherited chained setters return the base record type
                    return (BaiduDriveMigrationRecord) new BaiduDriveMigrationRecord()
                            .setAccount(baiduAPaasService.getAccount())
                            .setFsId(detail.getFsid())
                            .setCategory(detail.getCategory())
                            .setSync(EnableEnum.DISABLE)
                            .setChannel("DEFAULT")
                            .setFilename(detail.getServerFilename())
                            .setFileSubType(detail.getSubType())
                            .setOrigPath(detail.getPath())
                            .setStatus(MigrationStatusEnum.Wait)
                            .setSize(detail.getSize())
                            .setCreater(migrate.getCreater())
                            .setModifier(migrate.getCreater());
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The asynchronous send below reads getMigrationId from these same record objects after
        // the insert.
        getMigrationRecordRepo().insert(records);

        // registerSynchronization needs transaction synchronization to be active, which
        // @Transactional provides when migrate is called through the Spring proxy.
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        // Sending runs only after the transaction has committed and off the
                        // calling thread, so consumers look records up once the inserts are no
                        // longer pending; a rollback sends nothing.
                        if (status != STATUS_COMMITTED) {
                            return;
                        }
                        CompletableFutures.runAsync(() -> {
                            String migrationIds = records.stream()
                                    .map(BaiduDriveMigrationRecord::getMigrationId)
                                    .map(String::valueOf)
                                    .collect(Collectors.joining(","));
                            // fsIdStr lists every requested fsId, including any that were dropped,
                            // while migrationIds covers only the inserted records.
                            log.info("转存文件记录入库完成, migrations fsIds: [{}]，migrationIds: [{}]",
                                    fsIdStr, migrationIds);
                            // Only the migration ids are sent; the receiving side reloads each
                            // record through getMigrateRecord.
                            send(records.stream()
                                    .map(BaiduDriveMigrationRecord::getMigrationId)
                                    .collect(Collectors.toList()));
                        });
                    }
                }
        );
        // The records return to the caller before their messages are sent, because sending waits
        // for commit and then runs on another thread.
        return records;
    }

    @Override
    protected BaiduDriveMigrationRecord getMigrateRecord(long migrationId) {
        // Reloads a single record by its id.
        return getMigrationRecordRepo().selectByMigrationId(migrationId);
    }

    @Override
    protected String getMigrateTopic() {
        return BAIDU_DRIVE_MIGRATE_TOPIC;
    }

    @Override
    protected String getConsumerGroup() {
        // Fixed consumer group name shared by every instance of this service.
        return "garridor-migration-group";
    }

    @Override
    public IBaiduDriveMigrationRecordRepo getMigrationRecordRepo() {
        // The cast holds because the constructor passes an IBaiduDriveMigrationRecordRepo. The
        // override gives this class access to selectByFsId and selectByMigrationId.
        return (IBaiduDriveMigrationRecordRepo)super.getMigrationRecordRepo();
    }
}
