/*
 * Exposes drive operations as a Dubbo service: user authorization, share-link parsing and
 * extraction, paged and tree views of a cached directory tree, and submitting, retrying, tracking
 * and closing migrations, plus enterprise account binding. Each method logs its input, delegates
 * to one of the injected services and maps the result field by field into a facade response.
 * BaiduDriveFacadeFactory shapes the list and tree results. Every method catches Throwable and
 * returns a failed Result with the FAIL code and the message from ErrorException.catchCause. list
 * and tree both look up the cached tree for the account reported by baiduAPaasService rather than
 * one sent by the caller.
 */
package com.garridor.migration.application.service.facade;

import com.garridor.common.util.result.CommonResultStatusEnum;
import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.migration.application.factory.BaiduDriveFacadeFactory;
import com.garridor.migration.domain.service.BaiduDriveExtractService;
import com.garridor.migration.domain.service.BaiduDriveMigrationService;
import com.garridor.migration.domain.vo.migration.BaiduDriveMigrate;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.domain.vo.migration.ExtractProgress;
import com.garridor.migration.domain.vo.migration.GetTreeParam;
import com.garridor.migration.facade.BaiduDriveFacade;
import com.garridor.migration.facade.vo.baidudrive.ExtractResp;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;
import com.garridor.migration.facade.vo.baidudrive.MigrationRequest;
import com.garridor.migration.facade.vo.baidudrive.MigrationResponse;
import com.garridor.migration.facade.vo.baidudrive.UrlParseResp;
import com.garridor.migration.facade.vo.migration.ProgressResponse;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduDriveService;
import com.garridor.migration.infrastructure.vo.baidudrive.BaiduUrlParser;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;

/**
 * Callers get 10000 ms per call, and with retries set to 0 Dubbo does not resend a call that timed
 * out or failed, so a slow migrate or extract is not submitted a second time by the framework.
 */
@Slf4j
@DubboService(timeout = 10000, retries = 0, protocol = "dubbo")
public class BaiduDriveFacadeImpl implements BaiduDriveFacade {

    private final BaiduDriveService baiduDriveService;

    private final BaiduDriveExtractService baiduDriveExtractService;

    private final BaiduDriveMigrationService migrationService;

    @Resource
    private BaiduAPaasService baiduAPaasService;

    public BaiduDriveFacadeImpl(BaiduDriveService baiduDriveService,
                                BaiduDriveExtractService baiduDriveExtractService,
                                BaiduDriveMigrationService migrationService) {
        this.baiduDriveService = baiduDriveService;
        this.baiduDriveExtractService = baiduDriveExtractService;
        this.migrationService = migrationService;
    }

