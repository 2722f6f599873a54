/*
 * Unit-tests ScalingSchedule against mocked Redis, ECI and migration services. Each run() call
 * stubs the current group count, the Redis counter, the stored read offset and one queue's
 * offsets, then executes the schedule once. Each test checks the group number the schedule asks
 * ECI for.
 */
package com.garridor.migration.application;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garridor.migration.application.service.schedule.ScalingSchedule;
import com.garridor.migration.domain.service.MigrationService;
import com.garridor.migration.infrastructure.service.mogicbase.ECIService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScalingScheduleTest {

    private final RedisService redis = mock(RedisService.class);
    private final ECIService eci = mock(ECIService.class);
    private final MigrationService<?, ?> migration = mock(MigrationService.class);
    private final ScalingSchedule schedule = new ScalingSchedule(redis, eci, List.of(migration));

    /**
     * Two groups; 10 messages read in the default 10 minutes, so each group reads 5 an interval.
     */
    private void run(String count, long backlog) {
        when(eci.getEciGroupNumber()).thenReturn(2);
        when(redis.get(any(RedisKey.class))).thenReturn(count);
        when(redis.getIfAbsent(any(), any(), any())).thenReturn("100");
        // The read offset stays at 110, so the backlog is maxOffset minus 110, which is 12 or 0 in
        // these tests.
        when(migration.getTopicOffset()).thenReturn(TopicOffset.builder().topic("t").queueOffsets(List.of(
                TopicOffset.QueueOffset.builder().readOffset(110).maxOffset(110 + backlog).build())).build());
        schedule.execute();
    }

    @Test
    void aFractionalNeedIsRoundedUp() {
        // A backlog of 12 at 5 messages per group per interval needs 2.4 groups, which rounds up
        // to 3.
        run("3", 12);
        verify(eci).modifyEciGroupNumber(3);
    }

    @Test
    void anEmptyBacklogScalesDown() {
        // With nothing waiting, no groups are asked for.
        run("3", 0);
        verify(eci).modifyEciGroupNumber(0);
    }
}
