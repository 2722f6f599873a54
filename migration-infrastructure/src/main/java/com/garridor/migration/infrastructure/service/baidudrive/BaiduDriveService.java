/*
 * Copies files from a cloud drive into OSS and runs the share-link workflow around it. A share URL
 * is parsed, its files are transferred into a drive folder named after the short URL, and files
 * are listed and looked up by fsId. downloadToOSS then streams each file's download link into OSS.
 * Every drive call appends a per-account access token that getAccessToken reads from Redis;
 * initAccessToken stores the token from an authorization code, and refreshAccessToken renews it
 * when ten days or fewer remain. An in-memory AccountPool maps account names to allowed public IPs
 * and a main flag. One Gson instance maps the snake_case JSON replies onto the nested response
 * classes.
 */
package com.garridor.migration.infrastructure.service.baidudrive;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.IpUtils;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.common.reactor.ReactorHttpUtils;
import com.garridor.migration.infrastructure.service.aliyun.AliyunOSSService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.CloseException;
import com.garridor.migration.infrastructure.vo.aliyun.MultipartTempFile;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.baidudrive.BaiduUrlParser;
import com.garridor.migration.infrastructure.vo.baidudrive.FileMetaInfo;
import com.garridor.migration.infrastructure.vo.baidudrive.Files;
import com.garridor.migration.infrastructure.vo.redis.RedisKey;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PreDestroy;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.ByteBufFlux;
import reactor.netty.http.client.HttpClient;

/**
 * A Spring singleton, so the account pool, Gson instance and HTTP clients are shared by every
 * caller; the part-upload thread pool is static and so shared even across instances.
 */
