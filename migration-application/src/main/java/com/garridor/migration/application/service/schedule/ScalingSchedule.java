/*
 * Resizes an ECI machine group to the size needed to drain, within one interval, the unread
 * backlog of all migration topics. Each run sums the read and unread offsets of every
 * MigrationService. It derives a per-machine rate from how far the read offset moved since the
 * previous run, using a baseline kept in Redis, and then computes how many machines the backlog
 * needs. A Redis counter delays the decision: the group is only modified once the counter reaches
 * 3, and the counter is then deleted. The baseline is rewritten on every run, so the rate always
 * covers the time since the last run.
 */
package com.garridor.migration.application.service.schedule;

import com.google.common.collect.ImmutableList;
import com.garridor.migration.domain.service.MigrationService;
import com.garridor.migration.infrastructure.service.mogicbase.ECIService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * 扩缩容定时器
 *
 */
@Component
public class ScalingSchedule extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(ScalingSchedule.class);

    /**
     * 间隔时间(分钟)
     */
    private volatile int interval = 10;
    private final RedisService redisService;
    private final ECIService eciService;
    private final List<MigrationService<?, ?>> migrationServices;

    /**
     * Holds the total read offset seen by the previous run as text, with a one-day expiry. When
     * the key is missing, readOffsetDiff seeds it with the current offset.
     */
    private static final RedisKey<String> PreReadOffsetKey = RedisKey.build("PreReadOffset", "ScalingSchedule");

    /**
     * Holds the number of checks made since the last scaling decision, with a one-day expiry.
     */
    private static final RedisKey<String> CountKey = RedisKey.build("Count", "ScalingSchedule");

    public ScalingSchedule(RedisService redisService, ECIService eciService, List<MigrationService<?, ?>> migrationServices) {
        this.redisService = redisService;
        this.eciService = eciService;
        this.migrationServices = migrationServices;
    }

    @Override
    @XxlJob("scaling_schedule")
    public void execute() {
        // A positive integer job parameter replaces the interval in minutes. The volatile field
        // defaults to 10 and keeps the last value given for later runs that pass no parameter.
        Optional.ofNullable(XxlJobHelper.getJobParam()).filter(StringUtils::isNotBlank)
                .filter(NumberUtils::isCreatable).map(NumberUtils::createInteger)
                .filter(i -> i > 0)
                .ifPresent(i -> interval = i);
        try {
            int eciGroupNumber = eciService.getEciGroupNumber();
            log.info("基础机器数: {}", eciGroupNumber);
            if (eciGroupNumber <= 0) {
                log.info("基础机器数小于等于0，拒绝扩缩容");
                return;
            }
            int count = getAndIncrCount();
            log.info("检查次数: {}", count);
            // The need is computed on every run, even while the counter is below 3, because the
            // calculation is also what moves the read-offset baseline forward.
            BigDecimal needEciGroupNumber = getNeedEciGroupNumber(eciGroupNumber);
            log.info("基础机器数: {}, 需要机器数: {}", eciGroupNumber, needEciGroupNumber);
            if (count >= 3) {
                if (needEciGroupNumber.compareTo(BigDecimal.valueOf(eciGroupNumber)) > 0) {
                    log.info("执行扩容，需要机器数: {}", needEciGroupNumber);
                    // Rounded up like every step before it: a need of 2.40 is applied as 3.
                    eciService.modifyEciGroupNumber(needEciGroupNumber.setScale(0, RoundingMode.CEILING).intValue());
                } else if (needEciGroupNumber.compareTo(BigDecimal.valueOf(eciGroupNumber)) < 0) {
                    log.info("执行缩容，需要机器数: {}", needEciGroupNumber);
                    // When the backlog is empty the need is 0; ECIService raises it to
                    // eci.minEciNumber (1 unless set), so later runs still pass the guard above.
                    eciService.modifyEciGroupNumber(needEciGroupNumber.setScale(0, RoundingMode.CEILING).intValue());
                } else {
                    log.info("不需要扩缩容");
                }
                // The counter is cleared after every decision, the no-change case included, so the
                // next decision again waits for the counter to reach 3.
                resetCount();
            } else {
                log.info("检查次数小于等于3，不执行扩缩容。Count: {}", count);
            }
        } catch (Throwable ex) {
            log.error("扩缩容调度器异常", ex);
        }
        XxlJobHelper.handleSuccess();
    }

    private BigDecimal getNeedEciGroupNumber(int eciGroupNumber) {
        if (eciGroupNumber <= 0) {
            log.info("基础机器数小于等于0，拒绝计算需要的机器数");
            return BigDecimal.valueOf(eciGroupNumber);
        }
        try {
            BigDecimal intervalBig = BigDecimal.valueOf(interval);
            BigDecimal eciGroupNumberBig = BigDecimal.valueOf(eciGroupNumber);
            BigDecimal readOffsetDiffBig = BigDecimal.valueOf(readOffsetDiff());
            BigDecimal unreadOffsetNumberBig = BigDecimal.valueOf(getUnreadOffsetNumber());
            log.info("间隔时间: {} 分钟, 基础机器数: {}, 消费偏移量差值: {}, 挤压消息数: {}", interval, eciGroupNumber, readOffsetDiffBig, unreadOffsetNumberBig);

            // An empty backlog returns 0 before any rate is computed, and the finally block still
            // advances the baseline.
            if (unreadOffsetNumberBig.compareTo(BigDecimal.ZERO) <= 0) {
                log.info("挤压消息数小于等于0，不需要扩容");
                return BigDecimal.ZERO;
            }
            // With no progress since the last run, which includes the first run right after the
            // baseline was seeded, the code assumes one message per machine per interval. Example:
            // 2 machines, interval 10 and backlog 50 give 2/10 = 0.20, 0.20/2 = 0.10 and 0.10×10 =
            // 1.00, so the need is 50.00.
            if (readOffsetDiffBig.compareTo(BigDecimal.ZERO) <= 0) {
                log.info("消费偏移量差值小于等于0，但挤压消息数大于0，表示此时集群有可能都在处理大文件。所以此时消费偏移量差值等于机器数");
                readOffsetDiffBig = eciGroupNumberBig;
            }
            log.info("间隔时间: {} 分钟, 基础机器数: {}, 消费偏移量差值: {}, 挤压消息数: {}", interval, eciGroupNumber, readOffsetDiffBig, unreadOffsetNumberBig);

            // Both divisions round up to two decimals. Example: interval 10, 2 machines, diff 300
            // and backlog 1000 give 30.00, then 15.00, then 150.00 per interval, so the need is
            // 1000/150 = 6.67, applied as 7. Rounding up keeps any positive diff at 0.01 or more,
            // so the divisor below is never zero.
            BigDecimal minuteReadOffset = readOffsetDiffBig.divide(intervalBig, 2, RoundingMode.CEILING)
                    .divide(eciGroupNumberBig, 2, RoundingMode.CEILING);

            log.info("单机每分钟可处理的消息数: {}", minuteReadOffset);

            BigDecimal intervalReadOffset = minuteReadOffset.multiply(intervalBig);
            log.info("间隔时间单机可处理的消息数: {}", intervalReadOffset);

            BigDecimal needEciGroupNumber = unreadOffsetNumberBig.divide(intervalReadOffset, 2, RoundingMode.CEILING);

            log.info("间隔时间内处理完挤压消息需要的机器数: {}", needEciGroupNumber);

            return needEciGroupNumber;
        } finally {
            // This runs on every exit, including the zero-backlog return and exceptions, and
            // stores a freshly read total offset as the next run's baseline.
            setPreReadOffset();
        }
    }

    private long getUnreadOffsetNumber() {
        long unreadOffset = getTotalOffset().getUnreadOffset();
        log.info("挤压消息数: {}", unreadOffset);
        return unreadOffset;
    }

    /**
     * Returns the current total read offset minus the stored baseline. A missing key is first
     * seeded with the current offset, which makes the first diff about zero. An empty or
     * non-numeric stored value counts as 0, so the diff becomes the whole current offset.
     */
    private long readOffsetDiff() {
        String value = redisService.getIfAbsent(PreReadOffsetKey, () -> {
            long readOffset = getTotalOffset().getReadOffset();
            log.info("第一次检查，设置前一次已消费的偏移量: {}", readOffset);
            return String.valueOf(readOffset);
        }, Duration.ofDays(1));
        log.info("前一次已消费的偏移量（redis中的值）: {}", value);
        long preReadOffset = Optional.ofNullable(value).filter(StringUtils::isNotEmpty)
                .filter(NumberUtils::isCreatable).map(NumberUtils::createLong).orElse(0L);

        log.info("前一次已消费的偏移量: {}", preReadOffset);

        long currentReadOffset = getTotalOffset().getReadOffset();
        log.info("当前已消费的偏移量: {}", currentReadOffset);

        long readOffsetDiff = currentReadOffset - preReadOffset;
        log.info("偏移量差值: {}", readOffsetDiff);
        return readOffsetDiff;
    }

    private void setPreReadOffset() {
        long readOffset = getTotalOffset().getReadOffset();
        log.info("设置前一次已消费的偏移量: {}", readOffset);
        redisService.set(PreReadOffsetKey, String.valueOf(readOffset), Duration.ofDays(1));
    }

    /**
     * Every call queries all migration services again, so the several calls made in one run can
     * see different moments. Merging joins the topic names with commas and concatenates the
     * queue-offset lists, while other fields come from the left item. With no services, a
     * default-built TopicOffset is returned.
     */
    private TopicOffset getTotalOffset() {
        log.info("开始获取系统中所有topic的偏移量");
        TopicOffset totalOffset = migrationServices.stream().map(service -> {
            TopicOffset topicOffset = service.getTopicOffset();
            log.info("topic: {}, readOffset: {}, unreadOffset: {}", topicOffset.getTopic(), topicOffset.getReadOffset(), topicOffset.getUnreadOffset());
            return topicOffset;
        }).reduce((left, right) -> {
            ImmutableList<TopicOffset.QueueOffset> offsets = ImmutableList.<TopicOffset.QueueOffset>builder()
                    .addAll(left.getQueueOffsets())
                    .addAll(right.getQueueOffsets())
                    .build();
            return left.toBuilder().topic(left.getTopic().concat(",").concat(right.getTopic()))
                    .queueOffsets(offsets)
                    .build();
        }).orElse(TopicOffset.builder().build());
        log.info("系统中所有topic的偏移量，topics: {}, readOffset: {}, unreadOffset: {}",totalOffset.getTopic(), totalOffset.getReadOffset(), totalOffset.getUnreadOffset());
        return totalOffset;
    }

    /**
     * The result of incr is ignored, and the count is read back with a separate get. A missing or
     * non-numeric value reads as 0.
     */
    private int getAndIncrCount() {
        redisService.incr(CountKey, () -> 0, Duration.ofDays(1));
        return getCount();
    }

    private void resetCount() {
        log.info("重置计数");
        redisService.del(CountKey);
    }

    private int getCount() {
        String value = redisService.get(CountKey);
        return Optional.ofNullable(value).filter(StringUtils::isNotEmpty)
                .filter(NumberUtils::isCreatable).map(NumberUtils::createInteger)
                .orElse(0);
    }
}
