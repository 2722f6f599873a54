/*
 * Tests UrlMigrationService against mocked Redis, repository, HTTP client and RocketMQ. One test
 * covers how getHeader chooses where download headers come from, and the other covers how
 * awaitSyncMigrateResult polls records, reporting those that finish until all are done or a
 * timeout passes. The service is built by reflection with access checks lifted, taking the four
 * collaborators in the constructor's declared order.
 */
package com.garridor.migration.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.domain.repository.IUrlMigrationRecordRepo;
import com.garridor.migration.domain.service.UrlMigrationService;
import com.garridor.migration.infrastructure.service.http.HttpService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.migration.infrastructure.vo.http.DownloadHeader;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class UrlMigrationServiceTest {

    private final RedisService redis = mock(RedisService.class);
    private final IUrlMigrationRecordRepo repo = mock(IUrlMigrationRecordRepo.class);
    private final HttpService http = mock(HttpService.class);
    /**
     * Field initializers run in declaration order, so this must stay below the mock fields; moving
     * it up would hand the constructor nulls.
     */
    private final UrlMigrationService service = create();

    private UrlMigrationService create() {
        try {
            Constructor<UrlMigrationService> constructor = UrlMigrationService.class.getDeclaredConstructor(
                    IUrlMigrationRecordRepo.class, RedisService.class, RocketMQService.class, HttpService.class);
            constructor.setAccessible(true);
            return constructor.newInstance(repo, redis, mock(RocketMQService.class), http);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Size 10 and type video/mp4 are what getHeader can turn into a header once the status is
     * Success.
     */
    private static UrlMigrationRecord record(long id, MigrationStatusEnum status) {
        return (UrlMigrationRecord) new UrlMigrationRecord().setUrl("http://h/a.mp4").setMigrationId(id).setStatus(status)
                .setSize(10).setMimeType("video/mp4");
    }

    @Test
    void getHeaderPrefersTheCacheThenAnEarlierSuccessThenTheUrl() {
        DownloadHeader cached = DownloadHeader.builder().url("http://h/a.mp4").contentLength(5).build();
        // A cached header is returned as is, without touching the repository.
        when(redis.get(any(RedisKey.class), eq(DownloadHeader.class))).thenReturn(cached);
        assertEquals(cached, service.getHeader("http://h/a.mp4"));
        verify(repo, never()).selectByUrlMd5(anyString());

        when(redis.get(any(RedisKey.class), eq(DownloadHeader.class))).thenReturn(null);
        // Without a cache, the Success record for the URL's md5 supplies length 10 and type
        // video/mp4, and the Fail record is passed over; the result is written back to Redis and
        // no HTTP request is made.
        when(repo.selectByUrlMd5(anyString())).thenReturn(List.of(record(1, MigrationStatusEnum.Fail), record(2, MigrationStatusEnum.Success)));
        DownloadHeader history = service.getHeader("http://h/a.mp4");
        assertEquals(10, history.getContentLength());
        assertEquals("video/mp4", history.getContentType());
        verify(redis).set(any(RedisKey.class), eq((Object) history), any());
        verify(http, never()).getDownloadHeader(anyString(), anyMap());

        // With only failed history, getHeader falls back to an HTTP request for the URL.
        when(repo.selectByUrlMd5(anyString())).thenReturn(List.of(record(1, MigrationStatusEnum.Fail)));
        service.getHeader("http://h/a.mp4");
        verify(http).getDownloadHeader(eq("http://h/a.mp4"), anyMap());
    }

    @Test
    void awaitSyncMigrateResultWaitsWhileWaitingOrRunning() {
        // One stub per poll, the last repeating afterwards: first both unfinished, then record 1
        // Success, then record 2 Stop.
        when(repo.selectByMigrationIds(any())).thenReturn(
                List.of(record(1, MigrationStatusEnum.Wait), record(2, MigrationStatusEnum.Ing)),
                List.of(record(1, MigrationStatusEnum.Success), record(2, MigrationStatusEnum.Ing)),
                List.of(record(2, MigrationStatusEnum.Stop)));
        List<List<Long>> answered = new ArrayList<>();

        List<UrlMigrationRecord> result = service.awaitSyncMigrateResult(new ArrayList<>(List.of(1L, 2L)),
                finished -> answered.add(finished.stream().map(UrlMigrationRecord::getMigrationId).collect(Collectors.toList())),
                error -> { });

        // The callback gets the records finishing at each poll: none, then 1, then 2, while the
        // result collects all finished records in order.
        assertEquals(List.of(List.of(), List.of(1L), List.of(2L)), answered);
        assertEquals(List.of(1L, 2L), result.stream().map(UrlMigrationRecord::getMigrationId).collect(Collectors.toList()));

        // a record that stays running ends the wait as an error instead of holding the caller
        ReflectionTestUtils.setField(service, "syncWaitTimeout", Duration.ofMillis(300));
        when(repo.selectByMigrationIds(any())).thenReturn(List.of(record(3, MigrationStatusEnum.Ing)));
        List<Throwable> errors = new ArrayList<>();
        // Nothing finished, so the result is empty and the error callback fires exactly once.
        assertEquals(List.of(), service.awaitSyncMigrateResult(new ArrayList<>(List.of(3L)), finished -> { }, errors::add));
        assertEquals(1, errors.size());
    }
}