@Component
public class BaiduDriveService {
    private static final Logger log = LoggerFactory.getLogger(BaiduDriveService.class);
    /**
     * Ten fixed threads with a SynchronousQueue that stores no tasks: a submit either finds an
     * idle thread or, through CallerRunsPolicy, runs on the submitting thread. One multipart
     * upload submits exactly PartNum tasks, so it alone can fill the pool, and concurrent uploads
     * spill onto their callers' threads.
     */
    private static final ThreadPoolExecutor executors = new ThreadPoolExecutor(10, 10, 0, TimeUnit.SECONDS, new SynchronousQueue<>(),new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * OSS文件名前缀
     */
    private static final String DirPrefix = "/origin";
    /**
     * 单文件分片数
     */
    private static final int PartNum = 10;
    /**
     * 使用分片上传的最小文件大小
     */
    private static final int MinPartSize = 10 * 1024 * 1024;
    /**
     * LOWER_CASE_WITH_UNDERSCORES maps JSON keys such as expires_in, refresh_token or request_id
     * onto the camelCase fields below. The same instance also serialises FileMetaInfo into the
     * detail cache, so names are mapped the same way both ways.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Client serves the JSON REST calls and is built here from ReactorHttpUtils with a null
     * argument; DownloadClient is the shared instance that download uses for file bodies.
     */
    private final HttpClient Client;
    private final HttpClient DownloadClient;

    private final AliyunOSSService oss;
    private final RedisService redisService;
    /**
     * One Redis key per account holds its AccessToken. refreshAccessToken also passes this key to
     * redisService.lock, so the token key and the refresh lock share a name.
     */
    private final Function<String, RedisKey<String>> RedisKeyAccessToken = account -> RedisKey.build(account, "AccessToken", "BaiduDrive");
    /**
     * Lock key per account and short URL, taken by extract so the same link is not transferred
     * twice at once for one account.
     */
    private final BiFunction<String, String, RedisKey<String>> RedisKeyShareTransfer = (account, shortUrl) -> RedisKey.build(account, shortUrl, "ShareTransfer", "BaiduDrive");
    /**
     * Cache key per account and fsId for detailWithCache; entries are written with a one-hour
     * lifetime.
     */
    private final BiFunction<String, Long, RedisKey<Long>> RedisKeyDetailCache = (account, fsId) -> RedisKey.build(fsId, account, "DetailCache", "BaiduDrive");
    private final String AppKey = "YOUR_BAIDU_APP_KEY";
    private final String SecretKey = "YOUR_BAIDU_SECRET_KEY";

    /**
     * Empty after construction; getAccountWithIp, getMainAccount, getAccounts and initAccessToken
     * only see accounts once setAccountPool has filled it.
     */
    private final AccountPool accountPool;

    /**
     * Base URL for every share, file and multimedia REST call; the property overrides the default
     * shown.
     */
    @Value("${baidu.panUrl:http://pan.baidu.com}")
    private String PanUrl;
    /**
     * Base URL for the OAuth token endpoints used by initAccessToken and refreshAccessToken.
     */
    @Value("${baidu.openapiUrl:https://openapi.baidu.com}")
    private String OpenapiUrl;

    public BaiduDriveService(AliyunOSSService oss, RedisService redisService) {
        this.accountPool = new AccountPool();
        this.oss = oss;
        this.redisService = redisService;
        this.Client = ReactorHttpUtils.build(null);
        this.DownloadClient = ReactorHttpUtils.DownloadClient;
    }

    @PreDestroy
    public void shutdown() {
        log.info("关闭百度网盘服务");
        // shutdownNow interrupts threads running part transfers; their retry loops test
        // Thread.interrupted and stop retrying instead of starting another attempt.
        executors.shutdownNow();
    }

    public void setAccountPool(List<AccountInfo> accounts) {
        // The pool is cleared before the new list is added, so it is fully replaced, not merged.
        // Any failure, including a null list or a null entry, is logged and swallowed; the pool
        // then keeps only the accounts added before the failure. Two entries with the same account
        // name leave the later one in place.
        try {
            this.accountPool.clear();
            for (AccountInfo account : accounts) {
                this.accountPool.setAccount(account);
                log.info("初始化账号, account: [{}], ips: [{}]", account.getAccount(), account.getIpsFormat());
            }
            log.info("初始化账号池完成, size: [{}]", accounts.size());
        } catch (Throwable ex) {
            log.warn("初始化账号池失败, ErrMsg: [{}]", ex.getMessage(), ex);
        }
    }

    /**
     * 解析分享连接
     *
     * @param url 分享连接
     */
    public BaiduUrlParser parse(String url) {
        // Only a null or empty url is rejected; a url matching none of the patterns yields an
        // empty shortUrl and an empty pwd.
        WarnException.assertEq(StringUtils.isNotEmpty(url), "无效的分享地址");
        String shortUrl = "";
        String pwd = "";
        // The share code is the run of word characters and hyphens after "/s/". For
        // ".../s/1AbC-d?pwd=x9k2" the group is "1AbC-d"; it stops at "?". After the substring
        // below, shortUrl becomes "AbC-d".
        Pattern compile = Pattern.compile("/s/([\\w\\d-]*)");
        Matcher matcher = compile.matcher(url);
        if (matcher.find()) {
            shortUrl = matcher.group(1);
        }
        // A pwd query parameter wins. The "提取码:" form below is tried only when no pwd parameter
        // was found, and it needs exactly one whitespace character after the colon.
        compile = Pattern.compile("[\\?&]pwd=([\\d\\w]*)");
        matcher = compile.matcher(url);
        if (matcher.find()) {
            pwd = matcher.group(1);
        }
        compile = Pattern.compile("提取码:\\s([\\d\\w]*)");
        matcher = compile.matcher(url);
        if (StringUtils.isEmpty(pwd) && matcher.find()) {
            pwd = matcher.group(1);
        }
        // The first character after "/s/" is dropped; with no "/s/" match shortUrl stays empty.
        shortUrl = StringUtils.substring(shortUrl, 1);
        // Both values default to "" rather than null, so callers such as extract detect missing
        // parts with isNotEmpty.
        return BaiduUrlParser.builder()
                .shortUrl(shortUrl)
                .pwd(pwd)
                .build();
    }

    /**
     * 获取文件信息并将其上传至OSS
     * - 文件大小 > 10M 采用分片上传
     *
     * @param account              账号名称
     * @param fsId                 文件key
     * @param incrSizeConsumer     文件上传增量Size打点
     * @param errorHandlerConsumer 异常处理器
     */
    public OSSUploadInfo downloadToOSS(String account,
                                       long fsId,
                                       Consumer<AtomicInteger> incrSizeConsumer,
                                       BiConsumer<Long, Throwable> errorHandlerConsumer) {
        log.info("百度文件下载至OSS, account: [{}], fsId: [{}]", account, fsId);
        // detail already retries a missing result once after a one-second pause; a null here after
        // that becomes a WarnException. Directories are rejected next because only file download
        // links can be streamed.
        FileMetaInfo detail = detail(account, fsId);
        WarnException.assertEq(Objects.nonNull(detail), "文件不存在, FsId: [" + fsId + "]");
        WarnException.assertEq(!detail.isdir(), "当前文件是一个目录文件");

        // 下载文件至OSS
        String fileName = Hashing.md5()
                .hashLong(fsId)
                .toString()
                .concat(".")
                .concat(detail.getSubType());
        String objectName = getObjectName(fileName);
        OSSUploadInfo result;
        // The test is <=, so a file of exactly 10485760 bytes still takes the single-stream path;
        // only larger files are split into parts.
        if (detail.getSize() <= MinPartSize) {
            // Three attempts in all: the first two failures decrement to 2 and 1 and loop again,
            // and the third reaches 0 and rethrows.
            AtomicInteger retry = new AtomicInteger(3);
            do {
                try {
                    // multipart is false, so no Range header is sent and the whole body is
                    // streamed; start 0 and end size only set when the final progress report
                    // fires.
                    Flux<ByteBuf> download = download(account, detail.getDlink(), false, 0L, detail.getSize(), incrSizeConsumer);
                    // block ties the whole download-and-upload to this thread, and a new download
                    // Flux is built on each attempt, so a retry restarts the file from byte 0.
                    result = oss.upload(objectName, detail.getSize(), download, errorHandlerConsumer).block();
                    break;
                } catch (CloseException ex) {
                    // CloseException marks an interrupted download and is rethrown at once, never
                    // retried.
                    throw ex;
                } catch (Throwable ex) {
                    // Thread.interrupted also clears the interrupt flag, so an interrupt seen here
                    // ends retrying but is not seen again by the caller.
                    if (retry.decrementAndGet() <= 0 || Thread.interrupted()) {
                        log.error("文件下载失败, account: [{}], fsId: [{}], ErrMsg: [{}]", account, fsId, ex.getMessage(), ex);
                        throw ex;
                    }
                    log.warn("文件下载失败, 重试, account: [{}], fsId: [{}], ErrMsg: [{}]", account, fsId, ex.getMessage());
                }
            } while (true);
        } else {
            result = multipartUploadToOSS(account, fsId, detail, objectName, incrSizeConsumer, errorHandlerConsumer);
        }
        log.info("百度文件下载至OSS完成, account: [{}], fsId: [{}], objectName: [{}], Md5: [{}]", account, fsId, objectName, Optional.ofNullable(result).map(OSSUploadInfo::getMd5).orElse(""));
        return result;
    }

    /**
     * 分片下载
     *
     * @param account              账号名称
     * @param fsId                 文件fsId
     * @param detail               文件详情
     * @param objectName           对象名称
     * @param incrSizeConsumer     进度监听
     * @param errorHandlerConsumer 异常监听
     */
    private OSSUploadInfo multipartUploadToOSS(String account, long fsId, FileMetaInfo detail, String objectName, Consumer<AtomicInteger> incrSizeConsumer, BiConsumer<Long, Throwable> errorHandlerConsumer) {
        // 若文件大于10M，则开启分片上传
        log.info("准备文件分片转存, account: [{}], FsId: [{}], objectName: [{}]", account, fsId, objectName);
        // Integer division floors the part size, and the last part takes the remainder. For a size
        // of 105 the part size is 10: parts 1 to 9 cover [0,10) through [80,90) and part 10 covers
        // [90,105), 15 bytes. Because this path needs more than 10 MiB, every part exceeds 1 MiB.
        long partSize = detail.getSize() / PartNum;
        // One uploadId is taken before any part starts; every part upload and the final completion
        // must use this same id.
        String uploadId = oss.multipartUploadId(objectName);
        log.info("以获取分片上传UploadId, account: [{}], FsId: [{}], objectName: [{}], UploadId: [{}]", account, fsId, objectName, uploadId);

        // Parts finish on different pool threads, so a concurrent list collects their part
        // records.
        List<MultipartTempFile> tempFiles = new CopyOnWriteArrayList<>();
        // 开始分片转存
        CompletableFuture<?>[] futures = IntStream.range(0, PartNum)
                .mapToObj(i -> (Runnable) () -> {
                    // OSS part numbers start at 1, so part i of the stream becomes number i + 1,
                    // from 1 to 10.
                    int partNumber = i + 1;
                    // i is an int but partSize is a long, so the product is computed in long and
                    // cannot overflow for large files.
                    long start = i * partSize;
                    // end is exclusive. download turns it into the inclusive HTTP range end, so
                    // part 10 of a 105-byte file requests bytes=90-104.
                    long end = partNumber == PartNum ? detail.getSize() : start + partSize;
                    long partTotal = end - start;
                    log.info("开始文件分片转存, account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}]", account, uploadId, objectName, fsId, partNumber, start, end, partTotal);
                    // Counts only this part's bytes in the current attempt. It is reset at each
                    // retry and passed to errorHandlerConsumer when the part upload fails.
                    AtomicLong uploadedSize = new AtomicLong();
                    AtomicInteger retry = new AtomicInteger(3);
                    do {
                        try {
                            uploadedSize.set(0);
                            // The wrapper feeds the caller's overall progress and this part's own
                            // counter from the same report; bytes from a failed attempt are
                            // reported again on retry.
                            Flux<ByteBuf> download = download(account, detail.getDlink(), true, start, end, size -> {
                                incrSizeConsumer.accept(size);
                                uploadedSize.addAndGet(size.get());
                            });
                            // The record emitted by multipartUpload is logged and then added to
                            // tempFiles only on success; doOnError passes the caller's error
                            // handler the bytes streamed before the failure.
                            oss.multipartUpload(objectName, partTotal, uploadId, partNumber, download)
                                    .doOnNext(etag -> log.info("完成文件分片转存, account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}], ETag: [{}]", account, uploadId, objectName, fsId, partNumber, start, end, partTotal, etag))
                                    .doOnError(throwable -> errorHandlerConsumer.accept(uploadedSize.get(), throwable))
                                    .doOnNext(tempFiles::add)
                                    .block();
                            // Leaving the loop only after block returns means a part counts as
                            // done only once OSS has accepted it.
                            break;
                        } catch (CloseException ex) {
                            throw ex;
                        } catch (Throwable ex) {
                            // The log shows the remaining count before the decrement below, so the
                            // three attempts print 3, 2 and 1.
                            log.warn("文件分片转存失败, 剩余重试 [{}], account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}], ErrMsg: [{}]", retry.get(), account, uploadId, objectName, fsId, partNumber, start, end, partTotal, ex.getMessage());
                            if (retry.decrementAndGet() <= 0 || Thread.interrupted()) {
                                throw ex;
                            }
                        }
                    } while (true);
                })
                .map(runnable -> CompletableFuture.runAsync(runnable, executors))
                .toArray(CompletableFuture[]::new);
        try {
            // join wraps a task's exception in a CompletionException, which is why the cause is
            // examined. A CloseException from any part is rethrown unwrapped; any other failure
            // becomes an ErrorException carrying the uploadId.
            CompletableFuture.allOf(futures).join();
        } catch (Throwable ex) {
            if (ex.getCause() instanceof CloseException) {
                log.warn("百度网盘文件上传终止, account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], ErrMsg: [{}]", account, uploadId, objectName, fsId, ex.getMessage(), ex);
                throw (CloseException) ex.getCause();
            }
            log.error("百度网盘文件上传失败, account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], ErrMsg: [{}]", account, uploadId, objectName, fsId, ex.getMessage(), ex);
            throw ErrorException.error("百度网盘文件上传失败, ObjectName: [" + objectName + ":" + uploadId + "]", ex.getCause());
        }
        // Part records are keyed by part number, and a repeated number keeps the first record, so
        // completion gets at most one record per part.
        Map<Integer, MultipartTempFile> files = tempFiles.stream()
                .collect(Collectors.toMap(MultipartTempFile::getPartNumber, Function.identity(), (l, r) -> l));
        // Completion runs only after all ten parts succeeded, and its result carries the Md5 that
        // downloadToOSS logs.
        OSSUploadInfo ossUploadInfo = oss.multipartComplete(objectName, uploadId, files.values());
        log.info("完成文件分片转存, account: [{}], uploadId: [{}], objectName: [{}], FsId: [{}], Md5: [{}]", account, uploadId, objectName, fsId, ossUploadInfo.getMd5());
        return ossUploadInfo;
    }

    /**
     * Returns a lazy Flux of body chunks; nothing is requested until the OSS upload subscribes. It
     * sends a GET to the file's download link, adds a Range header when multipart is true and
     * follows redirects. It accepts only 200 or 206, and as bytes arrive it reports progress in
     * batches through incrSizeConsumer.
     */
    private Flux<ByteBuf> download(String account, String link, boolean multipart, long start, long end, Consumer<AtomicInteger> incrSizeConsumer) {
        log.info("准备文件下载, account: [{}], link: [{}], multipart: [{}], start: [{}], end: [{}]", account, link, multipart, start, end);
        // size is used only to force a final progress report once the expected byte count has been
        // reached.
        long size = end - start;
        AtomicLong total = new AtomicLong();
        // Bytes not yet reported. The consumer gets this same AtomicInteger and it is set to 0
        // right after, so a consumer must read its value during the call, not keep it.
        AtomicInteger logLine = new AtomicInteger();
        return DownloadClient.headersWhen(header -> {
            if (multipart) {
                // end is exclusive here, while an HTTP range ends on its last byte.
                header.add("Range", "bytes=" + start + "-" + (end - 1));
            }
            header.add("User-Agent", "netdisk-apaas");
            return Mono.just(header);
        }).followRedirect(true).get()
                .uri(link + "&access_token=" + getAccessToken(account).getAccessToken())
                .response((response, byteBufFlux) -> {
                    // This check runs once the status line arrives, before any body is consumed,
                    // so an error reply fails the Flux without its body being streamed.
                    WarnException.assertEq(response.status() == HttpResponseStatus.OK || response.status() == HttpResponseStatus.PARTIAL_CONTENT
                            , "百度文件下载失败,Range-Bytes: [" + start + "-" + end + "], Total :[" + total + "] RespStatus: [" + response.status() + "]");
                    log.info("开始文件下载, account: [{}], link: [{}], multipart: [{}], start: [{}], end: [{}], RespStatus: [{}]", account, link, multipart, start, end, response.status());
                    // retain keeps each buffer alive after reactor-netty's own release so the OSS
                    // upload can still read it downstream.
                    return byteBufFlux.retain()
                            .doOnNext(byteBuf -> {
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK || response.status() == HttpResponseStatus.PARTIAL_CONTENT
                                        , "百度文件下载失败,Range-Bytes: [" + start + "-" + end + "], Total :[" + total + "] RespStatus: [" + response.status() + "],RespBody: [" + new String(ByteBufUtil.getBytes(byteBuf)) + "]");
                                // The check runs on the thread delivering the chunk and clears its
                                // interrupt flag. The CloseException it throws is the type that
                                // downloadToOSS and the part loop rethrow without retrying.
                                if (Thread.interrupted()) {
                                    throw new CloseException("文件下载中断，Link: [" + link + "]");
                                }
                                // writerIndex is taken as the chunk's byte count and is added to
                                // both the unreported batch and the running total.
                                int lineSize = logLine.addAndGet(byteBuf.writerIndex());
                                long totalSize = total.addAndGet(byteBuf.writerIndex());
                                // A report fires once more than 2 MiB is unreported, or when the
                                // total reaches the expected size. With 1 MiB chunks the third
                                // chunk brings 3145728 bytes, so that many are reported and the
                                // batch resets; the last short batch is flushed by the second
                                // condition.
                                if (lineSize > 2 * 1024 * 1024 || totalSize >= size) {
                                    incrSizeConsumer.accept(logLine);
                                    logLine.set(0);
                                }
                            });
                });
    }

