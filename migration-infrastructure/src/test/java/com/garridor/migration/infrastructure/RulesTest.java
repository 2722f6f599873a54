/*
 * Checks two rules. TopicOffset sums the max and read offsets over all its queues. RedisService's
 * incr and decr change a value exactly once even while another holder's lock delays loading it.
 * The Redis test needs a server on localhost port 6379.
 */
package com.garridor.migration.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import io.lettuce.core.RedisClient;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void topicOffsetSumsEveryQueue() {
        TopicOffset offset = TopicOffset.builder().topic("t").queueOffsets(Arrays.asList(
                TopicOffset.QueueOffset.builder().queueId(0).maxOffset(10).readOffset(4).build(),
                TopicOffset.QueueOffset.builder().queueId(1).maxOffset(5).readOffset(5).build())).build();
        // 10 + 5 gives 15 max, 4 + 5 gives 9 read, and 15 - 9 leaves 6 unread.
        assertEquals(15, offset.getMaxOffset());
        assertEquals(9, offset.getReadOffset());
        assertEquals(6, offset.getUnreadOffset());

        // A topic built without a queue list still yields 0 rather than an exception.
        TopicOffset empty = TopicOffset.builder().topic("t").build();
        assertEquals(0, empty.getUnreadOffset());
    }

    @Test
    void incrAndDecrCountOnceWhileAnotherCallerHoldsTheLoadLock() {
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379/0");
        RedisService redis = new RedisService(client);
        RedisCommands<String, String> commands = client.connect().sync();
        // nanoTime keeps keys apart between runs; the key reads "RulesTest:counter-N", so the lock
        // key below is "RulesTest:counter-N:lock".
        RedisKey<String> counter = RedisKey.build("counter-" + System.nanoTime(), "RulesTest");
        RedisKey<String> stock = RedisKey.build("stock-" + System.nanoTime(), "RulesTest");

        // the other caller's lock outlasts the first load's three attempts
        commands.set(counter + ":lock", "other", SetArgs.Builder.px(3500));
        // The loader supplies 0, so one increment must leave 1, not a value counted twice.
        redis.incr(counter, () -> 0, Duration.ofMinutes(1));
        assertEquals("1", redis.get(counter));
        commands.set(stock + ":lock", "other", SetArgs.Builder.px(3500));
        // The loader supplies 5, so one decrement must leave 4.
        redis.decr(stock, () -> 5, Duration.ofMinutes(1));
        assertEquals("4", redis.get(stock));
        client.shutdown();
    }
}
