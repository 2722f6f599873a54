/*
 * Runs file-transfer records through their lifecycle. A RocketMQ listener turns each message into
 * a migration ID and calls handle. Under a Redis lock, handle loads the record through the
 * subclass, marks it running, runs the subclass's migrating step, then records success, stop or
 * failure. Progress counters and stop signs are Redis keys per migration ID: close writes the
 * sign, checkStop turns it into a CloseException, and handle maps that exception to the stopped
 * state. remigrate and send put IDs back on the topic, and every final state clears the stop sign
 * and can publish a status-change message.
 */
package com.garridor.migration.domain.service;

import com.garridor.migration.domain.entity.migration.MigrationRecord;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.repository.IMigrationRecordRepo;
import com.garridor.migration.domain.vo.migration.MigrateInfo;
import com.garridor.migration.domain.vo.migration.MigrationProgress;
import com.garridor.migration.facade.vo.migration.MigrationStatusChange;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.migration.infrastructure.vo.CloseException;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @param <I> 物理文件转存参数类型
 * @param <R> 物理文件转存记录类型
 */
@Service
public abstract class MigrationService<I extends MigrateInfo, R extends MigrationRecord> {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    /**
     * Topic for status-change messages sent by notifyStatusChange, separate from the subclass's
     * transfer topic.
     */
    private static final String MIGRATE_STATUS_TOPIC = "migrate_status_topic";

    /**
     * Per-ID progress counter: initProgress zeroes it, incrProgress moves it, and progress()
     * divides it by the record size.
     */
    private final Function<Long, RedisKey<Long>> MIGRATE_PROGRESS_KEY = (migrationId) -> RedisKey.build(migrationId, "progress", "migrate");

    /**
     * Per-ID stop sign, written by close, read by checkStop and cleared by every final-state
     * method.
     */
    private final Function<Long, RedisKey<Long>> MIGRATE_STOP_SIGN_KEY = (migrationId) -> RedisKey.build(migrationId, "stop", "migrate");

    private final IMigrationRecordRepo<?> migrationRecordRepo;

    protected final RedisService redisService;

    protected final RocketMQService rocketService;

    protected MigrationService(IMigrationRecordRepo<?> migrationRecordRepo,
                               RedisService redisService,
                               RocketMQService rocketService) {
        this.migrationRecordRepo = migrationRecordRepo;
        this.redisService = redisService;
        this.rocketService = rocketService;
    }

    protected IMigrationRecordRepo<?> getMigrationRecordRepo() {
        return migrationRecordRepo;
    }

    /**
     * Each message body is parsed as a long ID. Empty, non-numeric or non-positive bodies become 0
     * and are only logged, and the callback still returns true; false is returned only when handle
     * throws.
     */
    public void listener() {
        log.info("开始监听转存任务，Topic: {}", getMigrateTopic());
        rocketService.listener(getMigrateTopic()
                , getConsumerGroup()
                , "*"
                , (message -> {
                    // For example, "42" yields 42 and is handled, while "abc" or "" falls back to
                    // 0 and is skipped.
                    Long migrationId = Optional.ofNullable(message)
                            .filter(StringUtils::isNotEmpty)
                            .filter(NumberUtils::isCreatable)
                            .map(NumberUtils::createLong)
                            .orElse(0L);
                    if (migrationId > 0L) {
                        try {
                            log.info("开始转存记录ID，Topic: {} Message: {}", getMigrateTopic(), message);
                            this.handle(migrationId, true);
                            log.info("完成转存记录ID，Topic: {} Message: {}", getMigrateTopic(), message);
                        } catch (Throwable e) {
                            log.info("记录转存失败，Topic: {}，MigrationId: {}，Message: {}", getMigrateTopic(), migrationId, message, e);
                            // By this point handle has already tried to mark the record failed;
                            // false only reports the error back to rocketService.
                            return false;
                        }
                    } else {
                        log.warn("转存记录ID为空");
                    }
                    return true;
                })
        );
    }

