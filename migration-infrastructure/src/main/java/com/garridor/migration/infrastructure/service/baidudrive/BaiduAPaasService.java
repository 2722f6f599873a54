/*
 * Wraps a cloud-drive app-platform HTTP API for account binding and token refresh, share-link
 * transfer, file listing, metadata lookup, deletion, and streaming drive files into object
 * storage. bind, refreshToken and reset store the account, the refresh token and the space token
 * in Redis, and every file-level call reads the space token back from there, so one of those three
 * must succeed first. Each request is built on the reactive HTTP client and then blocked on, and
 * response error codes are turned into WarnException through assertions. downloadToOSS gets the
 * size and download link from detail, then streams the file either as one upload or as ten ranged
 * parts uploaded concurrently and then completed. extract chains transfer and taskFinished under a
 * Redis lock and polls until the transfer task ends.
 */
package com.garridor.migration.infrastructure.service.baidudrive;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garridor.migration.infrastructure.common.CompletableFutures;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.common.reactor.ReactorHttpUtils;
import com.garridor.migration.infrastructure.service.aliyun.AliyunOSSService;
import com.garridor.migration.infrastructure.service.redis.RedisService;
import com.garridor.migration.infrastructure.vo.CloseException;
import com.garridor.migration.infrastructure.vo.aliyun.MultipartTempFile;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.baidudrive.FileInfo;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Resource;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.apache.commons.codec.binary.Base64;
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

@Component
public class BaiduAPaasService {

    private static final Logger log = LoggerFactory.getLogger(BaiduAPaasService.class);

    /**
     * AppId goes into every request as the appid query parameter.
     */
    private static final String AppId = "YOUR_APP_ID";
    private static final String AppKey = "YOUR_APP_KEY";
    /**
     * Used only as the HMAC key in getAuthorization.
     */
    private static final String SecretKey = "YOUR_SECRET_KEY";

    /**
     * These three keys hold one account's tokens at a time. Each successful bind, refresh or reset
     * overwrites all three together.
     */
    private static final String THIRD_TOKEN_CACHE_KEY = "baidu:aPaas:thirdToken";
    private static final String REFRESH_TOKEN_CACHE_KEY = "baidu:aPaas:refreshToken";
    private static final String SPACE_TOKEN_CACHE_KEY = "baidu:aPaas:spaceToken";

    /**
     * Client carries the JSON API calls. DownloadClient is used only by download, for the raw file
     * byte streams.
     */
    private final HttpClient Client = ReactorHttpUtils.build(null);
    private final HttpClient DownloadClient = ReactorHttpUtils.DownloadClient;

    /**
     * Account calls (bind, refresh, reset) go to ApaasUrl. Share, task, list, metadata and delete
     * calls go to PanUrl.
     */
    @Value("${baidu.apaasUrl:http://apaas.baidu.com}")
    private String ApaasUrl;
    @Value("${baidu.panUrl:http://pan.baidu.com}")
    private String PanUrl;

    /**
     * Holds the token keys, the share-transfer lock and the per-file metadata cache.
     */
    @Resource
    protected RedisService redisService;
    /**
     * Receives both the single-stream upload and the multipart upload calls from downloadToOSS.
     */
    @Resource
    protected AliyunOSSService oss;

    /**
     * Ten fixed threads with a SynchronousQueue never queue work. When all ten are busy,
     * CallerRunsPolicy runs the part on the submitting thread, so concurrent uploads spill into
     * caller threads instead of being rejected.
     */
    private final static ThreadPoolExecutor executors = new ThreadPoolExecutor(10, 10, 0L,
            TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());

    private static final String DirPrefix = "/origin";

    /**
     * Every multipart upload uses exactly this many parts whatever the file size, so a bigger file
     * gets bigger parts, not more of them.
     */
    private static final int PartNum = 10;
    /**
     * 10 MiB, which is 10,485,760 bytes. It is the cut-off between the single upload and the
     * multipart upload.
     */
    private static final int MinPartSize = 10 * 1024 * 1024;

    /**
     * Underscore naming maps showMsg and requestId to show_msg and request_id in the JSON.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Builds the lock key from the account and the short link. extract applies it with the same
     * arguments for lock and for unlock, so both reach the same key.
     */
    private final BiFunction<String, String, RedisKey<String>> RedisKeyShareTransfer =
            (account, shortUrl) -> RedisKey.build(account, shortUrl, "ShareTransfer", "BaiduAPaas");


