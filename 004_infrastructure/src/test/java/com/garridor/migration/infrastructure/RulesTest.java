package com.garridor.migration.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garridor.migration.infrastructure.service.baidudrive.BaiduDriveService;
import com.garridor.migration.infrastructure.vo.baidudrive.BaiduUrlParser;
import com.garridor.migration.infrastructure.vo.rocketmq.TopicOffset;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void parseTakesShortUrlAndPwdFromEitherForm() {
        BaiduDriveService service = new BaiduDriveService(null, null);

        BaiduUrlParser query = service.parse("https://pan.baidu.com/s/1AbC-d?pwd=x1y2");
        assertEquals("AbC-d", query.getShortUrl());
        assertEquals("x1y2", query.getPwd());
        assertEquals("/AbC-d", query.getPath());

        BaiduUrlParser text = service.parse("链接: https://pan.baidu.com/s/1AbC 提取码: q9w8 复制这段内容");
        assertEquals("AbC", text.getShortUrl());
        assertEquals("q9w8", text.getPwd());

        // the query parameter wins over the text form
        assertEquals("x1y2", service.parse("https://pan.baidu.com/s/1AbC?pwd=x1y2 提取码: q9w8").getPwd());
    }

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