    /**
     * The per-ID lock keeps a second delivery of the same ID from running alongside the first; a
     * caller that misses the lock returns quietly without changing status. The lock lasts ten
     * minutes.
     */
    public void handle(final long migrationId, boolean notify) {
        RedisKey<Long> lockKey = RedisKey.build(migrationId, "handle", "migrate");
        boolean lock = redisService.lock(lockKey
                , Duration.ofMinutes(10L)
                , 1);
        if (!lock) {
            log.info("转存中禁止重复转存，跳过当前转存请求. migrationId: [" + migrationId + "]");
            return;
        }
        try {
            R record = this.getMigrateRecord(migrationId);
            if (Objects.isNull(record)) {
                log.warn("转存记录不存在. migrationId: [" + migrationId + "]");
                return;
            }
            // Finished records are left alone, so remigrate or a repeated message cannot redo a
            // successful transfer.
            if (Objects.equals(MigrationStatusEnum.Success, record.getStatus())) {
                log.warn("转存记录已转存完成, 无需重复转存. migrationId: [" + migrationId + "]");
                return;
            }
            // Marking Ing before migrating both resets the progress counter and makes progress()
            // start reading it.
            this.ing(migrationId);
            log.info("开始转存. migrationId: [{}]", migrationId);
            IMigrationRecordRepo.ToSuccessParam param = migrating(record);
            // success runs inside the try block, so if the success update itself throws, the
            // record is marked failed instead.
            this.success(param, notify);
            log.info("转存完成. migrationId: [{}]", migrationId);
        } catch (CloseException e) {
            log.warn("文件传输过程终止. ErrMsg: [{}]", e.getMessage(), e);
            this.stop(migrationId, notify);
        } catch (Throwable e) {
            log.info("文件转存失败. migrationId: [{}]", migrationId, e);
            // A failure while marking Fail is only logged, so the original transfer error is the
            // one wrapped and thrown.
            try {
                this.fail(migrationId, notify);
            } catch (Throwable ex) {
                log.warn("更改转存状态失败. migrationId: [{}]", migrationId, ex);
            }
            throw ErrorException.error(String.format("文件转存失败. migrationId: [%d] ErrMsg: [%s]", migrationId, e.getMessage()), e);
        } finally {
            log.info("释放转存锁. migrationId: [{}]", migrationId);
            try {
                // Runs on every path, including the early returns for a missing or finished
                // record. An unlock error is logged rather than thrown so it cannot hide the real
                // outcome.
                redisService.unlock(lockKey);
            } catch (Throwable e) {
                log.error("释放转存锁失败. migrationId: [{}]", migrationId, e);
            }
        }

    }

    public void delProgress(final long migrationId) {
        redisService.del(MIGRATE_PROGRESS_KEY.apply(migrationId));
    }

    public void initProgress(final long migrationId) {
        // Starts at zero with a one-hour expiry. A counter that expires during a long transfer
        // reads as zero in progress().
        redisService.set(MIGRATE_PROGRESS_KEY.apply(migrationId), BigDecimal.ZERO, Duration.ofHours(1L));
    }

    /**
     * Negates the amount and reuses the same add path.
     */
    protected void decrProgress(final long migrationId, int decr) {
        this.incrProgress(migrationId, -decr);
    }

    protected void incrProgress(final long migrationId, int incr) {
        // incr is passed both as the value supplier and as the delta, with the expiry renewed to
        // one hour on each call.
        redisService.add(MIGRATE_PROGRESS_KEY.apply(migrationId)
                , () -> BigDecimal.valueOf(incr)
                , BigDecimal.valueOf(incr)
                , Duration.ofHours(1L));
    }

    /**
     * Does the transfer for a loaded record and returns what toSuccess stores. It reports progress
     * through incrProgress and polls checkStop. Any throw except CloseException marks the record
     * failed.
     */
    protected abstract IMigrationRecordRepo.ToSuccessParam migrating(R record);

    public abstract List<R> migrate(List<I> infos);

