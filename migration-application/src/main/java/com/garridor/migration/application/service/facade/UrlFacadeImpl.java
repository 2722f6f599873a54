/*
 * Exposes link-based migration as a Dubbo service: probing download headers for a batch of urls,
 * submitting url migrations either in the background or while waiting for their results, and
 * retrying, tracking and closing them by migration id. Each method delegates to
 * UrlMigrationService and maps its records field by field into facade responses. Every method
 * catches Throwable and returns a failed Result with the FAIL code and the message from
 * BaseException.catchCause. migrateSupportSync is the path that submits and then waits in one
 * call, chaining migrate and awaitSyncMigrateResult through the migration ids the first returns.
 */
package com.garridor.migration.application.service.facade;

import com.garridor.common.util.result.CommonResultStatusEnum;
import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.domain.service.UrlMigrationService;
import com.garridor.migration.domain.vo.migration.UrlMigrate;
import com.garridor.migration.facade.UrlFacade;
import com.garridor.migration.facade.vo.migration.ProgressResponse;
import com.garridor.migration.facade.vo.url.MigrationRequest;
import com.garridor.migration.facade.vo.url.MigrationResponse;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncReq;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncResp;
import com.garridor.migration.facade.vo.url.UrlHeaderResp;
import com.garridor.migration.infrastructure.common.BaseException;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.http.HttpService;
import com.garridor.migration.infrastructure.vo.http.DownloadHeader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.dubbo.config.annotation.DubboService;

/**
 * Each call may run for up to 600000 ms, ten minutes, before the Dubbo caller times out, and that
 * bound also covers the wait inside migrateSupportSync; with retries at 0 a timed-out submit is
 * not resent by the framework.
 */
@Slf4j
@DubboService(timeout = 600000, retries = 0, protocol = "dubbo")
public class UrlFacadeImpl implements UrlFacade {
    
    private final UrlMigrationService urlMigrationService;
    private final HttpService httpService;

    public UrlFacadeImpl(UrlMigrationService urlMigrationService, HttpService httpService) {
        this.urlMigrationService = urlMigrationService;
        this.httpService = httpService;
    }

