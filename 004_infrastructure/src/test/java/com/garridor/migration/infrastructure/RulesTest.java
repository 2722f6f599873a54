package com.garridor.migration.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void topicOffsetSumsEveryQueue() {
        TopicOffset offset = TopicOffset.builder().topic("t").queueOffsets(Arrays.asList(
                TopicOffset.QueueOffset.builder().queueId(0).maxOffset(10).readOffset(4).build(),
                TopicOffset.QueueOffset.builder().queueId(1).maxOffset(5).readOffset(5).build())).build();
        assertEquals(15, offset.getMaxOffset());
        assertEquals(9, offset.getReadOffset());
        assertEquals(6, offset.getUnreadOffset());

        TopicOffset empty = TopicOffset.builder().topic("t").build();
        assertEquals(0, empty.getUnreadOffset());
    }
}