    /**
     * Only Wait and Fail records are reset to Wait. Every requested ID is still sent, including
     * those skipped here, and handle then ignores finished ones.
     */
    public void remigrate(List<Long> migrationIds) {
        WarnException.assertEq(CollectionUtils.isNotEmpty(migrationIds), "缺少有效的转存Id");
        List<? extends MigrationRecord> records = migrationRecordRepo.selectByMigrationIds(migrationIds);
        for (MigrationRecord record : records) {
            if (Objects.equals(MigrationStatusEnum.Wait, record.getStatus()) ||
                    Objects.equals(MigrationStatusEnum.Fail, record.getStatus())) {
                log.info("转存Id: [{}] 转存状态为: [{}], 重入队列", record.getMigrationId(), record.getStatus());
                migrationRecordRepo.toWait(record.getMigrationId());
                continue;
            }
            log.warn("转存Id: [{}] 转存状态为: [{}], 不支持重入队列", record.getMigrationId(), record.getStatus());
        }
        this.send(migrationIds);
    }

    /**
     * The rate comes from Redis only while a record is Ing; Success is 100 and every other status
     * is 0. A missing, non-numeric or negative counter counts as 0.
     */
    public List<MigrationProgress> progress(List<Long> migrationIds) {
        WarnException.assertEq(CollectionUtils.isNotEmpty(migrationIds), "缺少有效的转存Id");
        List<? extends MigrationRecord> records = migrationRecordRepo.selectByMigrationIds(migrationIds);
        return records.stream()
                .map(record -> {
                    int rate = 0;
                    if (Objects.equals(MigrationStatusEnum.Ing, record.getStatus())) {
                        String value = redisService.get(MIGRATE_PROGRESS_KEY.apply(record.getMigrationId()));
                        BigDecimal progress = Optional.ofNullable(value)
                                .map(String::valueOf)
                                .filter(NumberUtils::isCreatable)
                                .map(BigDecimal::new)
                                .filter(val -> BigDecimal.ZERO.compareTo(val) <= 0)
                                .orElse(BigDecimal.ZERO);
                        BigDecimal size = BigDecimal.valueOf(record.getSize());
                        if (size.compareTo(BigDecimal.ZERO) > 0) {
                            // The quotient is rounded to two decimals before scaling. For example,
                            // 512 of 1024 gives 0.50 and then 50, while 1 of 3 gives 0.33 and then
                            // 33.
                            rate = progress.divide(size, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_UP).intValue();
                            // Capped at 99 so that only a Success record shows 100, even when the
                            // counter reaches or passes the size. A size of zero or less also
                            // reports 99.
                            rate = rate >= 100 ? 99 : rate;
                        } else {
                            rate = 99;
                        }
                    } else if (Objects.equals(MigrationStatusEnum.Success, record.getStatus())) {
                        rate = 100;
                    }
                    return MigrationProgress.builder()
                            .migrationId(record.getMigrationId())
                            .md5(record.getMd5())
                            .rate(rate)
                            .status(record.getStatus())
                            .fileSubType(record.getFileSubType())
                            .size(record.getSize())
                            .mimeType(record.getMimeType())
                            .cdnDestPath(record.destPathWithCDN())
                            .filename(record.getFilename())
                            .origPath(record.getOrigPath())
                            .destPath(record.destPath())
                            .build();
                })
                .collect(Collectors.toList());
    }

    protected abstract R getMigrateRecord(long migrationId);