    /**
     * Binds the third-party token with a quota of size, signs the query, and caches the returned
     * tokens when errno is 0. Errors 10103, 10105 and 12006 raise their own messages and any other
     * non-zero errno raises a generic one. retry(3) resubscribes on any error, including these
     * assertion failures, so a rejected bind is sent up to four times before the exception reaches
     * the caller.
     */
    public void bind(String thirdToken, Long size) {
        try {
            // apaastime is in whole seconds, not milliseconds.
            String params = "appid=" + AppId + "&aps_thirdtoken=" + thirdToken + "&apaastime=" + System.currentTimeMillis() / 1000 + "&quota=" + size;
            // The signature covers the same params string that goes into the URI. getAuthorization
            // sorts the pairs first, so the order they are built in here does not change the
            // signature.
            String authorization = getAuthorization(params);

            String uri = "/apaas/1.0/account/bind?" + params;
            // headersWhen adds the header each time the request is sent, so every retry carries
            // the same signature and timestamp.
            Map<String, Object> result = Client.headersWhen(headers -> {
                        headers.add("Authorization", authorization);
                        return Mono.just(headers);
                    }).baseUrl(ApaasUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("帐号绑定详情, thirdToken: {}, body: {}", thirdToken, body);
                                // A throw inside doOnNext becomes an error signal, so a non-200
                                // status is retried like any other failure.
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "帐号绑定接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, MapResponse.class))
                    ).doOnNext(body -> {
                        // The specific codes are checked before the generic errno == 0 check, so
                        // each one surfaces with its own message.
                        WarnException.assertNotEq(body.getErrno() == 10103, "已绑定，无需重复操作");
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertNotEq(body.getErrno() == 12006, "应用空间不足");
                        WarnException.assertEq(body.getErrno() == 0, "帐号绑定失败");
                    })
                    .retry(3L)
                    .map(MapResponse::getData)
                    .blockOptional().orElseGet(Collections::emptyMap);

            // Tokens are cached only when both are present. The third token and the refresh token
            // live 30 days; the space token lives 7 days and must be refreshed before it expires,
            // or every space call fails its precondition.
            if (result.containsKey("refreshtoken") && result.containsKey("spacetoken")) {
                redisService.set(RedisKey.build(THIRD_TOKEN_CACHE_KEY), thirdToken, Duration.ofDays(30));

                redisService.set(
                        RedisKey.build(REFRESH_TOKEN_CACHE_KEY), String.valueOf(result.get("refreshtoken")), Duration.ofDays(30));
                redisService.set(
                        RedisKey.build(SPACE_TOKEN_CACHE_KEY), String.valueOf(result.get("spacetoken")), Duration.ofDays(7));
            } else {
                log.warn("百度网盘帐号绑定失败, thirdToken: {}, result:{}",
                        thirdToken, result);
            }
        } catch (Throwable ex) {
            log.warn("百度网盘帐号绑定失败, thirdToken: {}", thirdToken, ex);
            // The failure is logged here and rethrown unchanged, so callers still see the original
            // WarnException or client error.
            throw ex;
        }
    }

    /**
     * Returns the cached third token. reset falls back to it, and detailWithCache uses it as the
     * account part of every cache key.
     */
    public String getAccount() {
        return redisService.get(RedisKey.build(THIRD_TOKEN_CACHE_KEY));
    }