    /**
     * 百度网盘的个人用户授权，获取用户的access_token
     *
     * @return
     */
    @Override
    public Result<Void> auth(String redirectUri, String authCode, String account) {
        try {
            // The authCode is kept out of this log line.
            log.info("百度网盘用户授权, redirectUri: {}, account: {}", redirectUri, account);
            baiduDriveService.initAccessToken(redirectUri, authCode, account);
            return ResultUtil.success();
        } catch (Throwable ex) {
            // Throwable is caught, so Errors as well as exceptions come back as a failed Result
            // instead of reaching the remote caller; every method below follows the same pattern.
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 解析百度网盘的链接
     *
     * @param url
     * @return
     */
    @Override
    public Result<UrlParseResp> parseUrl(String url) {
        try {
            log.info("百度网盘解析链接, url: {}", url);
            // Of the parsed link, only the short url and the password are passed back.
            BaiduUrlParser parse = baiduDriveService.parse(url);
            UrlParseResp response = new UrlParseResp().setShortUrl(parse.getShortUrl())
                    .setPwd(parse.getPwd());
            return ResultUtil.success(response);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 提取百度网盘链接上面所有的文件
     *
     * @param url
     * @param pwd
     * @param creater
     * @return
     */
    @Override
    public Result<ExtractResp> extract(String url, String pwd, Long creater) {
        try {
            log.info("百度网盘提取链接, url: {}, creater: {}", url, creater);
            ExtractProgress progress = baiduDriveExtractService.extract(url, pwd, creater);
            // The loading state goes out as its code, not as the enum, alongside the path the
            // extraction reported.
            ExtractResp response = new ExtractResp().setPath(progress.getPath()).setLoading(progress.getLoading().getCode());
            return ResultUtil.success(response);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 百度网盘查询目录
     *
     * @param request 参数
     * @return 返回带着分页的目录信息
     */
    @Override
    public Result<ListResp> list(ListRequest request) {
        try {
            log.info("百度网盘查询目录, request: {}", request);
            // The null check comes before the path check because the next line dereferences
            // request.
            WarnException.assertEq(request != null, "缺少有效的请求参数");
            WarnException.assertEq(StringUtils.isNotBlank(request.getPath()), "缺少有效的目录地址");

            // The account comes from baiduAPaasService, not from the request, and is paired with
            // the requested path to pick the cached tree.
            GetTreeParam param = GetTreeParam.builder().path(request.getPath()).account(baiduAPaasService.getAccount()).build();
            BaiduFileInfo root = baiduDriveExtractService.getCacheTree(param);
            // The ListRequest overload gives the one-level page with type filtering; tree below
            // uses the fsIds overload for the full pruned tree.
            return ResultUtil.success(BaiduDriveFacadeFactory.assembleList(root, request));
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 百度获取指定目录的树形结构，用于后续的迁移
     * @param rootPath 指定根目录
     * @param fsIds 指定的需要拉取资源Id，为空获取全量
     * @return 返回树形结构
     */
    @Override
    public Result<List<FileInfoResp>> tree(String rootPath, List<Long> fsIds) {
        try {
            // A blank rootPath or a lookup failure comes back as a failed Result.
            WarnException.assertEq(StringUtils.isNotBlank(rootPath), "缺少有效的目录地址");
            // With null or empty fsIds every file in the tree is kept; otherwise only files whose
            // fsId is listed, plus the directories that still contain them.
            GetTreeParam param = GetTreeParam.builder().path(rootPath).account(baiduAPaasService.getAccount()).build();
            BaiduFileInfo root = baiduDriveExtractService.getCacheTree(param);
            return ResultUtil.success(BaiduDriveFacadeFactory.assembleList(root, fsIds));
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 提交百度网盘文件转存
     *
     * @param request
     * @return
     */
    @Override
    public Result<List<MigrationResponse>> migrate(List<MigrationRequest> request) {
        try {
            log.info("百度网盘迁移文件, request: {}", request);
            WarnException.assertEq(request != null, "缺少有效的请求参数");
            // Each request becomes a BaiduDriveMigrate of fsId and creater; distinct() keeps the
            // first of any repeats as BaiduDriveMigrate.equals judges them, so two identical
            // requests are submitted once.
            List<BaiduDriveMigrate> migrations = request.stream().map(req -> BaiduDriveMigrate.builder().fsId(req.getFsId())
                    .creater(req.getCreater()).build()).distinct().collect(Collectors.toList());
            // Each record the service returns becomes one response, with dirPath sent as path and
            // created sent as timestamp.
            List<MigrationResponse> responses = migrationService.migrate(migrations).stream().map(record ->
                    new MigrationResponse()
                            .setFsId(record.getFsId())
                            .setMigrationId(record.getMigrationId())
                            .setFilename(record.getFilename())
                            .setPath(record.getDirPath())
                            .setFileSubType(record.getFileSubType())
                            .setFileSize(record.getSize())
                            .setFileType(record.getFiletype())
                            .setTimestamp(record.getCreated())).collect(Collectors.toList());
            return ResultUtil.success(responses);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 百度网盘文件重试
     *
     * @return
     */
    @Override
    public Result<Void> remigrate(List<Long> migrationIds) {
        try  {
            log.info("百度网盘重试, migrationIds: {}", migrationIds);
            // Only null is checked here; an empty id list is passed to remigrate as it is.
            WarnException.assertEq(migrationIds != null, "缺少有效的转存Id");
            migrationService.remigrate(migrationIds);
            return ResultUtil.success();
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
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
            log.info("百度网盘查询迁移进度, migrationIds: {}", migrationIds);
            WarnException.assertEq(migrationIds != null, "缺少有效的请求参数");
            // Status goes out as its code; besides md5 and rate this view also returns the CDN,
            // destination and original paths, size, mime type and filename.
            List<ProgressResponse> responses = migrationService.progress(migrationIds).stream()
                    .map(progress -> new ProgressResponse()
                            .setMigrationId(progress.getMigrationId())
                            .setStatus(progress.getStatus().getCode())
                            .setMd5(progress.getMd5())
                            .setRate(progress.getRate())
                            .setFileSubType(progress.getFileSubType())
                            .setCdnDestPath(progress.getCdnDestPath())
                            .setDestPath(progress.getDestPath())
                            .setOrigPath(progress.getOrigPath())
                            .setSize(progress.getSize())
                            .setMimeType(progress.getMimeType())
                            .setFilename(progress.getFilename())).collect(Collectors.toList());
            return ResultUtil.success(responses);
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 关闭迁移任务
     *
     * @param migrationIds 迁移id
     * @return
     */
    @Override
    public Result<Void> close(List<Long> migrationIds) {
        try {
            log.info("百度网盘关闭迁移任务, migrationIds: {}", migrationIds);
            WarnException.assertEq(migrationIds != null, "缺少有效的请求参数");
            migrationService.close(migrationIds);
            return ResultUtil.success();
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }

    /**
     * 企业帐号绑定
     *
     * @param account
     * @param size
     * @return
     */
    @Override
    public Result<Void> bind(String account, Long size){
        try {
            log.info("百度网盘企业帐号绑定, account: {}, size: {}", account, size);
            // account and size are not checked here and go to baiduAPaasService.bind as given.
            baiduAPaasService.bind(account, size);
            return ResultUtil.success();
        } catch (Throwable ex) {
            return ResultUtil.failed(CommonResultStatusEnum.FAIL.getCode(), ErrorException.catchCause(ex));
        }
    }


}