    /**
     * Sends one message per ID with the decimal ID as the body, which is the format the listener
     * parses back.
     */
    protected void send(List<Long> migrationIds) {
        log.info("推送转存记录，转存Id: [{}]", migrationIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        for (Long migrationId : migrationIds) {
            rocketService.send(this.getMigrateTopic(), String.valueOf(migrationId));
        }
    }

    protected abstract String getMigrateTopic();

    protected abstract String getConsumerGroup();

    public TopicOffset getTopicOffset() {
        return rocketService.getOffset(this.getMigrateTopic());
    }

    /**
     * Unlike remigrate, there is no emptiness check, and IDs with no stored record are simply
     * passed over.
     */
    public void close(List<Long> migrationIds) {
        List<? extends MigrationRecord> records = migrationRecordRepo.selectByMigrationIds(migrationIds);
        for (MigrationRecord record : records) {
            // Only a waiting or running record gets the sign: a final state has already cleared
            // it, and a sign left on one would stop its next rerun at once.
            if (!record.getStatus().isIng()) {
                continue;
            }
            log.info("转存Id: [{}] 转存状态为: [{}], 发送停止信号", record.getMigrationId(), record.getStatus());
            // The sign lives one hour. A running transfer notices it only when migrating() calls
            // checkStop().
            redisService.set(MIGRATE_STOP_SIGN_KEY.apply(record.getMigrationId())
                    , MigrationStatusEnum.Stop.getCode()
                    , Duration.ofHours(1L));
        }
    }

    protected void checkStop(long migrationId) {
        String value = redisService.get(MIGRATE_STOP_SIGN_KEY.apply(migrationId));
        // The sign is parsed as an int and mapped through MigrationStatusEnum.of. An empty or
        // non-numeric value gives null, which lets the transfer go on.
        MigrationStatusEnum status = Optional.ofNullable(value)
                .filter(StringUtils::isNotEmpty)
                .filter(NumberUtils::isCreatable)
                .map(NumberUtils::toInt)
                .map(MigrationStatusEnum::of)
                .orElse(null);
        // Only the Stop code raises CloseException, and handle maps that exception to the stopped
        // state.
        CloseException.assertNotEq(Objects.equals(MigrationStatusEnum.Stop, status), "文件转存过程终止, migrationId: [" + migrationId + "]");
    }

    private void delStopSign(long migrationId) {
        redisService.del(MIGRATE_STOP_SIGN_KEY.apply(migrationId));
    }

    /**
     * success, fail and stop all run the same three steps: update the repository, clear the stop
     * sign, then notify. Clearing the sign keeps a stale sign from stopping a later rerun.
     */
    public void success(IMigrationRecordRepo.ToSuccessParam param, boolean notify) {
        log.info("转存文件完成. Param: [{}]", param);
        migrationRecordRepo.toSuccess(param);
        this.delStopSign(param.getMigrationId());
        this.notifyStatusChange(param.getMigrationId(), MigrationStatusEnum.Success, notify);
    }

    public void fail(long migrationId, boolean notify) {
        log.info("转存文件失败. MigrationId: [{}]", migrationId);
        migrationRecordRepo.toFail(migrationId);
        this.delStopSign(migrationId);
        this.notifyStatusChange(migrationId, MigrationStatusEnum.Fail, notify);
    }

    public void stop(long migrationId, boolean notify) {
        log.info("转存文件暂停. MigrationId: [{}]", migrationId);
        migrationRecordRepo.toStop(migrationId);
        this.delStopSign(migrationId);
        this.notifyStatusChange(migrationId, MigrationStatusEnum.Stop, notify);
    }

    /**
     * The stop sign is not cleared here, so a sign set while the record waited stops it at the
     * first checkStop.
     */
    public void ing(long migrationId) {
        log.info("转存文件中. MigrationId: [{}]", migrationId);
        migrationRecordRepo.toIng(migrationId);
        this.initProgress(migrationId);
    }

    private void notifyStatusChange(long migrationId, MigrationStatusEnum status, boolean notify) {
        log.info("转存文件状态变更. MigrationId: [{}], Status: [{}]", migrationId, status);
        // The record is reloaded after the repository update, so the message carries the paths,
        // MD5 and size as stored.
        R record = this.getMigrateRecord(migrationId);
        if (notify && record.isAsync()) {
            MigrationStatusChange change = MigrationStatusChange.builder()
                    .migrationId(record.getMigrationId())
                    .status(status.getCode())
                    .destPath(record.destPath())
                    .destPathCDN(record.destPathWithCDN())
                    .md5(record.getMd5())
                    .size(record.getSize())
                    .channel(record.getChannel())
                    .build();
            // A message is published only when the caller asks for one and the record is async;
            // the record's channel is passed as the second send argument.
            rocketService.send(MIGRATE_STATUS_TOPIC, change.getChannel(), GsonUtils.gson.toJson(change));
        } else {
            log.info("转存文件状态变更，无需推送变更消息. MigrationId: [{}], Status: [{}]，Notify: [{}]，Sync: [{}]"
                    , migrationId, status, notify, record.isAsync());
        }
    }
}