    @Override
    public Result<List<UrlHeaderResp>> getHeaders(List<String> urls) {
        try {
            // The header tasks append to this list, and a CopyOnWriteArrayList takes concurrent
            // adds; if the tasks run in parallel, entries arrive in finishing order, which need
            // not match the order of urls.
            List<UrlHeaderResp> response = new CopyOnWriteArrayList<>();
            // One Runnable is built per url, so a list of three urls gives three tasks and three
            // response entries.
            Runnable[] runnables = urls.stream().map(url -> (Runnable)() -> {
                // Each entry starts invalid and becomes valid only after getHeader returns; the
                // length and type come from that header.
                UrlHeaderResp resp = new UrlHeaderResp().setUrl(url).setValid(false);
                try {
                    DownloadHeader downloadHeader = urlMigrationService.getHeader(url);
                    resp.setContentLength(downloadHeader.getContentLength())
                            .setContentType(downloadHeader.getContentType())
                            .setValid(true);
                } catch (Throwable ex) {
                    // Any failure, an unreachable host too, marks only this url invalid.
                    log.warn("获取下载链接的header信息失败, url: {}", url);
                    // The exception message is recorded as the reason, so the caller can tell why
                    // a url was marked invalid.
                    resp.setInvalidReason(ex.getMessage());
                } finally {
                    // The entry is added in finally, so every url gets exactly one entry.
                    response.add(resp);
                }
            }).toArray(Runnable[]::new);
            // join() waits on the future from runAsync before the list is returned.
            CompletableFutures.runAsync(runnables).join();

            return ResultUtil.success(response);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }

    /**
     * 支持同步的链接转存
     *
     * @param request
     * @return
     */
    @Override
    public Result<List<MigrationSupportSyncResp>> migrateSupportSync(MigrationSupportSyncReq request) {
        try {
            // The request is written to the log as JSON before any check, so an invalid request is
            // logged too; a null request then fails on getUrls and ends in a failed Result.
            log.info("链接转存请求:{}", GsonUtils.gson.toJson(request));
            WarnException.assertEq(CollectionUtils.isNotEmpty(request.getUrls()), "缺少转存链接");

            // Every url gets the request-level headers, while channel and creater are taken per
            // url; sync(true) is set here and not in migrate below.
            List<UrlMigrate> migrates = request.getUrls().stream().map(val -> UrlMigrate.builder().url(val.getUrl())
                    .headers(request.getHeaders())
                    .channel(val.getChannel())
                    .creater(val.getCreater())
                    .sync(true)
                    .build()).collect(Collectors.toList());
            // Only the migration ids of the created records are kept, and they are what
            // awaitSyncMigrateResult receives.
            List<Long> migrationIds = urlMigrationService.migrate(migrates).stream().map(UrlMigrationRecord::getMigrationId).collect(Collectors.toList());

            // Progress updates are ignored and the error callback only logs, so an error reported
            // through it does not by itself fail this call.
            List<UrlMigrationRecord> records = urlMigrationService.awaitSyncMigrateResult(migrationIds, ignore -> {
                // 进度回调暂不处理
            }, ex -> {
                log.error("链接转存失败", ex);
            });

            // Each returned record maps to one response, with destPath() sent as migrationUrl and
            // the status as its code.
            List<MigrationSupportSyncResp> responses = records.stream().map(record -> (MigrationSupportSyncResp) new MigrationSupportSyncResp()
                    .setMigrationUrl(record.destPath())
                    .setMd5(record.getMd5())
                    .setSize(record.getSize())
                    .setFilename(record.getFilename())
                    .setFileSubType(record.getFileSubType())
                    .setMimeType(record.getMimeType())
                    .setUrl(record.getUrl())
                    .setMigrationId(record.getMigrationId())
                    .setChannel(record.getChannel())
                    .setStatus(record.getStatus().getCode())
            ).collect(Collectors.toList());
            return ResultUtil.success(responses);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }

    /**
     * 链接转存
     *
     * @param request 转存下载的链接
     * @return
     */
    @Override
    public Result<List<MigrationResponse>> migrate(List<MigrationRequest> request) {
        try {
            log.info("链接转存请求:{}", GsonUtils.gson.toJson(request));
            WarnException.assertEq(CollectionUtils.isNotEmpty(request), "缺少转存链接");

            // No headers or sync flag are set here; the response carries url, urlMd5, subtype,
            // channel and the migration id used by remigrate, progress and close.
            List<UrlMigrate> migrates = request.stream().map(val -> UrlMigrate.builder().url(val.getUrl())
                    .channel(val.getChannel())
                    .creater(val.getCreater())
                    .build()).collect(Collectors.toList());
            List<UrlMigrationRecord> records = urlMigrationService.migrate(migrates);
            List<MigrationResponse> responses = records.stream().map(record -> new MigrationResponse()
                    .setUrl(record.getUrl())
                    .setUrlMd5(record.getUrlMd5())
                    .setFileSubType(record.getFileSubType())
                    .setMigrationId(record.getMigrationId())
                    .setChannel(record.getChannel())).collect(Collectors.toList());
            return ResultUtil.success(responses);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }

    /**
     * 重试文件迁移，将失败的文件，重新提交请求
     *
     * @param migrationIds
     * @return
     */
    @Override
    public Result<Void> remigrate(List<Long> migrationIds) {
        try {
            log.info("链接重试, migrationIds: {}", migrationIds);
            // Only null is checked here; an empty id list reaches remigrate unchanged.
            WarnException.assertEq(migrationIds != null, "缺少有效的转存Id");
            urlMigrationService.remigrate(migrationIds);
            return ResultUtil.success();
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }

    /**
     * 查询转存进度
     *
     * @param migrationIds
     * @return
     */
    @Override
    public Result<List<ProgressResponse>> progress(List<Long> migrationIds) {
        try {
            log.info("链接转存进度, migrationIds: {}", migrationIds);
            WarnException.assertEq(migrationIds != null, "缺少有效的请求参数");
            // This progress view returns only the migration id, status code, md5, rate and
            // subtype, fewer fields than the drive facade's progress.
            List<ProgressResponse> responses = urlMigrationService.progress(migrationIds).stream()
                    .map(progress -> new ProgressResponse()
                            .setMigrationId(progress.getMigrationId())
                            .setStatus(progress.getStatus().getCode())
                            .setMd5(progress.getMd5())
                            .setRate(progress.getRate())
                            .setFileSubType(progress.getFileSubType())).collect(Collectors.toList());
            return ResultUtil.success(responses);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }

    /**
     * 关闭任务
     *
     * @param migrationIds 迁移id
     * @return
     */
    @Override
    public Result<Void> close(List<Long> migrationIds) {
        try {
            log.info("关闭链接转存, migrationIds: {}", migrationIds);
            // As with remigrate, only a null list is checked before close is called.
            WarnException.assertEq(migrationIds != null, "缺少有效的请求参数");
            urlMigrationService.close(migrationIds);
            return ResultUtil.success();
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), BaseException.catchCause(ex));
        }
    }
}