    public FileMetaInfo detail(String account, long fsId) {
        // At most two lookups: after the first empty result the loop parks one second and
        // decrements to 1; after a second empty result it parks again, decrements to 0 and falls
        // through to return null. An interrupt also ends the loop, and _detail retries errors on
        // its own.
        AtomicInteger retry = new AtomicInteger(2);
        do {
            FileMetaInfo fileMetaInfo = _detail(account, Collections.singletonList(fsId)).stream()
                    .findFirst()
                    .orElse(null);
            log.info("获取文件详情, account: [{}], fsId: [{}], fileMetaInfo: [{}]", account, fsId, Optional.ofNullable(fileMetaInfo).map(FileMetaInfo::getFsid).orElse(null));
            if (fileMetaInfo != null) {
                return fileMetaInfo;
            }
            log.info("未查询到文件详情, 等待重试, account: [{}], fsId: [{}], retry: [{}]", account, fsId, retry.get());
            LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());
        } while (retry.decrementAndGet() > 0 && !Thread.interrupted());
        log.info("获取文件详情失败, account: [{}], fsId: [{}]", account, fsId);
        return null;
    }

    public List<FileMetaInfo> detailWithCache(String account, List<Long> fsIds) {
        if (CollectionUtils.isEmpty(fsIds)) {
            return Collections.emptyList();
        }
        // One cache key per requested fsId, read in a single call.
        List<RedisKey<Long>> detailKeys = fsIds.stream().map(fsId -> RedisKeyDetailCache.apply(account, fsId)).collect(Collectors.toList());
        // Cached entries are indexed by the fsid inside each value, and a repeated fsid keeps the
        // first.
        Map<Long, FileMetaInfo> caches = redisService.get(detailKeys, FileMetaInfo.class).stream()
                .collect(Collectors.toMap(FileMetaInfo::getFsid, Function.identity(), (l, r) -> l));

        // Only ids missing from the cache are queried, and the set difference also drops repeats.
        // When everything is cached the list is empty and detail returns at once.
        List<Long> notCacheFsIds = new ArrayList<>(Sets.difference(Sets.newHashSet(fsIds), caches.keySet()));
        Map<Long, FileMetaInfo> details = detail(account, notCacheFsIds).stream()
                .peek(info -> {
                    String value = gson.toJson(info);
                    // Each fetched entry is written back as a JSON string with a one-hour lifetime
                    // before it is collected.
                    redisService.set(RedisKeyDetailCache.apply(account, info.getFsid()), value, Duration.ofHours(1));
                })
                .collect(Collectors.toMap(FileMetaInfo::getFsid, Function.identity(), (l, r) -> l));
        details.putAll(caches);
        // Output follows the requested order, repeats included, and ids that neither the cache nor
        // the API returned are dropped. Example: fsIds [5, 3, 5] with 3 cached and 5 fetched gives
        // [info5, info3, info5].
        return fsIds.stream().map(details::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<FileMetaInfo> detail(String account, List<Long> fsIds) {
        // Input ids are split into batches of 100 that run in parallel, and the results are
        // concatenated in completion order, not input order.
        log.info("查询文件详情, account: [{}], FsIds: [{}]", account, fsIds);
        if (CollectionUtils.isEmpty(fsIds)) {
            return Collections.emptyList();
        }
        // Batches add their results from different threads, so a concurrent list collects them.
        List<FileMetaInfo> result = new CopyOnWriteArrayList<>();
        CompletableFuture[] futures = Lists.partition(fsIds, 100).stream()
                .distinct()
                .map(partFsIds -> (Runnable) () -> result.addAll(_detail(account, partFsIds)))
                .map(CompletableFutures::runAsync)
                .toArray(CompletableFuture[]::new);
        // join waits for every batch and rethrows a batch failure wrapped in a
        // CompletionException.
        CompletableFuture.allOf(futures).join();
        return result;
    }

    private List<FileMetaInfo> _detail(String account, List<Long> partFsIds) {
        try {
            // Ids are sent as a bracketed comma list, e.g. [11,22]. dlink=1 puts in each result
            // the download link that downloadToOSS streams from.
            String partFsIdStr = partFsIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            log.info("查询文件详情, account: [{}], FsIds: [{}]", account, partFsIdStr);
            String uri = "/rest/2.0/xpan/multimedia?method=filemetas&access_token=" +
                    getAccessToken(account).getAccessToken() + "&fsids=[" + partFsIdStr + "]&dlink=1&thumb=1&extra=1&needmedia=1";
            return Client.headersWhen(header -> {
                        header.add("Referer", "pan.baidu.com").add("Content-type", "application/json");
                        return Mono.just(header);
                    })
                    .baseUrl(PanUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("查询文件详情, account: [{}], FsIds: [{}], body: [{}]", account, partFsIdStr, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "查询文件详情接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, FileMetaResp.class))
                    ).doOnNext(body -> {
                        // The specific errno checks come before the errno == 0 check so a known
                        // code gets its own message rather than the generic one.
                        WarnException.assertNotEq(body.getErrno() == 42211, "图片详细信息查询失败");
                        WarnException.assertNotEq(body.getErrno() == 42212, "共享目录文件上传者信息查询失败，可重试");
                        WarnException.assertNotEq(body.getErrno() == 42213, "共享目录鉴权失败");
                        WarnException.assertNotEq(body.getErrno() == 42214, "文件基础信息查询失败");
                        WarnException.assertEq(body.getErrno() == 0, "查询文件详情列表失败");
                    }).onErrorMap(throwable -> {
                        log.error("百度网盘文件详情查询失败, account: [{}], FsIds: [{}]", account, partFsIdStr, throwable);
                        return throwable;
                    })
                    .retry(3)
                    .map(FileMetaResp::getList)
                    .blockOptional()
                    .orElseGet(Collections::emptyList);
        } catch (Throwable ex) {
            // Only rethrown after logging, so callers such as detail and detailWithCache see the
            // original failure.
            log.error("百度网盘文件详情查询失败, account: [{}], FsIds: [{}]", account, partFsIds, ex);
            throw ex;
        }
    }

    /**
     * 获取百度网盘目录下的文件
     *
     * @param account  账号名称
     * @param path     目录地址
     * @param pageNum  分页逻辑
     * @param pageSize 分页逻辑
     */
    public Files getFiles(String account, String path, int pageNum, int pageSize) {
        log.info("查询文件列表, account: [{}], path: [{}], pageNum: [{}], pageSize: [{}]", account, path, pageNum, pageSize);
        // An empty path returns an empty Files without any remote call.
        if (StringUtils.isEmpty(path)) {
            return Files.builder().build();
        }
        // The page number is clamped to at least 1 and a non-positive page size defaults to 10.
        // The offset is (pageNum - 1) * pageSize, so page 3 of size 20 sends start=40&limit=20.
        pageNum = Math.max(pageNum, 1);
        pageSize = pageSize <= 0 ? 10 : pageSize;
        // The path is URL-encoded because it travels in the query string.
        String encoderPath = urlEncoder(path);
        return Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com").add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .get()
                .uri("/rest/2.0/xpan/multimedia?method=listall&&access_token=" + getAccessToken(account).getAccessToken()
                        + "&path=" + encoderPath + "&recursion=1&order=time&desc=1&start=" + (pageNum - 1) * pageSize + "&limit=" + pageSize)
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("查询文件列表, account: [{}], path: [{}], RespStatus: [{}], RespBody: [{}]", account, path, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "查询文件列表接口调用失败，RespStatus: [" + response.status() + "]RespBody: [" + body + "]");
                        })
                        .map(body -> gson.fromJson(body, Files.class))
                ).map(body -> {
                    // These two errno values are turned into an empty result rather than an error,
                    // so callers treat them like a folder with no files.
                    if (body.getErrno() == -9 || body.getErrno() == 31066) {
                        return Files.builder().build();
                    }
                    // The specific errno messages are checked first; anything else nonzero fails
                    // with the generic one. No retry is applied here.
                    WarnException.assertNotEq(body.getErrno() == 42213, "没有共享目录的权限");
                    WarnException.assertNotEq(body.getErrno() == 31034, "命中频控, 接口的请求频率建议不超过每分钟8-10次");
                    WarnException.assertEq(body.getErrno() == 0, "查询文件列表失败");
                    return body.toBuilder().list(body.getList()).build();
                }).onErrorMap(throwable -> {
                    log.error("百度网盘文件列表查询失败, account: [{}], path: [{}]", account, path, throwable);
                    return throwable;
                })
                .block();
    }

    public String extract(String account, String shortUrl, String pwd) {
        log.info("分享文件转存, account: [{}], shortUrl: [{}], pwd: [{}]", account, shortUrl, pwd);
        // Both parts that parse yields must be present; a link without a pwd cannot be
        // transferred.
        WarnException.assertEq(StringUtils.isNotEmpty(shortUrl), "缺少有效的短链信息，无效的提取。");
        WarnException.assertEq(StringUtils.isNotEmpty(pwd), "缺少有效的提取码，无效的提取。");
        // The lock holds for one minute per account and short URL; when it is not acquired the
        // call fails at once with a warning instead of waiting.
        boolean lock = redisService.lock(RedisKeyShareTransfer.apply(account, shortUrl), Duration.ofMinutes(1), 3);
        WarnException.assertEq(lock, "链接正在转存中, 请勿频繁点击.");
        try {
            // 创建文件夹
            String path = "/" + shortUrl;
            mkdir(account, path);

            // 短链地址校验
            ShareInfoResp shareInfo = shareInfo(account, shortUrl);
            WarnException.assertEq(Objects.nonNull(shareInfo), "未查询到短链详情. [" + shortUrl + "]");

            // 提取码校验
            String randsk = shareVerify(account, shareInfo.getShareid(), shareInfo.getUk(), pwd);
            WarnException.assertEq(StringUtils.isNotEmpty(randsk), "未查询到短链秘钥, 检查短链是否有效.");

            // 查询File-Id
            List<Long> fsIds = shareList(account, shareInfo.getShareid(), shareInfo.getUk(), randsk);
            String fsIdStr = fsIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            // An empty fsId list joins to "" and is rejected here, before any transfer is sent.
            WarnException.assertEq(StringUtils.isNotEmpty(fsIdStr), "未查询到分享链接包含的文件FsId信息, 无效转存.");
            log.info("待转存文件FsId列表, account: [{}], ShortUrl: [{}], Pwd: [{}], 短链详情: [{}],秘钥: [{}],RootFsIds: [{}]", account, shortUrl, pwd, shareInfo, randsk, fsIdStr);
            // Root fsIds are transferred two per request, and the requests run in parallel.
            CompletableFuture[] futures = Lists.partition(fsIds, 2).stream()
                    .map(fsIdList -> (Runnable) () -> {
                        String partFsIds = fsIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
                        log.info("开始转存文件, fsIds: [{}], account: [{}], ShortUrl: [{}], Pwd: [{}], 短链详情: [{}],秘钥: [{}]", partFsIds, account, shortUrl, pwd, shareInfo, randsk);
                        Client.headersWhen(header -> {
                                    header.add("Referer", "pan.baidu.com").add("Content-type", "application/json");
                                    return Mono.just(header);
                                })
                                .baseUrl(PanUrl)
                                .post()
                                .uri("/rest/2.0/xpan/share?method=transfer&access_token=" + getAccessToken(account).getAccessToken()
                                        + "&shareid=" + shareInfo.getShareid() + "&from=" + shareInfo.getUk())
                                .send(ByteBufFlux.fromString(Mono.just("sekey=" + randsk + "&fsidlist=[" + partFsIds + "]&path=" + path + "&ondup=newcopy")))
                                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                                        .doOnNext(body -> {
                                            log.info("文件转存, account: [{}], ShortUrl: [{}], Pwd: [{}], RespStatus: [{}], RespBody: [{}]", account, shortUrl, pwd, response.status(), body);
                                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "文件转存列表接口调用失败");
                                        })
                                        .map(body -> gson.fromJson(body, TransferResp.class))
                                ).doOnNext(body -> {
                                    // The same checks are applied to the top-level errno and to
                                    // each item's errno, so one failed item fails its batch.
                                    Consumer<Integer> errnoVerify = errno -> {
                                        WarnException.assertNotEq(errno == 111, "有其他转存任务在进行");
                                        WarnException.assertNotEq(errno == 120, "非会员用户达到转存文件数目上限");
                                        WarnException.assertNotEq(errno == 130, "达到高级会员转存上限");
                                        WarnException.assertNotEq(errno == -33, "达到转存文件数目上限");
                                        WarnException.assertNotEq(errno == 12, "百度转存失败, 请重试.");
                                        WarnException.assertNotEq(errno == -3, "转存文件不存在");
                                        WarnException.assertNotEq(errno == -9, "密码错误");
                                        WarnException.assertNotEq(errno == 5, "分享文件夹等禁止文件");
                                        WarnException.assertEq(errno == 0, "文件转存失败");
                                    };
                                    errnoVerify.accept(body.getErrno());
                                    body.info.forEach(info -> errnoVerify.accept(info.getErrno()));
                                }).onErrorMap(throwable -> {
                                    log.error("文件转存失败, 删除目录, account: [{}], ShortUrl: [{}], Pwd: [{}], RootFsIds: [{}]", account, shortUrl, pwd, fsIdStr, throwable);
                                    return throwable;
                                })
                                .block();
                    })
                    .map(CompletableFutures::runAsync)
                    .toArray(CompletableFuture[]::new);
            // join fails the whole call if any batch fails, even when other batches have already
            // transferred their files into the folder.
            CompletableFuture.allOf(futures).join();
            log.info("分享文件转存完成, account: [{}], ShortUrl: [{}], Pwd: [{}]", account, shortUrl, pwd);
            return path;
        } catch (Throwable ex) {
            log.error("分享文件转存失败, account: [{}], ShortUrl: [{}], Pwd: [{}]", account, shortUrl, pwd, ex);
            throw ex;
        } finally {
            // The lock is released in finally, so a failed transfer can be retried right away
            // instead of waiting out the one-minute lock.
            redisService.unlock(RedisKeyShareTransfer.apply(account, shortUrl));
        }
    }

    /**
     * 创建百度云盘文件夹
     * - 文件夹已存在则不会报错
     *
     * @param account 账号名称
     * @param path    文件路径
     * @return 是否创建新的文件夹
     */
    public boolean mkdir(String account, String path) {
        log.info("创建云盘文件夹, account: [{}], path: [{}]", account, path);
        // A missing path is rejected before any request. The path is URL-encoded because it is
        // sent inside a form-style body.
        WarnException.assertEq(StringUtils.isNotEmpty(path), "缺少文件夹地址");
        String encoderPath = urlEncoder(path);
        return Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com").add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .post()
                .uri("/rest/2.0/xpan/file?method=create&access_token=" + getAccessToken(account).getAccessToken())
                .send(ByteBufFlux.fromString(Mono.just("path=" + encoderPath + "&isdir=1&rtype=0")))
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("创建云盘文件夹, account: [{}], path: [{}], RespStatus: [{}], RespBody: [{}]", account, path, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "创建云盘文件夹接口调用失败");
                        })
                        .map(body -> gson.fromJson(body, ShareListResp.class))
                ).map(body -> {
                    WarnException.assertNotEq(body.getErrno() == -7, "文件或目录名错误或无权访问");
                    WarnException.assertNotEq(body.getErrno() == -10, "云端容量已满");
                    // This errno is taken as the folder already existing and returns false without
                    // error, so callers such as extract can call mkdir every time.
                    if (body.getErrno() == -8) {
                        log.warn("文件夹已创建, 无需重复创建. account: [{}], path: [{}]", account, path);
                        return false;
                    }
                    WarnException.assertEq(body.getErrno() == 0, "创建云盘文件夹失败");
                    return true;
                }).retry(5)
                .onErrorMap(throwable -> {
                    log.error("创建云盘文件夹失败, account: [{}], path: [{}], ErrMsg: [{}]", account, path, throwable.getMessage(), throwable);
                    return throwable;
                }).blockOptional()
                .orElse(false);
    }

    /**
     * 删除百度云盘文件夹
     *
     * @param account 账号名称
     * @param paths   文件路径
     */
    public void delDir(String account, List<String> paths) {
        // Paths go in batches of 100, one after another, with a one-second pause after each batch,
        // the last one included.
        for (List<String> subPaths : Lists.partition(paths, 100)) {
            log.info("删除云盘文件夹, account: [{}], path: [{}]", account, String.join(",", subPaths));
            doDelDir(account, subPaths);
            log.info("删除云盘文件夹完成, account: [{}], path: [{}]", account, String.join(",", subPaths));
            LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());
        }
    }

    private void doDelDir(String account, List<String> paths) {
        log.info("删除云盘文件夹, account: [{}], path: [{}]", account, String.join(",", paths));
        // An empty batch returns without a request.
        if (CollectionUtils.isEmpty(paths)) {
            return;
        }
        // Empty entries are skipped, and each path is URL-encoded and quoted. URLEncoder encodes
        // "/" as %2F and a space as "+", so "/a b" becomes "%2Fa+b", and the list is sent as
        // ["%2Fa+b"].
        String files = paths.stream()
                .filter(StringUtils::isNotEmpty)
                .map(this::urlEncoder)
                .map(path -> "\"" + path + "\"")
                .collect(Collectors.joining(","));
        Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com").add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .post()
                .uri("/rest/2.0/xpan/file?method=filemanager&access_token=" + getAccessToken(account).getAccessToken() +
                        "&opera=delete")
                .send(ByteBufFlux.fromString(Mono.just("async=0&filelist=[" + files + "]")))
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("删除云盘文件夹, account: [{}], path: [{}], RespStatus: [{}], RespBody: [{}]", account, paths, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "删除云盘文件夹接口调用失败");
                        })
                        .map(body -> gson.fromJson(body, ShareListResp.class))
                ).doOnNext(body -> {
                    WarnException.assertNotEq(body.getErrno() == -9, "文件不存在");
                    WarnException.assertNotEq(body.getErrno() == 111, "有其他异步任务正在执行");
                    WarnException.assertNotEq(body.getErrno() == -7, "文件名非法");
                    WarnException.assertEq(body.getErrno() == 0, "删除云盘文件夹失败");
                }).retry(5)
                .onErrorMap(throwable -> {
                    log.error("删除云盘文件夹失败, account: [{}], path: [{}], ErrMsg: [{}]", account, paths, throwable.getMessage(), throwable);
                    return throwable;
                })
                .block();
    }

    private String urlEncoder(String path) {
        try {
            // URLEncoder does form encoding, so spaces become "+". UTF-8 is always available in
            // Java, so the catch exists only for the checked exception.
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ErrorException.error("地址编码错误. ErrMsg: [" + e.getMessage() + "]", e);
        }
    }

    /**
     * 查询分享链接文件列表
     *
     * @param account 账号地址
     * @param shareId 分享ID
     * @param uk      分享人UK
     * @param randsk  分享秘钥
     * @return FileId-List
     */
    private List<Long> shareList(String account, long shareId, long uk, String randsk) {
        log.info("查询分享文件列表, account: [{}], shareId: [{}], uk: [{}], randsk: [{}]", account, shareId, uk, randsk);
        // Ids must be positive and randsk non-empty; these checks also catch a shareInfo reply
        // whose shareid or uk were left at zero.
        WarnException.assertEq(shareId > 0, "缺少分享Id");
        WarnException.assertEq(uk > 0, "缺少分享人Uk");
        WarnException.assertEq(StringUtils.isNotEmpty(randsk), "缺少分享秘钥");

        return Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .get()
                .uri("/rest/2.0/xpan/share?method=list&access_token=" + getAccessToken(account).getAccessToken() +
                        "&shareid=" + shareId + "&uk=" + uk + "&sekey=" + randsk + "&root=1")
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("查询分享文件列表, account: [{}], shareId: [{}], uk: [{}], randsk: [{}], RespStatus: [{}], RespBody: [{}]", account, shareId, uk, randsk, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "查询分享文件列表失败");
                        })
                        .map(body -> gson.fromJson(body, ShareListResp.class))
                ).doOnNext(body -> {
                    WarnException.assertNotEq(body.getErrno() == -21, "百度外链已过期或内容不支持转存, 建议去分享记录中检查分享状态.");
                    WarnException.assertEq(body.getErrno() == 0, "查询分享文件列表失败");
                }).onErrorMap(throwable -> {
                    log.error("查询分享文件列表失败, account: [{}], shareId: [{}], uk: [{}], randsk: [{}], ErrMsg: [{}]", account, shareId, uk, randsk, throwable.getMessage(), throwable);
                    return throwable;
                })
                .map(ShareListResp::getList)
                .map(shares -> shares.stream()
                        .map(ShareFileInfo::getFsId).collect(Collectors.toList()))
                .blockOptional()
                .orElseGet(Collections::emptyList);
    }

    /**
     * 百度链接验证
     *
     * @param account 账号地址
     * @param shareid 分享ID
     * @param uk      分享人Uk
     * @param pwd     提取码
     * @return 验证秘钥
     */
    private String shareVerify(String account, long shareid, long uk, String pwd) {
        log.info("百度链接验证, account: [{}], shareId: [{}], uk: [{}], pwd: [{}]", account, shareid, uk, pwd);
        WarnException.assertEq(shareid > 0, "缺少分享Id");
        WarnException.assertEq(uk > 0, "缺少分享人Uk");
        WarnException.assertEq(StringUtils.isNotEmpty(pwd), "缺少提取码");

        return Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .post()
                .uri("/rest/2.0/xpan/share?method=verify&access_token=" + getAccessToken(account).getAccessToken() +
                        "&shareid=" + shareid + "&uk=" + uk)
                .sendForm((httpClientRequest, httpClientForm) -> httpClientForm.attr("pwd", pwd))
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("百度链接验证, account: [{}], shareId: [{}], uk: [{}], pwd: [{}], RespStatus: [{}], RespBody: [{}]", account, shareid, uk, pwd, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "百度链接验证接口请求失败");
                        })
                        .map(body -> gson.fromJson(body, LinkVerifyResp.class))
                ).doOnNext(body -> {
                    // The specific errno checks come before the errno == 0 check so each code
                    // keeps its own message.
                    WarnException.assertNotEq(body.getErrno() == 105, "链接地址错误");
                    WarnException.assertNotEq(body.getErrno() == -9 || body.getErrno() == -12, "提取码错误");
                    WarnException.assertEq(body.getErrno() == 0, "百度链接验证失败");
                }).onErrorMap(throwable -> {
                    log.error("百度链接验证失败, account: [{}], shareId: [{}], uk: [{}], pwd: [{}], ErrMsg: [{}]", account, shareid, uk, pwd, throwable.getMessage(), throwable);
                    return throwable;
                })
                .blockOptional()
                .map(LinkVerifyResp::getRandsk).orElse(null);
    }

    /**
     * 根据短链查询百度网盘文件详情
     *
     * @param account  账号名称
     * @param shortUrl 分享短链
     * @return 文件详情
     */
    private ShareInfoResp shareInfo(String account, String shortUrl) {
        log.info("百度分享文件详情, account: [{}], shortUrl: [{}]", account, shortUrl);
        WarnException.assertEq(StringUtils.isNotEmpty(shortUrl), "缺少短链");
        return Client.headersWhen(header -> {
                    header.add("Referer", "pan.baidu.com");
                    return Mono.just(header);
                })
                .baseUrl(PanUrl)
                .get()
                .uri("/api/shorturlinfo?access_token=" + getAccessToken(account).getAccessToken() +
                        "&shorturl=" + shortUrl)
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("百度分享文件详情, account: [{}], shortUrl: [{}], RespStatus: [{}], RespBody: [{}]", account, shortUrl, response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "百度分享文件详情请求失败");
                        })
                        .map(body -> gson.fromJson(body, ShareInfoResp.class))
                ).doOnNext(body -> WarnException.assertNotEq(body.getErrno() == 140, "链接地址错误"))
                .onErrorMap(throwable -> {
                    log.error("百度分享文件详情失败, account: [{}], shortUrl: [{}], ErrMsg: [{}]", account, shortUrl, throwable.getMessage(), throwable);
                    return throwable;
                })
                .block();
    }

    /**
     * 获取百度网盘授权 AccessToken
     *
     * @param account 账号名称
     */
    public AccessToken getAccessToken(String account) {
        // A TTL of -2, which Redis returns for a missing key, means the account was never
        // authorised. Otherwise the cached token is returned, and callers use its access token in
        // their URLs.
        WarnException.assertEq(StringUtils.isNotEmpty(account), "未找到可用账号");
        long ttl = redisService.getTTL(RedisKeyAccessToken.apply(account));
        WarnException.assertNotEq(ttl == -2, "未查询到百度云盘AccessToken，请通过授权地址授权。");
        return getCacheAccessToken(account);
    }

    /**
     * 刷新百度网盘授权 AccessToken
     */
    public void refreshAccessToken() {
        // Accounts are checked one at a time on the calling thread; with a ten-second pause after
        // each, the loop takes about ten seconds per authorised account.
        for (String account : getAccounts()) {
            long ttl = redisService.getTTL(RedisKeyAccessToken.apply(account));
            // An account never authorised is skipped, so the accounts after it are still refreshed.
            if (ttl == -2) {
                log.warn("未查询到百度云盘AccessToken，请通过授权地址授权。account: [{}]", account);
                continue;
            }

            // toDays floors, so anything below eleven whole days counts. For example 950400
            // seconds, which is eleven days, is left alone, while 950399 seconds becomes 10 and
            // triggers a refresh.
            if (Duration.ofSeconds(ttl).toDays() <= 10) {
                // A non-blocking attempt: if another node holds the lock, this account is skipped
                // for this run.
                boolean lock = redisService.lock(RedisKeyAccessToken.apply(account), Duration.ofMinutes(1), 1);
                if (lock) {
                    try {
                        // The TTL is read again under the lock, so when another node has just
                        // refreshed the token the new, longer TTL stops a second refresh.
                        long reTTL = redisService.getTTL(RedisKeyAccessToken.apply(account));
                        if (Duration.ofSeconds(reTTL).toDays() <= 10) {
                            log.info("百度云盘AccessToken即将过期，开始刷新AccessToken, account: [{}]", account);
                            refreshAccessToken(account, getCacheAccessToken(account).getRefreshToken());
                        }
                    } finally {
                        redisService.unlock(RedisKeyAccessToken.apply(account));
                    }
                }
            }
            LockSupport.parkNanos(Duration.ofSeconds(10).toNanos());
        }
    }

    /**
     * 刷新授权 access_token
     *
     * @param account      账号名称
     * @param refreshToken RefreshToken
     */
    public void refreshAccessToken(String account, String refreshToken) {
        WarnException.assertEq(StringUtils.isNotEmpty(refreshToken), "缺少RefreshToken");

        // A full URL built on OpenapiUrl with no baseUrl; the app key and secret go in the query
        // string.
        String uri = new StringBuilder().append(OpenapiUrl).append("/oauth/2.0/token?grant_type=refresh_token&refresh_token=")
                .append(refreshToken)
                .append("&client_id=").append(AppKey)
                .append("&client_secret=").append(SecretKey)
                .toString();
        log.info("刷新百度AccessToken, Account: [{}]", account);
        Client.headersWhen(header -> {
                    header.add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .get()
                .uri(uri)
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("刷新百度AccessToken, Account: [{}], Response Status: [{}]", account, response.status());
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "刷新百度AccessToken失败, Account: [" + account + "]");
                        })
                        .map(body -> gson.fromJson(body, AccessToken.class))
                        .map(body -> body.toBuilder().account(account).build())
                )
                .doOnNext(this::setCacheAccessToken)
                .onErrorMap(throwable -> {
                    log.error("刷新百度AccessToken失败, Account: [{}], ErrMsg: [{}]", account, throwable.getMessage(), throwable);
                    return throwable;
                }).block();
    }

    /**
     * 初始化百度网盘 AccessToken
     *
     * @param redirectUri 重定向地址
     * @param authCode    Authorization-Code
     * @param account     账号信息
     */
    public void initAccessToken(String redirectUri, String authCode, String account) {
        log.info("用户授权Code换取百度AccessToken，Account：[{}]，RedirectUri：[{}]，AuthCode：[{}]", account, redirectUri, authCode);
        WarnException.assertEq(StringUtils.isNotEmpty(account), "缺少账号信息");
        // Only accounts already in the pool can be authorised, so setAccountPool must run first.
        WarnException.assertEq(accountPool.contains(account), "账号池中不存在该账号配置，请先添加账号配置");
        WarnException.assertEq(StringUtils.isNotEmpty(redirectUri), "缺少跳转地址信息");
        WarnException.assertEq(StringUtils.isNotEmpty(authCode), "缺少授权码");

        String uri = new StringBuilder().append(OpenapiUrl).append("/oauth/2.0/token?grant_type=authorization_code&code=")
                .append(authCode)
                .append("&client_id=").append(AppKey)
                .append("&client_secret=").append(SecretKey)
                .append("&redirect_uri=").append(urlEncoder(redirectUri))
                .toString();
        log.info("用户授权Code换取百度AccessToken，Account：[{}]，RedirectUri：[{}]", account, redirectUri);
        Client.headersWhen(header -> {
                    header.add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .get()
                .uri(uri)
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("用户授权Code换取百度AccessToken, Account: [{}], Response Status: [{}]", account, response.status());
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "用户授权换取百度AccessToken接口调用失败");
                        })
                        .map(body -> gson.fromJson(body, AccessToken.class))
                ).doOnNext(token -> {
                    AccessToken finalToken = token.toBuilder().account(account).build();
                    // The token's expiresIn, in seconds, becomes the key's TTL. That TTL is what
                    // getAccessToken tests for -2 and refreshAccessToken compares with ten days.
                    // Unlike the refresh path, a Redis failure here propagates to the caller.
                    redisService.set(RedisKeyAccessToken.apply(account), finalToken, Duration.ofSeconds(finalToken.getExpiresIn()));
                    log.info("授权码换取AccessToken完成, 缓存值更新完毕... Account: [{}], AuthCode: [{}]", account, authCode);
                }).onErrorMap(throwable -> {
                    log.error("用户授权Code换取百度AccessToken失败, Account: [{}], AuthCode: [{}], ErrMsg: [{}]", account, authCode, throwable.getMessage(), throwable);
                    return throwable;
                })
                .block();
    }

    /**
     * 百度AccessToken 缓存更新
     *
     * @param accessToken AccessToken
     */
    private void setCacheAccessToken(AccessToken accessToken) {
        try {
            // The TTL comes from expiresIn in seconds, the same rule as initAccessToken.
            redisService.set(RedisKeyAccessToken.apply(accessToken.getAccount()), accessToken, Duration.ofSeconds(accessToken.getExpiresIn()));
            log.info("百度AccessToken, 缓存值更新完毕, Account: [{}]...", accessToken.getAccount());
        } catch (Exception e) {
            log.error("百度AccessToken, 缓存值更新失败, Account: [{}], ErrMsg: [{}]", accessToken.getAccount(), e.getMessage(), e);
        }
    }

    /**
     * 百度AccessToken 缓存读取
     *
     * @param account 账号名称
     */
    private AccessToken getCacheAccessToken(String account) {
        // Reads the stored token as it is; the TTL checks are made by the callers, not here.
        AccessToken token = redisService.get(RedisKeyAccessToken.apply(account), AccessToken.class);
        log.info("获取百度缓存AccessToken信息，Account: [{}]", account);
        return token;
    }

    /**
     * 获取OSS对象路径
     * - 按照天目录-文件名称
     *
     * @param fileName 文件名称
     */
    private String getObjectName(String fileName) {
        WarnException.assertEq(StringUtils.isNotBlank(fileName), "缺少文件名称");
        // The day folder comes from the local clock at call time, giving e.g.
        // "/origin/<yyyyMMdd>/<md5>.mp4"; the same file copied on two days lands in two folders.
        String yyyyMMdd = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return DirPrefix.concat("/").concat(yyyyMMdd).concat("/").concat(fileName);
    }

    public String getAccountWithIp() {
        return this.accountPool.getAccountWithIp();
    }

    public String getMainAccount() {
        return this.accountPool.getMainAccount();
    }

    public List<String> getAccounts() {
        return this.accountPool.getAccountNames();
    }

    @Getter
    @ToString
    @EqualsAndHashCode
    @Builder(toBuilder = true)
    public static class AccessToken {
        private String account;
        /**
         * Lifetime in seconds from the token reply, used as the Redis TTL of the cached token.
         */
        private long expiresIn;
        private String refreshToken;
        private String accessToken;
        private String sessionSecret;
        private String sessionKey;
        private String scope;
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AccountPool {
        /**
         * Keyed by account name, so setAccount with an existing name replaces that account's
         * entry.
         */
        private ConcurrentMap<String, AccountInfo> accounts = new ConcurrentHashMap<>();

        public void setAccount(AccountInfo accountInfo) {
            log.info("设置百度网盘授权账户信息, Account: [{}], Ips: [{}]", accountInfo.getAccount(), accountInfo.getIpsFormat());
            this.accounts.put(accountInfo.getAccount(), accountInfo);
            log.info("设置百度网盘授权账户信息完成, Account: [{}], Ips: [{}]", accountInfo.getAccount(), accountInfo.getIpsFormat());
        }

        public String getAccountWithIp() {
            // Only accounts listing this machine's public IP qualify. Shuffling picks one of them
            // at random on each call, and no match throws an ErrorException.
            String publicIp = IpUtils.getPublicIp();
            log.info("获取本机Ip, Ip: [{}]", publicIp);
            List<AccountInfo> supports = this.accounts.values().stream()
                    .filter(info -> info.isSupportIp(publicIp))
                    .collect(Collectors.toList());
            Collections.shuffle(supports);
            AccountInfo account = supports.stream()
                    .findFirst()
                    .orElseThrow(() -> ErrorException.error("未找到支持当前Ip的百度网盘授权账户信息, Ip: [" + publicIp + "]"));
            log.info("当前Ip: [{}]，对应的百度网盘授权账户信息: [{}]", publicIp, account);
            return account.getAccount();
        }

        public String getMainAccount() {
            // The first account flagged main is returned. ConcurrentHashMap has no fixed iteration
            // order, so with several main accounts any of them may be chosen; with none an
            // ErrorException is thrown.
            return this.accounts.values().stream()
                    .filter(AccountInfo::isMain)
                    .findFirst()
                    .orElseThrow(() -> ErrorException.error("未找到主账号"))
                    .getAccount();
        }

        public boolean contains(String account) {
            return this.accounts.containsKey(account);
        }

        public List<String> getAccountNames() {
            // Returns a new list of names each call; the list is not tied to the map.
            return accounts.values().stream().map(AccountInfo::getAccount).collect(Collectors.toList());
        }

        public void clear() {
            this.accounts.clear();
        }
    }

    @Getter
    @ToString
    @Builder
    @EqualsAndHashCode
    public static class AccountInfo {
        private boolean main;
        private String account;
        /**
         * Compared by exact string equality against the public IP from IpUtils; isSupportIp needs
         * this list to be non-null.
         */
        private List<String> ips;

        public String getIpsFormat() {
            // Comma-joined for logging only.
            return StringUtils.join(this.ips, ",");
        }

        public boolean isSupportIp(String ip) {
            return this.ips.contains(ip);
        }
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class FileMetaResp {
        private final int errno;
        private final String errmsg;
        private final long requestId;
        /**
         * Filled by Gson; each entry carries the dlink that downloadToOSS streams.
         */
        private final List<FileMetaInfo> list;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    @ToString
    public static class ShareInfoResp {
        /**
         * Only errno 140 is rejected by shareInfo; shareid and uk feed shareVerify, shareList and
         * the transfer request.
         */
        private final int errno;
        private final long shareid;
        private final long uk;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    @ToString
    public static class LinkVerifyResp {
        private final int errno;
        private final String errMsg;
        private final long requestId;
        /**
         * The share key that extract passes on as sekey to shareList and to the transfer body.
         */
        private final String randsk;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    @ToString
    public static class ShareListResp {
        private final int errno;
        private final long shareId;
        private final long uk;
        private final List<ShareFileInfo> list;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    @ToString
    public static class ShareFileInfo {
        private final int category;
        /**
         * Filled from the fs_id key through the underscore naming policy; only this field is read,
         * by shareList.
         */
        private final long fsId;
        private final int isdir;
        private final String path;
        private final String serverFilename;
        private final long size;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class TransferResp {
        private final int errno;
        private final int taskId;
        /**
         * Per-file results; extract runs the errno checks on each of them as well as on the
         * top-level errno.
         */
        private final List<TransferInfo> info;
        @SerializedName("extra.list")
        private final List<TransferExtra> extra;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class TransferInfo {
        private final String path;
        /**
         * Checked with the same errno rules as the whole reply, so one failed file fails its
         * transfer batch.
         */
        private final int errno;
        private final long fsid;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class TransferExtra {
        private final String from;
        private final long fromFsId;
        private final String to;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class MultipartInfo {
        private final int size;
        private final byte[] bytes;
    }
}
