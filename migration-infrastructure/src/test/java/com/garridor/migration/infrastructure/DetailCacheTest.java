/*
 * Checks that detailWithCache calls detail only once for an fsid and answers the repeat call from
 * its cache, with the file name and extension intact. It needs a Redis on localhost port 6379.
 * getAccount and detail are faked on a spy. The fsid comes from System.nanoTime, so runs do not
 * share cache entries.
 */
package com.garridor.migration.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.baidudrive.FileMetaInfo;

import io.lettuce.core.RedisClient;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class DetailCacheTest {

    @Test
    void cachedFileDetailsReadBackWithTheirName() {
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379/0");
        BaiduAPaasService service = spy(new BaiduAPaasService());
        ReflectionTestUtils.setField(service, "redisService", new RedisService(client));
        long fsId = System.nanoTime();
        FileMetaInfo info = new FileMetaInfo();
        info.setFsid(fsId);
        info.setServerFilename("a.MP4");
        info.setPath("/AbC/a.MP4");
        doReturn("cache-test").when(service).getAccount();
        doReturn(List.of(info)).when(service).detail(anyList());

        service.detailWithCache(List.of(fsId));
        FileMetaInfo cached = service.detailWithCache(List.of(fsId)).get(0);

        // A single detail call proves that the second lookup was answered without it.
        verify(service, times(1)).detail(List.of(fsId));
        assertEquals("a.MP4", cached.getServerFilename());
        // "a.MP4" gives "mp4": getSubType lower-cases on read, so this also shows that the cached
        // name kept its case.
        assertEquals("mp4", cached.getSubType());
        client.shutdown();
    }
}
