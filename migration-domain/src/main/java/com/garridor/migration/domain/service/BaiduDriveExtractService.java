/*
 * Extracts shared Baidu Drive links into the current account in the background, saves each
 * extraction's file tree as a record, serves trees from an in-memory cache, and removes old
 * extractions. An extract request parses the link, takes a Redis lock on short URL and password,
 * and returns at once with a loading or loaded state. The background tasks release the lock when
 * they end. Each account's task extracts the share remotely, rebuilds a directory tree from the
 * flat file list, and inserts or updates the record. clean deletes the remote copies before the
 * stored records.
 */
package com.garridor.migration.domain.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.garridor.migration.domain.entity.BaiduDriveExtractRecord;
import com.garridor.migration.domain.repository.IBaiduDriveExtractRecordRepo;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.domain.vo.migration.ExtractProgress;
import com.garridor.migration.domain.vo.migration.GetTreeParam;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduDriveService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.baidudrive.BaiduUrlParser;
import com.garridor.migration.infrastructure.vo.baidudrive.FileInfo;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BaiduDriveExtractService {
    private static final Logger log = LoggerFactory.getLogger(BaiduDriveExtractService.class);
    private final BaiduDriveService baiduDriveService;
    private final IBaiduDriveExtractRecordRepo baiduDriveExtractRepo;
    private final RedisService redisService;
    private final BaiduAPaasService baiduAPaasService;

    /**
     * Per-instance cache of whole root trees keyed by the GetTreeParam cache key, each entry
     * dropped one day after it was written.
     */
    private final Cache<String, BaiduFileInfo> cacheFileTree = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build();

    public BaiduDriveExtractService(BaiduDriveService baiduDriveService, IBaiduDriveExtractRecordRepo baiduDriveExtractRepo, RedisService redisService, BaiduAPaasService baiduAPaasService) {
        this.baiduDriveService = baiduDriveService;
        this.baiduDriveExtractRepo = baiduDriveExtractRepo;
        this.redisService = redisService;
        this.baiduAPaasService = baiduAPaasService;
    }

    /**
     * 提取, 拿 ShortUrl 进行提取操作, 提取是异步操作
     *
     * @return 提取进度, 含提取的 path
     */
    public ExtractProgress extract(final String url, final String pwd, final Long creater) {
        BaiduUrlParser parse = baiduDriveService.parse(url);
        WarnException.assertEq(StringUtils.isNotEmpty(parse.getShortUrl()), "无效的分享地址");
        // The key combines short URL and password, so one extraction of the same link and password
        // runs at a time; a concurrent caller gets the loading state instead.
        RedisKey<String> lockKey = RedisKey.build(parse.getShortUrl(), pwd, "extract");
        boolean lock = redisService.lock(lockKey, Duration.ofMinutes(10), 0);
        if (!lock) {
            log.warn("分享链接提取中, 返回加载中状态, url: {}, pwd: {}", url, pwd);
            return ExtractProgress.builder().path(parse.getPath()).loading(ExtractProgress.Loading.LOADING).build();
        }
        // Only the account reported by the platform service is used, so this list always has
        // exactly one element.
        List<String> accounts = Collections.singletonList(baiduAPaasService.getAccount());
        // Accounts that already have a record the repository returns for the link's path count as
        // done; the rest still need extracting.
        List<BaiduDriveExtractRecord> extracts = baiduDriveExtractRepo.getTreeNotEmpty(accounts, parse.getPath());
        Set<String> doneAccounts = extracts.stream().map(BaiduDriveExtractRecord::getAccount).collect(Collectors.toSet());
        // Sets.difference returns a live view that the async task reads later; both sets behind it
        // are local and never changed afterwards.
        Sets.SetView<String> undoneAccounts = Sets.difference(Sets.newHashSet(accounts), doneAccounts);

        // 无未完成的提取, 直接返回提取完成状态
        if (undoneAccounts.isEmpty()) {
            log.info("分享链接提取完成, 返回提取完成状态, url: {}, pwd: {}", url, pwd);
            // The lock must be released here, because no background task will run to release it.
            redisService.unlock(lockKey);
            return ExtractProgress.builder().path(parse.getPath()).loading(ExtractProgress.Loading.LOADED).build();
        }
        // 异步提取
        CompletableFutures.runAsync(() -> {
            CompletableFuture<?>[] futures = undoneAccounts.stream().map(account -> (Runnable) () -> {
                try {
                    extract(account, url, pwd, parse, creater);
                } catch (Exception e) {
                    log.warn("提取分享链接失败, url: {}, pwd: {}, account: {}", url, pwd, account, e);
                }
            }).map(CompletableFutures::runAsync).toArray(CompletableFuture[]::new);
            try {
                CompletableFuture.allOf(futures).join();
            } finally {
                redisService.unlock(lockKey);
            }
        });
        return ExtractProgress.builder().path(parse.getPath()).loading(ExtractProgress.Loading.LOADING).build();
    }

    /**
     * Extracts the share for one account, then builds its tree and inserts or updates the record
     * for the link's path, unless a recent run already set this account's status flag.
     */
    private void extract(final String account, final String url, final String pwd, final BaiduUrlParser parse, final Long creater) {
        RedisKey<String> extractStatusKey = RedisKey.build(account, parse.getShortUrl(), pwd, "extract:status");
        String status = redisService.get(extractStatusKey);
        // A missing key gives null, which parseBoolean reads as false, so only a stored "true"
        // skips the work.
        if (Boolean.parseBoolean(status)) {
            log.warn("当前账号已完成提取，跳过提取, account: {}, url: {}, pwd: {}, status: {}", account, url, pwd, status);
            return;
        }
        try {
            String path = baiduAPaasService.extract(account, parse.getShortUrl(), pwd);
            BaiduFileInfo fileTree = loadFileTree(path);
            // The lookup uses the parsed link path, while a new record stores the path returned by
            // the remote extract as selfPath.
            BaiduDriveExtractRecord record = baiduDriveExtractRepo.getBySelfPath(account, parse.getPath());
            if (Objects.isNull(record)) {
                log.info("保存提取记录, account: {}, path: {}, pwd: {}", account, path, pwd);
                BaiduDriveExtractRecord detail = new BaiduDriveExtractRecord();
                detail.setUrl(url);
                detail.setPwd(pwd);
                detail.setShortUrl(parse.getShortUrl());
                detail.setAccount(account);
                detail.setSelfPath(path);
                detail.setCreater(creater);
                detail.setModifier(creater);
                detail.fileTree(fileTree);
                baiduDriveExtractRepo.insert(detail);
            } else {
                log.info("更新提取记录, account: {}, path: {}, pwd: {}, ExtractId: {}", account, path, pwd, record.getId());
                baiduDriveExtractRepo.modifyFileTree(record.getId(), fileTree);
            }
            // The flag is set only after the record is saved, so any earlier failure leaves it
            // unset and the next request tries again.
            redisService.set(extractStatusKey, Boolean.TRUE.toString(), Duration.ofMinutes(10));
        } catch (Throwable ex) {
            // Every failure, errors included, is rethrown wrapped with account, short URL and
            // password.
            throw ErrorException.error("提取百度网盘分享文件失败, Account: [" + account + "], ShortUrl: [" + parse.getShortUrl() + "], pwd: [" + pwd + "]", ex);
        }
    }

    /**
     * Builds a tree from the flat file list under path and returns the node stored under path
     * itself, or null if no node has that key.
     */
    public BaiduFileInfo loadFileTree(final String path) {
        log.info("开始加载目录树, path: {}", path);
        // 获取文件列表
        List<FileInfo> infos = baiduAPaasService.loadFileInfos(path);
        // 生成目录树, 遍历文件列表, 依次解析文件名, 文件名的最后一个元素是文件或文件夹(文件夹本质上也是文件), 其余元素为文件夹
        Map<String, BaiduFileInfo> dirs = new HashMap<>();
        // Intermediate directories have no platform fsId, so they get synthetic ids counting up
        // from 1 within this call.
        AtomicInteger incrFsId = new AtomicInteger(0);
        for (FileInfo info : infos) {
            // 一级一级展开文件夹
            BaiduFileInfo lastDir = new BaiduFileInfo(), file;
            String prefixPath = "";
            for (String fileName : info.getPathList()) {
                // Keys chain from the parent's path: for a path list a, b the second key is the
                // first key plus "/b", and each directory is created once and reused by later
                // entries.
                prefixPath = lastDir.getPath() + "/" + fileName;
                if (!dirs.containsKey(prefixPath)) {
                    file = new BaiduFileInfo().setFsId(incrFsId.incrementAndGet()).setPath(prefixPath).setServerFilename(fileName).setIsdir(1);
                    dirs.put(prefixPath, file);
                    lastDir.addFile(file);
                }
                lastDir = dirs.get(prefixPath);
            }
            // 基于已有目录的最后一个目录，添加文件
            BaiduFileInfo lastFile = new BaiduFileInfo().setFsId(info.getFsid()).setPath(lastDir.getPath() + "/" + info.getServerFilename()).setServerFilename(info.getServerFilename()).setSize(info.getSize()).setIsdir(info.getIsdir()).setCategory(info.getCategory());
            if (info.isdir()) {
                // A directory entry is added only if the map lacks info.getPath(); a node already
                // synthesized under that key keeps its counter id.
                if (!dirs.containsKey(info.getPath())) {
                    dirs.put(info.getPath(), lastFile);
                    lastDir.addFile(lastFile);
                }
            } else {
                // Files are not deduplicated, so a file listed twice appears twice.
                lastDir.addFile(lastFile);
            }
        }
        log.info("目录树加载完成, path: {}", path);
        return dirs.get(path);
    }

    /**
     * Returns the subtree at the param's path from a root tree cached under the param's cache key.
     */
    public BaiduFileInfo getCacheTree(final GetTreeParam param) {
        try {
            return cacheFileTree.get(param.getCacheKey(), () -> {
                log.info("加载文件树, param: {}", param);
                // If getTree returns null, Guava rejects the null value and throws, the catch
                // returns null, and nothing is cached, so the next call queries again.
                return getTree(param);
            }).getByPath(param.getPath());
        } catch (Throwable e) {
            log.warn("加载文件树失败, param: {}", param, e);
            return null;
        }
    }

    /**
     * Loads the stored root tree for the account at "/" plus rootDir; path is only checked here
     * and is used afterwards by getByPath.
     */
    private BaiduFileInfo getTree(final GetTreeParam param) {
        if (Objects.isNull(param) || StringUtils.isEmpty(param.getPath()) || StringUtils.isEmpty(param.getAccount())) {
            return null;
        }
        if (StringUtils.isEmpty(param.getRootDir())) {
            log.warn("根目录为空, path: {}", param.getPath());
            return null;
        }

        return baiduDriveExtractRepo.getFileTree(param.getAccount(), "/" + param.getRootDir());
    }

    /**
     * 清理提取的文件
     */
    public void clean(final Date dateBefore) {
        WarnException.assertEq(Objects.nonNull(dateBefore), "指定日期不能为空");
        try {
            List<BaiduDriveExtractRecord> records = baiduDriveExtractRepo.getDateBefore(Collections.singletonList(baiduAPaasService.getAccount()), dateBefore);
            if (records.isEmpty()) {
                log.info("没有需要清理的文件");
                return;
            }
            // Several records can share a selfPath, so paths are deduplicated and each one is
            // deleted remotely once.
            List<String> toBeDeletedPaths = records.stream().map(BaiduDriveExtractRecord::getSelfPath).distinct().collect(Collectors.toList());
            for (String path : toBeDeletedPaths) {
                log.info("清理文件, path: {}", path);
                baiduAPaasService.delete(Collections.singletonList(path));
            }
            // Records are removed only after every remote delete succeeded; a failing delete
            // throws before this line, so no record is removed in that call.
            baiduDriveExtractRepo.delete(records);
        } catch (Throwable ex) {
            throw ErrorException.error("清理百度网盘文件失败, ErrMsg: [" + ex.getMessage() + "]", ex);
        }
    }
}
