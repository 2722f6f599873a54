/*
 * Moves files at remote URLs into object storage and tracks each move as a record. migrate checks
 * the requests and inserts one Wait record per URL in a transaction. Only after that transaction
 * commits does it send the new migration ids, on another thread. migrating builds the success data
 * for one record: it reuses the destination of another successful record with the same URL hash,
 * or else streams the URL to OSS while updating progress and checking for a stop signal.
 * awaitSyncMigrateResult polls until the given ids leave the in-progress states, and getHeader
 * resolves download metadata from Redis, past records or a live request.
 */
package com.garridor.migration.domain.service;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.domain.repository.IMigrationRecordRepo;
import com.garridor.migration.domain.repository.IUrlMigrationRecordRepo;
import com.garridor.migration.domain.vo.migration.UrlMigrate;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.http.HttpService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.http.DownloadHeader;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class UrlMigrationService extends MigrationService<UrlMigrate, UrlMigrationRecord> {
    private static final Logger log = LoggerFactory.getLogger(UrlMigrationService.class);

    /**
     * Topic name handed to the base class through getMigrateTopic.
     */
    public static final String MIGRATE_TOPIC = "url_migrate_topic";

    /**
     * Used both to stream a URL into OSS in migrating and to fetch download headers in getHeader.
     */
    private final HttpService httpService;

    /**
     * How long awaitSyncMigrateResult waits for records still in Wait or Ing: the ten minutes a
     * handler may hold a migration's lock.
     */
    private Duration syncWaitTimeout = Duration.ofMinutes(10L);

    /**
     * The repository is stored by the base class; getMigrationRecordRepo casts it back, which
     * holds because only an IUrlMigrationRecordRepo is accepted here.
     */
    protected UrlMigrationService(IUrlMigrationRecordRepo iUrlMigrationRecordRepo,
                                  RedisService redisService,
                                  RocketMQService rocketService,
                                  HttpService httpService) {
        super(iUrlMigrationRecordRepo, redisService, rocketService);
        this.httpService = httpService;
    }

    @Override
    protected IMigrationRecordRepo.ToSuccessParam migrating(UrlMigrationRecord record) {
        // The lookup is by URL hash, so the result can include the record being migrated; the
        // first filter below drops it by migration id.
        List<UrlMigrationRecord> history = getMigrationRecordRepo().selectByUrlMd5(record.getUrlMd5());
        // 存在已完成的转存记录
        UrlMigrationRecord latest = history.stream().filter(hit -> hit.getMigrationId() != record.getMigrationId())
                                           .filter(hit -> Objects.equals(MigrationStatusEnum.Success, hit.getStatus()))
                                           .findFirst().orElse(null);

        IMigrationRecordRepo.ToSuccessParam toSuccess;
        if (Objects.isNull(latest)) {
            log.info("准备转存链接, migrationId: [{}], urlMd5: [{}], url: [{}]",
                    record.getMigrationId(), record.getUrlMd5(), record.getUrl());

            // The first callback runs for each reported increment: it adds the increment to this
            // migration's progress, then calls checkStop, so a stop request is looked at after
            // every increment. The second callback takes a part total and a throwable and adjusts
            // progress from that total.
            OSSUploadInfo ossUploadInfo = httpService.downloadToOSS(
                    record.getUrl(),
                    record.getHeadersMap(),
                    incrSize -> {
                        incrProgress(record.getMigrationId(), incrSize.get());
                        // 检查中断转存信号
                        checkStop(record.getMigrationId());
                    },
                    (partTotal, throwable) -> {
                        // A total of zero or less deletes the progress entry outright; a positive
                        // total is subtracted, e.g. 3000 subtracts 3000. Math.toIntExact throws
                        // ArithmeticException for a total above Integer.MAX_VALUE.
                        if (partTotal <= 0L) {
                            delProgress(record.getMigrationId());
                        } else {
                            decrProgress(record.getMigrationId(), Math.toIntExact(partTotal));
                        }
                    }
            );

            // The destination, md5, size and MIME type all come from the upload result, with the
            // path type fixed to AliOss.
            toSuccess = IMigrationRecordRepo.ToSuccessParam.builder()
                                                           .migrationId(record.getMigrationId())
                                                           .destPathType(DestPathTypeEnum.AliOss)
                                                           .destPath(ossUploadInfo.getObjectName())
                                                           .md5(ossUploadInfo.getMd5())
                                                           .size(ossUploadInfo.getSize())
                                                           .mimeType(ossUploadInfo.getMimeType())
                                                           .build();
        } else {
            log.info("存在已完成的链接转存记录, migrationId: [{}], urlMd5: [{}], md5: [{}]",
                    record.getMigrationId(), record.getUrlMd5(), latest.getMd5());
            // Copies the destination and file facts of the earlier success, so the same URL is
            // neither downloaded nor uploaded a second time.
            toSuccess = IMigrationRecordRepo.ToSuccessParam.builder()
                                                           .migrationId(record.getMigrationId())
                                                           .destPathType(latest.getDestPathType())
                                                           .destPath(latest.getDestPath())
                                                           .md5(latest.getMd5())
                                                           .size(latest.getSize())
                                                           .mimeType(latest.getMimeType())
                                                           .build();

        }

        log.info("转存文件完成. MigrationId: [{}]", record.getMigrationId());
        return toSuccess;
    }

    /**
     * The after-commit hook registered below needs an active transaction synchronization, which
     * this annotation only provides when the call goes through the Spring proxy. Without it,
     * registerSynchronization throws IllegalStateException.
     */
    @Override
    @Transactional
    public List<UrlMigrationRecord> migrate(List<UrlMigrate> migrates) {
        // A null or empty list fails here, before any logging or insert.
        WarnException.assertEq(CollectionUtils.isNotEmpty(migrates), "缺少有效转存链接");
        String urlFormat = migrates.stream().map(UrlMigrate::getUrl).collect(Collectors.joining(", "));
        log.info("开始转存链接, url: {}", urlFormat);
        List<UrlMigrationRecord> records = migrates.stream().map(migrate -> {
            // One blank URL throws inside the stream, so the whole batch fails before anything is
            // inserted.
            WarnException.assertEq(StringUtils.isNotEmpty(migrate.getUrl()), "缺少有效转存链接");
            // urlMd5 is taken from the request as given, not computed here as getHeader does. The
            // URL also serves as origPath, size starts at 0, status starts at Wait and the creator
            // is also recorded as modifier.
            return (UrlMigrationRecord) new UrlMigrationRecord()
                    .setUrl(migrate.getUrl())
                    .setUrlMd5(migrate.getUrlMd5())
                    .setHeadersMap(migrate.getHeaders())
                    .setChannel(migrate.getChannel())
                    .setFilename(migrate.getName())
                    .setFileSubType(migrate.getSubType())
                    .setOrigPath(migrate.getUrl())
                    .setStatus(MigrationStatusEnum.Wait)
                    .setSize(0L)
                    .setSync(EnableEnum.from(migrate.isSync()))
                    .setCreater(migrate.getCreater())
                    .setModifier(migrate.getCreater());
        }).collect(Collectors.toList());
        // The migration ids sent after commit are read from these same record objects.
        getMigrationRecordRepo().insert(records);

        // Sending is deferred until the transaction finishes, so a message can never name a record
        // that the database does not yet hold.
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        // Records of a rolled-back insert were never stored, so nothing is sent.
                        if (status != STATUS_COMMITTED) {
                            return;
                        }
                        // Runs off the committing thread, so the caller gets its records without
                        // waiting on the message send.
                        CompletableFutures.runAsync(() -> {
                            List<Long> migrationIds = records.stream()
                                                             .map(UrlMigrationRecord::getMigrationId).collect(Collectors.toList());
                            log.info("链接转存记录入库完成, url: [{}]，migrationIds: [{}]",
                                    urlFormat, GsonUtils.gson.toJson(migrationIds));
                            /*发送转存消息*/
                            send(migrationIds);
                        });
                    }
                }
        );

        // The records come back still in Wait; a caller that needs the outcome can pass their ids
        // to awaitSyncMigrateResult.
        return records;
    }

    @Override
    public IUrlMigrationRecordRepo getMigrationRecordRepo() {
        return (IUrlMigrationRecordRepo) super.getMigrationRecordRepo();
    }

    /**
     * A null or empty URL returns null without touching the cache.
     */
    public DownloadHeader getHeader(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Hex MD5 of the URL's UTF-8 bytes, used both as the cache key part and as the record
        // lookup hash.
        String urlMd5 = Hashing.md5().hashString(url, Charsets.UTF_8).toString();

        // 获取缓存
        RedisKey<String> urlHeaderKey = RedisKey.build(urlMd5, "url_header");
        DownloadHeader result = redisService.get(urlHeaderKey, DownloadHeader.class);
        if (Objects.nonNull(result)) {
            return result;
        }

        // 查询是否有已经转存的
        List<UrlMigrationRecord> history = getMigrationRecordRepo().selectByUrlMd5(urlMd5);
        // The first successful record supplies url, size and MIME type from stored data. Only when
        // there is none is a live header request made, with no extra headers.
        result = history.stream().filter(hit -> Objects.equals(MigrationStatusEnum.Success, hit.getStatus()))
             .map(hit -> DownloadHeader.builder()
                                       .url(hit.getUrl())
                                       .contentLength(hit.getSize())
                                       .contentType(hit.getMimeType()).build())
             .findFirst()
             .orElseGet(() -> httpService.getDownloadHeader(url, Collections.emptyMap()));

        // 缓存 1 天
        if (Objects.nonNull(result)) {
            // A null result is not cached, so the next call for that URL tries the lookups again.
            redisService.set(urlHeaderKey, result, Duration.ofDays(1L));
        }
        return result;
    }

    /**
     * migrationIds is changed in place, so it must be mutable. On return it holds the ids still
     * pending at the last poll. Any exception, including a timeout, is passed to error and is not
     * rethrown; the records finished so far are still returned.
     */
    public List<UrlMigrationRecord> awaitSyncMigrateResult(List<Long> migrationIds,
                                           Consumer<List<UrlMigrationRecord>> next,
                                           Consumer<Throwable> error) {
        List<UrlMigrationRecord> result = new ArrayList<>();
        // System.nanoTime is monotonic, so changes to the wall clock do not stretch or cut the
        // wait.
        long deadline = System.nanoTime() + syncWaitTimeout.toNanos();
        try {
            // Each round polls, then sleeps 50 ms, so even a batch that is already finished costs
            // one sleep. Example: with ids 1, 2 and 3 and only 2 done, next receives record 2 and
            // the list becomes 1 and 3.
            while (migrationIds.size() > 0) {
                // A record left in Wait or Ing, e.g. by a crashed worker, ends the wait as an error.
                WarnException.assertEq(System.nanoTime() < deadline, "转存等待超时");
                // 查询转存情况
                List<UrlMigrationRecord> records = getMigrationRecordRepo().selectByMigrationIds(migrationIds);
                // 找到已经处理完成的转存任务
                List<UrlMigrationRecord> finishRecords = records.stream().filter(record -> !record.getStatus().isIng())
                                                                .peek(result::add)
                                                                .collect(Collectors.toList());
                // 响应部分完成的任务
                next.accept(finishRecords);
                // 剔除已处理完成的任务
                migrationIds.clear();
                // Only records returned and still in progress are kept, so an id the query no
                // longer returns drops out without ever reaching next.
                records.stream().filter(record -> record.getStatus().isIng())
                       .map(UrlMigrationRecord::getMigrationId).forEach(migrationIds::add);

                // 休眠 50 ms
                LockSupport.parkNanos(Duration.ofMillis(50).toNanos());
            }
        } catch (Throwable ex) {
            // Logs the ids still pending when the failure happened.
            log.error("链接转存记录查询失败, MigrationIds: [{}]", GsonUtils.gson.toJson(migrationIds), ex);
            error.accept(ex);
        }
        return result;
    }

    @Override
    protected UrlMigrationRecord getMigrateRecord(long migrationId) {
        // Loads a single record by its migration id from the URL record repository.
        return getMigrationRecordRepo().selectByMigrationId(migrationId);
    }

    @Override
    protected String getMigrateTopic() {
        return MIGRATE_TOPIC;
    }

    @Override
    protected String getConsumerGroup() {
        // Fixed consumer group name paired with the topic above.
        return "garridor-url-migration-group";
    }

}
