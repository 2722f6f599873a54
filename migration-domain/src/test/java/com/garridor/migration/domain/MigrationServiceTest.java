/*
 * Unit-tests BaiduDriveMigrationService with every collaborator mocked: Redis for the lock and
 * progress counter, RocketMQ for messages, the record repository, the aPaaS download client and
 * the extract service. Each test stubs repository lookups with records from record(), calls
 * handle, progress or remigrate, then verifies which status changes and messages reached the
 * mocks. The BeforeEach setup makes every lock attempt succeed and every cached tree carry fsId 9,
 * the same fsId every test record has, so tests only override what they exercise.
 */
package com.garridor.migration.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garridor.migration.domain.entity.migration.BaiduDriveMigrationRecord;
import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.domain.repository.IBaiduDriveMigrationRecordRepo;
import com.garridor.migration.domain.repository.IMigrationRecordRepo;
import com.garridor.migration.domain.service.BaiduDriveExtractService;
import com.garridor.migration.domain.service.BaiduDriveMigrationService;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.migration.infrastructure.vo.CloseException;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class MigrationServiceTest {

    private final RedisService redis = mock(RedisService.class);
    private final RocketMQService rocket = mock(RocketMQService.class);
    private final IBaiduDriveMigrationRecordRepo repo = mock(IBaiduDriveMigrationRecordRepo.class);
    private final BaiduAPaasService aPaas = mock(BaiduAPaasService.class);
    private final BaiduDriveExtractService extract = mock(BaiduDriveExtractService.class);
    /**
     * Built directly from the mocks, so every outside effect of the service lands on a mock the
     * tests can verify.
     */
    private final BaiduDriveMigrationService service = new BaiduDriveMigrationService(redis, rocket, repo, aPaas, extract);

    /**
     * All records share fsId 9, an origin path under /AbC, size 1000, sync disabled and channel
     * DEFAULT; only the id and status vary between calls.
     */
    private static BaiduDriveMigrationRecord record(long id, MigrationStatusEnum status) {
        return (BaiduDriveMigrationRecord) new BaiduDriveMigrationRecord().setMigrationId(id).setFsId(9)
                .setOrigPath("/AbC/a.mp4").setStatus(status).setSize(1000).setSync(EnableEnum.DISABLE).setChannel("DEFAULT");
    }

    @BeforeEach
    void lockWon() {
        // Every lock is won by default; the first test switches this to false to show that a held
        // lock stops handle early.
        when(redis.lock(any(), any(), anyInt())).thenReturn(true);
        when(extract.getCacheTree(any())).thenReturn(new BaiduFileInfo().setFsId(9));
        // Lets single-id lookups run the repository interface's own default body against the
        // stubbed mock instead of returning the mock's default null.
        when(repo.selectByMigrationId(anyLong())).thenCallRealMethod();
    }

    @Test
    void handleMigratesOnlyWhatIsNotDoneAndNotLocked() {
        // A record already in Success must not be moved back to Ing, so handle leaves it
        // untouched.
        when(repo.selectByMigrationIds(any())).thenReturn(List.of(record(1, MigrationStatusEnum.Success)));
        service.handle(1, true);
        verify(repo, never()).toIng(anyLong());

        // Once the lock is lost, the second handle call must stop before any lookup with this id
        // list and before any status change.
        when(redis.lock(any(), any(), anyInt())).thenReturn(false);
        service.handle(1, true);
        verify(repo, never()).selectByMigrationIds(List.of(1L));
        verify(repo, never()).toIng(anyLong());
    }

    @Test
    void handleEndsAsStopOnCloseAndAsFailOnOtherErrors() {
        when(repo.selectByMigrationIds(any())).thenReturn(List.of(record(1, MigrationStatusEnum.Wait)));
        // A CloseException from the download counts as a stop: the record goes Ing then Stop, and
        // a status message goes out tagged DEFAULT, the record's channel.
        when(aPaas.downloadToOSS(anyLong(), any(), any())).thenThrow(new CloseException("stop"));
        service.handle(1, true);
        verify(repo).toIng(1);
        verify(repo).toStop(1);
        verify(rocket).send(eq("migrate_status_topic"), eq("DEFAULT"), anyString());

        // Any other exception marks the record Fail, reaches the caller as ErrorException, and
        // never leads to a success.
        doThrow(new IllegalStateException("broken")).when(aPaas).downloadToOSS(anyLong(), any(), any());
        assertThrows(ErrorException.class, () -> service.handle(1, false));
        verify(repo).toFail(1);
        verify(repo, never()).toSuccess(any());
    }

    @Test
    void handleReusesAnEarlierSuccessOfTheSameFile() {
        // An earlier Success for the same fsId with an OSS destination lets handle copy that
        // record's path and md5 instead of downloading again.
        BaiduDriveMigrationRecord earlier = (BaiduDriveMigrationRecord) record(2, MigrationStatusEnum.Success)
                .setDestPathType(DestPathTypeEnum.AliOss).setDestPath("/origin/1/x.mp4").setMd5("m");
        when(repo.selectByMigrationIds(any())).thenReturn(List.of(record(1, MigrationStatusEnum.Fail)));
        // The fsId lookup also returns the failing record itself first, so reuse has to pick the
        // Success entry, not just the first one.
        when(repo.selectByFsId(9)).thenReturn(List.of(record(1, MigrationStatusEnum.Fail), earlier));

        service.handle(1, false);

        ArgumentCaptor<IMigrationRecordRepo.ToSuccessParam> success = ArgumentCaptor.forClass(IMigrationRecordRepo.ToSuccessParam.class);
        verify(repo).toSuccess(success.capture());
        assertEquals("/origin/1/x.mp4", success.getValue().getDestPath());
        assertEquals("m", success.getValue().getMd5());
        verify(aPaas, never()).downloadToOSS(anyLong(), any(), any());

        // With no earlier success, the download result supplies the destination; the captor's
        // latest value is the second toSuccess call.
        when(repo.selectByFsId(9)).thenReturn(List.of());
        when(aPaas.downloadToOSS(anyLong(), any(), any())).thenReturn(OSSUploadInfo.builder().objectName("/origin/2/y.mp4").md5("n").build());
        service.handle(1, false);
        verify(repo, times(2)).toSuccess(success.capture());
        assertEquals("/origin/2/y.mp4", success.getValue().getDestPath());
    }

    /**
     * Stubs one record of the given status and size plus the Redis byte counter string, then
     * returns the rate that progress reports for it.
     */
    private int rate(MigrationStatusEnum status, long size, String counter) {
        when(repo.selectByMigrationIds(any())).thenReturn(List.of((BaiduDriveMigrationRecord) record(1, status).setSize(size)));
        when(redis.get(any(RedisKey.class))).thenReturn(counter);
        return service.progress(List.of(1L)).get(0).getRate();
    }

    @Test
    void progressRoundsToWholePercentAndCapsAt99WhileRunning() {
        // 512 of 1024 gives 50; 5 of 1000 is 0.5 percent, rounded to 1; 1023 of 1024 would round
        // to 100, but a running record caps at 99, as do a counter past the size and a zero size;
        // negative or empty counters give 0; Stop reports 0 and Success 100 whatever the counter
        // says.
        assertEquals(50, rate(MigrationStatusEnum.Ing, 1024, "512"));
        assertEquals(1, rate(MigrationStatusEnum.Ing, 1000, "5"));
        assertEquals(99, rate(MigrationStatusEnum.Ing, 1024, "1023"));
        assertEquals(99, rate(MigrationStatusEnum.Ing, 1024, "4096"));
        assertEquals(99, rate(MigrationStatusEnum.Ing, 0, "10"));
        assertEquals(0, rate(MigrationStatusEnum.Ing, 1024, "-5"));
        assertEquals(0, rate(MigrationStatusEnum.Ing, 1024, ""));
        assertEquals(0, rate(MigrationStatusEnum.Stop, 1024, "512"));
        assertEquals(100, rate(MigrationStatusEnum.Success, 1024, ""));
    }

    @Test
    void remigrateResetsOnlyWaitAndFailButQueuesEveryId() {
        // One record per status, using the status code as its id, so toWait(1) and toWait(4) point
        // at the Wait and Fail records.
        List<BaiduDriveMigrationRecord> records = Arrays.stream(MigrationStatusEnum.values())
                .map(status -> record(status.getCode(), status)).collect(Collectors.toList());
        when(repo.selectByMigrationIds(any())).thenReturn(records);
        List<Long> ids = records.stream().map(BaiduDriveMigrationRecord::getMigrationId).collect(Collectors.toList());

        service.remigrate(ids);

        verify(repo).toWait(MigrationStatusEnum.Wait.getCode());
        verify(repo).toWait(MigrationStatusEnum.Fail.getCode());
        verify(repo, times(2)).toWait(anyLong());
        // All five ids are queued on the migrate topic although only two were reset, and an empty
        // id list is rejected with an exception.
        verify(rocket, times(ids.size())).send(eq("baidu_drive_migrate_topic"), anyString());
        assertThrows(RuntimeException.class, () -> service.remigrate(Collections.emptyList()));
    }
}