    /**
     * Exchanges the cached refresh token for new tokens. The same third token is written again
     * with a fresh 30-day expiry, so calling this regularly keeps all three keys alive.
     */
    public void refreshToken() {
        String thirdToken = getAccount();
        String refreshToken = redisService.get(RedisKey.build(REFRESH_TOKEN_CACHE_KEY));
        // Without a cached account or refresh token, nothing is called and nothing is thrown; only
        // a warning is logged.
        if (StringUtils.isBlank(thirdToken) || StringUtils.isBlank(refreshToken)) {
            log.warn("百度网盘刷新Token失败, thirdToken: {}",
                    thirdToken);
            return;
        }

        try {
            String params = "appid=" + AppId + "&aps_thirdtoken=" + thirdToken + "&apaastime=" + System.currentTimeMillis() / 1000 + "&refreshtoken=" + refreshToken;
            String authorization = getAuthorization(params);

            String uri = "/apaas/1.0/account/refresh?" + params;
            Map<String, Object> result = Client.headersWhen(headers -> {
                        headers.add("Authorization", authorization);
                        return Mono.just(headers);
                    }).baseUrl(ApaasUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("刷新Token详情, thirdToken: {}, body: {}",
                                        thirdToken, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "刷新Token接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, MapResponse.class))
                    ).doOnNext(body -> {
                        // 10002 and 10005 separate a malformed refresh token from an expired one.
                        // In either case reset or bind has to issue new tokens.
                        WarnException.assertNotEq(body.getErrno() == 10002, "非法的refreshtoken");
                        WarnException.assertNotEq(body.getErrno() == 10005, "refreshtoken已经过期");
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertEq(body.getErrno() == 0, "刷新Token失败");
                    })
                    .retry(3L)
                    .map(MapResponse::getData)
                    .blockOptional().orElseGet(Collections::emptyMap);

            // Same caching rule as bind: nothing is written unless both tokens are present.
            if (result.containsKey("refreshtoken") && result.containsKey("spacetoken")) {
                redisService.set(RedisKey.build(THIRD_TOKEN_CACHE_KEY), thirdToken, Duration.ofDays(30));

                redisService.set(
                        RedisKey.build(REFRESH_TOKEN_CACHE_KEY), String.valueOf(result.get("refreshtoken")), Duration.ofDays(30));
                redisService.set(
                        RedisKey.build(SPACE_TOKEN_CACHE_KEY), String.valueOf(result.get("spacetoken")), Duration.ofDays(7));
            } else {
                log.warn("百度网盘刷新Token失败, thirdToken: {}, result:{}",
                        thirdToken, result);
            }
        } catch (Throwable ex) {
            log.warn("百度网盘刷新Token失败, thirdToken: {}", thirdToken, ex);
            throw ex;
        }
    }

    /**
     * Issues new tokens for an account with no refresh token or quota. On success that account
     * becomes the cached one and replaces whatever bind stored.
     */
    public void reset(String account) {
        // A blank account falls back to the cached one, which may itself be null.
        if (StringUtils.isBlank(account)) {
            account = getAccount();
        }
        try {
            String params = "appid=" + AppId + "&aps_thirdtoken=" + account + "&apaastime=" + System.currentTimeMillis() / 1000;
            String authorization = getAuthorization(params);

            String uri = "/apaas/1.0/account/reset?" + params;
            // A copy is needed because account may be reassigned above, and the logging lambda
            // needs an effectively final variable.
            String finalAccount = account;
            Map<String, Object> result = Client.headersWhen(headers -> {
                        headers.add("Authorization", authorization);
                        return Mono.just(headers);
                    }).baseUrl(ApaasUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("重置账号详情, account: {}, body: {}", finalAccount, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "重置账号接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, MapResponse.class))
                    ).doOnNext(body -> {
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertEq(body.getErrno() == 0, "重置账号失败");
                    })
                    .retry(3L)
                    .map(MapResponse::getData)
                    .blockOptional().orElseGet(Collections::emptyMap);

            if (result.containsKey("refreshtoken") && result.containsKey("spacetoken")) {
                redisService.set(RedisKey.build(THIRD_TOKEN_CACHE_KEY), account, Duration.ofDays(30));

                redisService.set(
                        RedisKey.build(REFRESH_TOKEN_CACHE_KEY), String.valueOf(result.get("refreshtoken")), Duration.ofDays(30));
                redisService.set(
                        RedisKey.build(SPACE_TOKEN_CACHE_KEY), String.valueOf(result.get("spacetoken")), Duration.ofDays(7));
            } else {
                log.warn("百度网盘重置账号失败, account: {}, result:{}",
                        account, result);
            }
        } catch (Throwable ex) {
            log.warn("百度网盘重置账号失败, account: {}", account, ex);
            throw ex;
        }
    }

    /**
     * Saves a shared link into the drive and waits for the transfer to finish. It returns the
     * target directory, or null when transfer gives no task id.
     */
    public String extract(String account, String shortUrl, String pwd) {
        log.info("分享文件转存, account: [{}], shortUrl: [{}]",
                account, shortUrl);

        // Both checks run before the lock is taken, so bad input never holds the lock.
        WarnException.assertEq(StringUtils.isNotEmpty(shortUrl), "缺少有效的短链信息，无效的提取。");
        WarnException.assertEq(StringUtils.isNotEmpty(pwd), "缺少有效的提取码，无效的提取。");

        // The lock is scoped to one account and short link and expires after one minute. A second
        // click on the same link fails fast instead of starting a duplicate transfer.
        boolean lock = redisService.lock(RedisKeyShareTransfer.apply(account, shortUrl), Duration.ofMinutes(1L), 3);
        WarnException.assertEq(lock, "链接正在转存中, 请勿频繁点击.");
        try {
            String taskId = transfer(shortUrl, pwd);
            // transfer returns null, without throwing, when the response has no task_id. That null
            // is passed on to the caller here, and the finally block still unlocks.
            if (StringUtils.isEmpty(taskId)) {
                log.warn("分享文件转存失败, account: [{}], shortUrl: [{}]",
                        account, shortUrl);
                return null;
            }

            // This polls every five seconds with no upper bound. It ends only when taskFinished
            // returns true or throws, for example on a "fail" status.
            while (!taskFinished(taskId)) {
                // parkNanos pauses without throwing InterruptedException, so the loop needs no
                // checked-exception handling.
                LockSupport.parkNanos(Duration.ofSeconds(5L).toNanos());
            }
            // This matches the to_path that transfer sends, so the caller gets the directory the
            // share was saved into.
            return "/" + shortUrl;
        } catch (Throwable ex) {
            log.warn("分享文件转存失败, account: [{}], shortUrl: [{}]",
                    account, shortUrl, ex);
            throw ex;
        } finally {
            // The lock is released on every exit path, including a null task id and exceptions.
            redisService.unlock(RedisKeyShareTransfer.apply(account, shortUrl));
        }
    }

    /**
     * 提取网盘文件
     */
    public String transfer(String shortUrl, String pwd) {
        // Each space-level call reads the space token fresh from Redis and fails with a
        // WarnException before any request when it is missing.
        String spaceToken = redisService.get(RedisKey.build(SPACE_TOKEN_CACHE_KEY));

        WarnException.assertEq(StringUtils.isNotBlank(spaceToken), "百度网盘文件提取失败, spaceToken不存在");

        try {
            // Unlike the account calls, no signature or timestamp is sent. The space token in the
            // query is the only credential.
            String params = "appid=" + AppId + "&spacetoken=" + spaceToken;

            String uri = "/apaas/1.0/share/transferfromnetdisk?" + params;
            // short_url and pwd go into the form body without URL encoding, and the share is saved
            // under a folder named after the short link.
            Map<String, Object> result = Client.headersWhen(headers -> {
                        headers.add("Content-Type", "application/x-www-form-urlencoded");
                        return Mono.just(headers);
                    }).baseUrl(PanUrl)
                    .post()
                    .uri(uri)
                    .send(ByteBufFlux.fromString(Mono.just("short_url=" + shortUrl + "&pwd=" + pwd + "&to_path=/" + shortUrl + "&ondup=newcopy")))
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("文件提取详情, shortUrl: {}, body: {}", shortUrl, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "文件提取接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, MapResponse.class))
                    ).doOnNext(body -> {
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertEq(body.getErrno() == 0, "文件提取失败");
                    })
                    .retry(3L)
                    .map(MapResponse::getData)
                    .blockOptional().orElseGet(Collections::emptyMap);

            if (result.containsKey("task_id")) {
                return String.valueOf(result.get("task_id"));
            } else {
                log.warn("百度网盘文件提取失败, shortUrl: {}, result:{}",
                        shortUrl, result);
                return null;
            }
        } catch (Throwable ex) {
            log.warn("百度网盘文件提取失败, shortUrl: {}", shortUrl, ex);
            throw ex;
        }
    }

    /**
     * 查询任务处理结果
     */
    public Boolean taskFinished(String taskId) {
        // Returns true on success, false while the task is still running or has no status, and
        // throws on failure. extract depends on all three outcomes.
        String spaceToken = redisService.get(RedisKey.build(SPACE_TOKEN_CACHE_KEY));

        WarnException.assertEq(StringUtils.isNotBlank(spaceToken), "百度网盘任务查询失败, spaceToken不存在");

        try {
            String params = "appid=" + AppId + "&spacetoken=" + spaceToken + "&task_id=" + taskId;

            String uri = "/apaas/1.0/share/taskquery?" + params;
            // No Authorization header is added; only the query carries credentials.
            Map<String, Object> result = Client.baseUrl(PanUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("任务查询详情, taskId: {}, body: {}", taskId, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "任务查询接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, MapResponse.class))
                    ).doOnNext(body -> {
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertEq(body.getErrno() == 0, "任务查询失败");
                    })
                    .retry(3L)
                    .map(MapResponse::getData)
                    .blockOptional().orElseGet(Collections::emptyMap);

            if (result.containsKey("status")) {
                String status = String.valueOf(result.get("status"));

                // "fail" throws. Any other status that is not "success" returns false, so extract
                // keeps polling.
                WarnException.assertNotEq("fail".equals(status), "任务执行失败");

                return "success".equals(status);
            } else {
                // A response without status counts as unfinished, so extract polls again in five
                // seconds instead of failing.
                log.warn("百度网盘任务查询失败, taskId: {}, result:{}",
                        taskId, result);
                return false;
            }
        } catch (Throwable ex) {
            log.warn("百度网盘任务查询失败, taskId: {}", taskId, ex);
            throw ex;
        }
    }

    /**
     * Keys the per-file metadata cache by account and fsId. detailWithCache uses it both to read
     * and to write.
     */
    private final BiFunction<String, Long, RedisKey<Long>> RedisKeyDetailCache =
            (account, fsId) -> RedisKey.build(fsId, account, "DetailCache", "BaiduDrive");

    /**
     * 使用缓存获取网盘文件
     */
    public List<FileMetaInfo> detailWithCache(List<Long> fsIds) {
        // Empty or null input returns at once, without touching Redis or the API.
        if (CollectionUtils.isEmpty(fsIds)) {
            return Collections.emptyList();
        }
        // The cache key includes the current account, so switching accounts never serves another
        // account's metadata.
        List<RedisKey<Long>> detailKeys = fsIds.stream()
                .map(fsId -> RedisKeyDetailCache.apply(getAccount(), fsId))
                .collect(Collectors.toList());

        // Cached entries are keyed by their own fsid field. An id with no cache entry is simply
        // absent from this map.
        Map<Long, FileMetaInfo> caches = redisService.get(detailKeys, FileMetaInfo.class).stream()
                .collect(Collectors.toMap(FileMetaInfo::getFsid, Function.identity(), (l, r) -> l));

        // Only ids missing from the cache are fetched; fetched entries are cached for one hour.
        List<Long> notCacheFsIds = new ArrayList<>(Sets.difference(Sets.newHashSet(fsIds), caches.keySet()));

        // Example: fsIds [5, 7, 5] with 7 cached gives notCacheFsIds [5], so one id is fetched and
        // the result holds the entries for 5, 7 and 5 in that order. When every id is cached, the
        // list is empty and detail returns without any request.
        Map<Long, FileMetaInfo> details = detail(notCacheFsIds).stream()
                .peek(info -> {
                    String value = gson.toJson(info);
                    // Each fetched entry is written as Gson JSON under the current account's key,
                    // which keeps later calls from refetching it for an hour.
                    redisService.set(RedisKeyDetailCache.apply(getAccount(), info.getFsid()), value, Duration.ofHours(1L));
                })
                .collect(Collectors.toMap(FileMetaInfo::getFsid, Function.identity(), (l, r) -> l));

        // If an id were in both maps, putAll would let the cached entry win.
        details.putAll(caches);

        // The result follows the input order, repeats duplicated ids, and silently drops ids the
        // service did not return.
        return fsIds.stream()
                .map(details::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 根据文件路径获取文件列表
     */
    public List<FileInfo> loadFileInfos(String path) {
        // Lists every entry under path recursively. Each folder is fetched in pages of 1000 until
        // hasMore is no longer TRUE; a null hasMore also stops the loop.
        List<FileInfo> infos = new ArrayList<>();

        // incrementAndGet makes the first page 1, matching getFiles, which treats zero or negative
        // as 1.
        AtomicInteger page = new AtomicInteger();
        Files files;
        do {
            files = getFiles(path, page.incrementAndGet(), 1000);

            infos.addAll(files.getList());
        } while (Boolean.TRUE.equals(files.getHasMore()));

        List<FileInfo> childFiles = new ArrayList<>();

        for (FileInfo info : infos) {
            // Each subfolder costs at least one more list request and one more level of recursion.
            if (info.getIsdir() == 1) {
                //递归循环子文件夹
                childFiles.addAll(loadFileInfos(info.getPath()));
            }
        }
        // Subfolder contents are appended after all entries of the current folder. The result
        // therefore lists a folder's direct entries first and its descendants after, depth first.
        infos.addAll(childFiles);

        return infos;
    }

    /**
     * 获取文件列表
     */
    public Files getFiles(String path, int pageNum, int pageSize) {
        // Returns one page of a folder's entries, newest first according to the order=time and
        // desc=1 parameters.
        String spaceToken = redisService.get(RedisKey.build(SPACE_TOKEN_CACHE_KEY));

        WarnException.assertEq(StringUtils.isNotBlank(spaceToken), "百度网盘获取文件列表失败, spaceToken不存在");

        // The space token is checked before the path, so an empty path still fails when no token
        // is cached.
        if (StringUtils.isEmpty(path)) {
            return Files.builder().build();
        }
        // Example: pageNum 0 and pageSize -5 become page 1 with 10 entries.
        pageNum = pageNum <= 0 ? 1 : pageNum;
        pageSize = pageSize <= 0 ? 10 : pageSize;
        // URLEncoder also encodes "/" as %2F and spaces as "+".
        String encoderPath = urlEncoder(path);

        try {
            // Example: the path "/a b" is sent as dir=%2Fa+b.
            String params = "appid=" + AppId + "&spacetoken=" + spaceToken + "&dir=" + encoderPath + "&order=time&desc=1&page=" + pageNum + "&num=" + pageSize;

            String uri = "/apaas/1.0/file/list?" + params;
            // Unlike the other calls this chain has no retry, so one failed request ends
            // loadFileInfos with that error.
            return Client.baseUrl(PanUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("获取文件列表详情, path: {}, body: {}", path, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "获取文件列表接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, Files.class))
                    ).map(body -> {
                                WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                                WarnException.assertEq(body.getErrno() == 0, "获取文件列表失败");

                                // toBuilder copies every field, so this returns a new Files with
                                // the same list and hasMore values.
                                return body.toBuilder().list(body.getList())
                                        .hasMore(body.getHasMore())
                                        .build();
                            }
                    )
                    .onErrorMap(throwable -> {
                        // onErrorMap returns the same throwable, so this step only logs; it does
                        // not change the error.
                        log.error("百度网盘文件列表查询失败, path: {}", path, throwable);
                        return throwable;
                    })
                    .block();
        } catch (Throwable ex) {
            log.warn("百度网盘获取文件列表失败, path:{}, pageNum:{}, pageSize:{}",
                    path, pageNum, pageSize, ex);
            throw ex;
        }
    }

    /**
     * 查询网盘文件详情
     */
    public List<FileMetaInfo> detail(List<Long> fsIds) {
        // Fetches metadata, including download links, for any number of ids by splitting them into
        // groups of 100.
        log.info("查询文件详情, FsIds: [{}]", fsIds);

        if (CollectionUtils.isEmpty(fsIds)) {
            return Collections.emptyList();
        }

        // A CopyOnWriteArrayList is used because several groups add to it from different threads
        // at the same time.
        List<FileMetaInfo> result = new CopyOnWriteArrayList<>();

        // Ids are sent in groups of 100 and queried concurrently. The combined list is not in
        // input order, and any failing group makes join throw.
        CompletableFuture<?>[] futures = Lists.partition(fsIds, 100)
                .stream()
                .distinct()
                .map(partFsIds -> (Runnable) () -> result.addAll(_detail(partFsIds)))
                .map(CompletableFutures::runAsync)
                .toArray(CompletableFuture[]::new);

        // Example: 250 ids make groups of 100, 100 and 50, so three requests run at once. join
        // waits for all of them and wraps any failure in CompletionException.
        CompletableFuture.allOf(futures).join();

        return result;
    }
    /**
     * Wraps a single id and returns null when the service returns no entry for it.
     */
    public FileMetaInfo detail(Long fsId) {
        return detail(Lists.newArrayList(fsId)).stream().findFirst().orElse(null);
    }
    /**
     * Runs one metadata request for at most 100 ids. It checks the space token before the empty
     * check, so an empty group still fails when no token is cached.
     */
    private List<FileMetaInfo> _detail(List<Long> partFsIds) {
        String spaceToken = redisService.get(RedisKey.build(SPACE_TOKEN_CACHE_KEY));

        WarnException.assertEq(StringUtils.isNotBlank(spaceToken), "百度网盘获取文件详情失败, spaceToken不存在");

        if (partFsIds.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            // Example: ids 11 and 12 become fsids=[11,12]. The brackets and commas go into the
            // query as written.
            String partFsIdStr = partFsIds.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            // dlink=1 asks for download links, which downloadToOSS needs.
            String params = "appid=" + AppId + "&spacetoken=" + spaceToken + "&fsids=[" + partFsIdStr + "]&dlink=1";

            String uri = "/apaas/1.0/file/metas?" + params;
            return Client.baseUrl(PanUrl)
                    .get()
                    .uri(uri)
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("获取文件详情详情, fsIds: {}, body: {}", partFsIdStr, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "获取文件详情接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, FileMetaResp.class))
                    ).doOnNext(body -> WarnException.assertEq(body.getErrno() == 0, "查询文件详情失败"))
                    .retry(3L)
                    .onErrorMap(throwable -> {
                        // Returns the same throwable, so this only logs between the two retry
                        // stages.
                        log.error("百度网盘文件详情查询失败, FsIds: {}", partFsIdStr, throwable);
                        return throwable;
                    })
                    .retry(3L)
                    .map(FileMetaResp::getInfo)
                    .blockOptional().orElseGet(Collections::emptyList);
        } catch (Throwable ex) {
            log.warn("百度网盘获取文件详情失败, fsIds:{}", partFsIds, ex);
            throw ex;
        }
    }

    /**
     * 删除网盘文件
     */
    public void delete(List<String> paths) {
        // The space token is checked before the empty check, so even an empty call fails when no
        // token is cached.
        String spaceToken = redisService.get(RedisKey.build(SPACE_TOKEN_CACHE_KEY));

        WarnException.assertEq(StringUtils.isNotBlank(spaceToken), "百度网盘删除文件失败, spaceToken不存在");

        if (CollectionUtils.isEmpty(paths)) {
            return;
        }

        try {
            // Empty paths are dropped; each remaining path is URL-encoded and quoted as a JSON
            // string.
            String files = paths.stream()
                    .filter(StringUtils::isNotEmpty)
                    .map(this::urlEncoder)
                    .map(path -> "\"" + path + "\"")
                    .collect(Collectors.joining(","));

            // If every path is empty, files is empty and filelist=[] is still sent.
            String params = "appid=" + AppId + "&spacetoken=" + spaceToken + "&opera=delete";

            String uri = "/apaas/1.0/file/manager?" + params;
            // Example: paths "/a b" and "/c" produce filelist=["%2Fa+b","%2Fc"] in the form body.
            Client.headersWhen(headers -> {
                        headers.add("Content-Type", "application/x-www-form-urlencoded");
                        return Mono.just(headers);
                    }).baseUrl(PanUrl)
                    .post()
                    .uri(uri)
                    .send(ByteBufFlux.fromString(Mono.just("async=0&filelist=[" + files + "]")))
                    .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                            .doOnNext(body -> {
                                log.info("删除文件详情, path: {}, body: {}", paths, body);
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK, "删除文件接口调用失败");
                            })
                            .map(body -> gson.fromJson(body, FileMetaResp.class))
                    ).doOnNext(body -> {
                        // The body is parsed as FileMetaResp only to read errno. Nothing from it
                        // is returned.
                        WarnException.assertNotEq(body.getErrno() == 10105, "无效的应用id（appid）");
                        WarnException.assertEq(body.getErrno() == 0, "删除文件失败");
                    })
                    .retry(3L)
                    .block();
        } catch (Throwable ex) {
            log.warn("百度网盘删除文件失败, path: {}", paths, ex);
            throw ex;
        }
    }

    /**
     * 下载文件到OSS
     */
    public OSSUploadInfo downloadToOSS(long fsId, Consumer<AtomicInteger> incrSizeConsumer, BiConsumer<Long, Throwable> throwableConsumer) {
        // Copies one drive file into object storage and returns the upload result. Progress is
        // reported through incrSizeConsumer, and multipart failures go to throwableConsumer.
        log.info("百度文件下载至OSS, fsId: [{}]", fsId);

        // detail asks for download links, so the dlink used below comes from this lookup.
        FileMetaInfo detail = detail(fsId);
        WarnException.assertEq(Objects.nonNull(detail), "文件不存在, FsId: [" + fsId + "]");
        // Directories have no single byte stream to copy, so they are rejected before any object
        // name is built.
        WarnException.assertEq(!detail.isdir(), "当前文件是一个目录文件");

        // The name is derived only from fsId and subType, so the same file id always maps to the
        // same name within a day's directory.
        String fileName = Hashing.md5().hashLong(fsId).toString().concat(".").concat(detail.getSubType());
        String objectName = getObjectName(fileName);

        OSSUploadInfo result;

        // Files of exactly MinPartSize, 10 MiB, or smaller go through a single upload; anything
        // larger is split into PartNum parts.
        if (detail.getSize() <= MinPartSize) {
            // decrementAndGet runs before the test, so a value of 3 allows three attempts in
            // total.
            AtomicInteger retry = new AtomicInteger(3);
            while (true) {
                try {
                    // multipart is false, so no Range header is sent. end equals the size, so
                    // download can tell when the last chunk arrives.
                    Flux<ByteBuf> download = download(detail.getDlink(), false, 0, detail.getSize(), incrSizeConsumer);
                    // block waits until the whole stream has been uploaded. A failure in either
                    // the download or the upload lands in the catch below.
                    result = oss.upload(objectName, detail.getSize(), download, throwableConsumer).block();
                    break;
                } catch (CloseException ex) {
                    // A CloseException signals an interrupted download. It is rethrown at once and
                    // never retried.
                    throw ex;
                } catch (Throwable ex) {
                    // Thread.interrupted clears the interrupt flag. If it was set, the current
                    // failure is thrown at once, whatever retries remain.
                    if (retry.decrementAndGet() > 0 && !Thread.interrupted()) {
                        log.warn("文件下载失败, 重试, fsId: [{}], ErrMsg: [{}]", fsId, ex.getMessage());
                    } else {
                        log.error("文件下载失败, fsId: [{}], ErrMsg: [{}]", fsId, ex.getMessage(), ex);
                        throw ex;
                    }
                }
            }
        } else {
            result = multipartUploadToOSS(fsId, detail, objectName, incrSizeConsumer, throwableConsumer);
        }

        // The null-safe lookup keeps this log line from failing when the upload produced no
        // result.
        log.info("百度文件下载至OSS完成, fsId: [{}], objectName: [{}], Md5: [{}]", fsId, objectName, Optional.ofNullable(result).map(OSSUploadInfo::getMd5).orElse(""));

        return result;
    }

    /**
     * 文件分片上传至OSS
     */
    private OSSUploadInfo multipartUploadToOSS(long fsId, FileMetaInfo detail, String objectName, Consumer<AtomicInteger> incrSizeConsumer, BiConsumer<Long, Throwable> throwableConsumer) {
        // Splits the file into PartNum byte ranges, uploads them concurrently under one upload id,
        // and completes the upload after all of them succeed.
        log.info("准备文件分片转存, FsId: [{}], objectName: [{}]", fsId, objectName);

        // Integer division leaves the remainder to the last part. Example: 104,857,605 bytes gives
        // partSize 10,485,760, and part 10 covers 94,371,840 to 104,857,605, which is 10,485,765
        // bytes. This path is taken only when size is above MinPartSize, so partSize is never
        // below 1,048,576.
        long partSize = detail.getSize() / PartNum;

        // The upload id is requested once, before any part starts, and every part and the
        // completion call share it.
        String uploadId = oss.multipartUploadId(objectName);
        log.info("以获取分片上传UploadId, FsId: [{}], objectName: [{}], UploadId: [{}]", fsId, objectName, uploadId);

        List<MultipartTempFile> tempFiles = new CopyOnWriteArrayList<>();

        CompletableFuture<?>[] futures = IntStream.range(0, PartNum)
                .mapToObj(i -> (Runnable) () -> {
                    int partNumber = i + 1;
                    // i is an int but partSize is a long, so the product is computed in long.
                    // Example: for 104,857,605 bytes, part 1 covers 0 to 10,485,760 and part 2
                    // covers 10,485,760 to 20,971,520.
                    long start = i * partSize;
                    long end = partNumber == PartNum ? detail.getSize() : start + partSize;
                    long partTotal = end - start;

                    log.info("开始文件分片转存, uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}]", uploadId, objectName, fsId, partNumber, start, end, partTotal);

                    AtomicLong uploadedSize = new AtomicLong();

                    AtomicInteger retry = new AtomicInteger(3);
                    while (true) {
                        try {
                            // This is reset on every attempt, so throwableConsumer only ever sees
                            // the bytes sent by the failing attempt, not a running total across
                            // retries.
                            uploadedSize.set(0L);
                            // start and end are passed as given. download turns them into an
                            // inclusive Range header, so neighbouring parts do not overlap.
                            Flux<ByteBuf> download = download(detail.getDlink(), true, start, end, size -> {
                                incrSizeConsumer.accept(size);
                                // This must read size before download resets that counter to zero
                                // right after the callback returns.
                                uploadedSize.addAndGet(size.get());
                            });

                            // block makes each pool thread wait for its own part, which keeps a
                            // part's retry loop in step with its upload.
                            oss.multipartUpload(objectName, partTotal, uploadId, partNumber, download)
                                    .doOnNext(etag -> log.info("完成文件分片转存, uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}], ETag: [{}]", uploadId, objectName, fsId, partNumber, start, end, partTotal, etag))
                                    .doOnError(throwable -> throwableConsumer.accept(uploadedSize.get(), throwable))
                                    .doOnNext(tempFiles::add)
                                    .block();
                            break;
                        } catch (CloseException ex) {
                            throw ex;
                        } catch (Throwable ex) {
                            // retry.get() is read before the decrement, so the logged remaining
                            // count goes 3, 2, 1.
                            log.warn("文件分片转存失败, 剩余重试 [{}], uploadId: [{}], objectName: [{}], FsId: [{}], PartNumber: [{}], Range-Bytes: [{}-{}], PartTotal: [{}], ErrMsg: [{}]", retry.get(), uploadId, objectName, fsId, partNumber, start, end, partTotal, ex.getMessage());

                            // Thread.interrupted() clears the interrupt flag as it tests it. After
                            // an interrupt the part stops retrying and rethrows the current error.
                            if (retry.decrementAndGet() <= 0 || Thread.interrupted()) {
                                throw ex;
                            }
                        }
                    }
                })
                .map(runnable -> CompletableFuture.runAsync(runnable, executors))
                .toArray(CompletableFuture[]::new);

        try {
            // allOf finishes only after all parts have finished, so the other parts keep running
            // and uploading after one of them fails.
            CompletableFuture.allOf(futures).join();
        } catch (Throwable ex) {
            // join() wraps task failures in CompletionException, so the real cause is unwrapped
            // here. A CloseException keeps its type so callers can tell a stop from a failure.
            if (ex.getCause() instanceof CloseException) {
                log.warn("百度网盘文件上传终止, uploadId: [{}], objectName: [{}], FsId: [{}], ErrMsg: [{}]", uploadId, objectName, fsId, ex.getMessage(), ex);
                throw (CloseException) ex.getCause();
            } else {
                log.error("百度网盘文件上传失败, uploadId: [{}], objectName: [{}], FsId: [{}], ErrMsg: [{}]", uploadId, objectName, fsId, ex.getMessage(), ex);
                // Any other failure is rethrown as ErrorException, with the cause unwrapped from
                // the CompletionException and the object name and upload id in the message.
                throw ErrorException.error("百度网盘文件上传失败, ObjectName: [" + objectName + ":" + uploadId + "]", ex.getCause());
            }
        }

        // A part number may appear more than once; the first entry is kept so the completion
        // request lists each part once.
        Map<Integer, MultipartTempFile> files = tempFiles.stream().collect(Collectors.toMap(MultipartTempFile::getPartNumber, Function.identity(), (l, r) -> l));

        // Completion uses only the parts collected in tempFiles. A part is added there only after
        // its upload emits a result.
        OSSUploadInfo ossUploadInfo = oss.multipartComplete(objectName, uploadId, files.values());
        log.info("完成文件分片转存, uploadId: [{}], objectName: [{}], FsId: [{}], Md5: [{}]", uploadId, objectName, fsId, ossUploadInfo.getMd5());

        return ossUploadInfo;
    }

    /**
     * 下载文件
     */
    private Flux<ByteBuf> download(String link, boolean multipart, long start, long end, Consumer<AtomicInteger> incrSizeConsumer) {
        // Returns a cold Flux, so nothing is requested until the upload subscribes. Each
        // subscription sends a new request.
        log.info("准备文件下载, link: [{}], multipart: [{}], start: [{}], end: [{}]", link, multipart, start, end);

        // size is the number of bytes this call expects. Reaching it forces the final progress
        // report, even when less than 2 MB is pending.
        long size = end - start;
        AtomicLong total = new AtomicLong();
        // Counts the bytes received since the last progress report; it is reset after each report.
        AtomicInteger logLine = new AtomicInteger();

        return DownloadClient.headersWhen(header -> {
                    if (multipart) {
                        // The Range header is sent only for multipart parts; a single-part
                        // download fetches the whole link. end is exclusive here, while an HTTP
                        // range ends on its last byte.
                        header.add("Range", "bytes=" + start + "-" + (end - 1));
                    }
                    // The User-Agent header is sent on every download, ranged or not.
                    header.add("User-Agent", "netdisk-apaas");

                    return Mono.just(header);
                }).followRedirect(true)
                .get()
                .uri(link)
                .response((response, byteBufFlux) -> {
                    log.info("开始文件下载, link: [{}], multipart: [{}], start: [{}], end: [{}], RespStatus: [{}]", link, multipart, start, end, response.status());
                    // retain() keeps each buffer alive after reactor-netty's own release, so the
                    // OSS upload can consume it. Whoever consumes the Flux is responsible for
                    // releasing it.
                    return byteBufFlux.retain()
                            .doOnNext(byteBuf -> {
                                // The status is checked on every chunk, not once, so a non-2xx
                                // response fails on its first buffer. The error message includes
                                // that buffer's content.
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK || response.status() == HttpResponseStatus.PARTIAL_CONTENT,
                                        "百度文件下载失败," + "Range-Bytes: [" + start + "-" + end +
                                                "], Total :[" + total + "] RespStatus: [" + response.status() + "]" +
                                                ",RespBody: [" + new String(ByteBufUtil.getBytes(byteBuf)) + "]");
                                // This clears the interrupt flag and ends the stream with
                                // CloseException, which the callers rethrow without retrying.
                                if (Thread.interrupted()) {
                                    throw new CloseException("文件下载中断，Link: [" + link + "]");
                                }

                                // 每累计约2MB或下载完成时上报一次进度
                                int lineSize = logLine.addAndGet(byteBuf.writerIndex());
                                long totalSize = total.addAndGet(byteBuf.writerIndex());
                                // Example: with 1 MiB chunks, after three chunks lineSize is
                                // 3,145,728, which is above 2,097,152, so 3 MiB is reported and
                                // the counter goes back to zero.
                                if (lineSize > 2 * 1024 * 1024 || totalSize >= size) {
                                    // The counter object itself is passed and then reset, so the
                                    // consumer has to read its value before it returns, as
                                    // multipartUploadToOSS does.
                                    incrSizeConsumer.accept(logLine);
                                    logLine.set(0);
                                }
                            });
                });
    }

    /**
     * 按参数名排序后以HmacSHA1签名并Base64编码
     */
    private static String getAuthorization(String params) {
        // Example: appid, aps_thirdtoken, apaastime and quota are signed in the order apaastime,
        // appid, aps_thirdtoken, quota. The sort compares whole key=value strings.
        List<String> paramsList = Arrays.asList(params.split("&"));

        // Arrays.asList is fixed-size but allows in-place sorting, which is all this needs.
        paramsList.sort(String::compareTo);

        params = String.join("&", paramsList);

        byte[] result = null;
        try {
            // getBytes() without a charset uses the platform default for both the key and the
            // signed text.
            SecretKeySpec signingKey = new SecretKeySpec(SecretKey.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(params.getBytes());
            // HmacSHA1 yields 20 bytes, which Base64 turns into a 28-character string.
            result = Base64.encodeBase64(rawHmac);
        } catch (Exception e) {
            log.warn("getAuthorization error: {}", e.getMessage());
        }

        // Any failure while signing is only logged. The method then returns null, and that null
        // becomes the Authorization header value.
        if (null != result) {
            return new String(result);
        }

        return null;
    }

    private String getObjectName(String fileName) {
        // A blank name is rejected before any path is built.
        WarnException.assertEq(StringUtils.isNotBlank(fileName), "缺少文件名称");

        // Objects land under DirPrefix, then the current local date as yyyyMMdd, then the file
        // name. Uploads of the same fsId on different days therefore go to different objects.
        String yyyyMMdd = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        return DirPrefix.concat("/").concat(yyyyMMdd).concat("/").concat(fileName);
    }

    /**
     * The shared response envelope for the account, share and task calls. Each caller reads the
     * fields it needs from data by key.
     */
    @Getter
    @EqualsAndHashCode
    @Builder
    public static class MapResponse {
        private final int errno;
        private final String showMsg;
        private final long requestId;
        /**
         * Gson decodes untyped JSON into maps, lists, strings, Boolean and Double, so numeric
         * values in data arrive as Double.
         */
        private final Map<String, Object> data;
    }

    @Getter
    @EqualsAndHashCode
    @Builder
    public static class FileMetaResp {
        /**
         * Used by _detail for the info list, and by delete only to read errno.
         */
        private final int errno;
        private final String showMsg;
        private final long requestId;
        private final List<FileMetaInfo> info;
    }

    /**
     * The JVM is required to support UTF-8, so the exception branch exists only because the String
     * charset overload declares it.
     */
    private String urlEncoder(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ErrorException.error("地址编码错误. ErrMsg: [" + e.getMessage() + "]", e);
        }
    }
}
