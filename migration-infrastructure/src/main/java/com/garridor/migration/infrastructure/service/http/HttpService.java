/*
 * Downloads the content at a URL and streams it into Aliyun OSS under a generated object key.
 * downloadToOSS first calls getDownloadHeader, which sends a GET and reads only the status and
 * headers to learn the length and media type. It then hands the lazy body stream from download to
 * AliyunOSSService.upload and blocks until the upload finishes, with up to three attempts. Both
 * requests follow 301, 302, 303, 307 and 308 redirects and carry a cookie from one hop to the
 * next. Progress goes out through the caller's counter consumer.
 */
package com.garridor.migration.infrastructure.service.http;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.net.MediaType;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.common.reactor.ReactorHttpUtils;
import com.garridor.migration.infrastructure.service.aliyun.AliyunOSSService;
import com.garridor.migration.infrastructure.vo.CloseException;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;
import com.garridor.migration.infrastructure.vo.http.DownloadHeader;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;

@Component
public class HttpService {

    private static final Logger log = LoggerFactory.getLogger(HttpService.class);

    /**
     * Root of every object key built in getObjectName, followed by a day folder.
     */
    private static final String DirPrefix = "/origin";

    /**
     * Matched against the whole three-digit status text, so only 301, 302, 303, 307 and 308 are
     * followed; other 3xx responses such as 304 come back as the final response.
     */
    final Pattern FOLLOW_REDIRECT_CODES = Pattern.compile("30[12378]");

    private final HttpClient DownloadClient;

    /**
     * Built with an empty base URL, so each request goes to the full link as given.
     */
    private final HttpClient CommonClient;

    private final AliyunOSSService aliyunOSSService;

    public HttpService(AliyunOSSService aliyunOSSService) {
        this.aliyunOSSService = aliyunOSSService;
        DownloadClient = ReactorHttpUtils.DownloadClient;
        CommonClient = ReactorHttpUtils.build("");
    }

    /**
     * Fetches the headers, builds the key and blocks on the upload; the body flux is only
     * assembled here, so the download starts when the upload subscribes to it. Failures other than
     * CloseException are retried after a one-second pause.
     */
    public OSSUploadInfo downloadToOSS(String url, Map<String, String> extHeaders, Consumer<AtomicInteger> incrSizeConsumer, final BiConsumer<Long, Throwable> throwableConsumer) {
        log.info("准备下载链接内容至OSS: [{}]", url);
        WarnException.assertEq(StringUtils.isNotBlank(url), "链接不能为空");
        // Starting at 3 gives at most three attempts: the first two failures leave 2 and 1, which
        // retry, and the third leaves 0, which rethrows.
        AtomicInteger retry = new AtomicInteger(3);
        while (true) {
            try {
                // The probe is repeated on each attempt, so a retry reads the length and type
                // again.
                DownloadHeader header = getDownloadHeader(url, extHeaders);
                log.info("链接内容下载至OSS: [{}], Header: [{}]", url, header);
                CloseException.assertEq(Objects.nonNull(header), "无效地址，Url: [" + url + "]");
                String objectName = getObjectName(header);
                OSSUploadInfo result = aliyunOSSService.upload(objectName,
                        header.getContentLength(),
                        header.getMediaType().toString(),
                        download(url, extHeaders, incrSizeConsumer),
                        throwableConsumer
                ).block();
                log.info("链接内容下载至OSS完成, Url: [{}], Result: [{}]", url, result);
                return result;
            } catch (CloseException ex) {
                throw ex;
            } catch (Throwable ex) {
                // Thread.interrupted() also clears the thread's interrupt flag; an interrupted
                // thread gets no further attempt.
                if (retry.decrementAndGet() > 0 && !Thread.interrupted()) {
                    log.info("链接下载失败, 重试中, Url: [{}], Retry: [{}]", url, retry.get(), ex);
                } else {
                    log.info("链接下载失败, Url: [{}]", url, ex);
                    throw ex;
                }
                LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());
            }
        }
    }

    /**
     * Builds /origin/<yyyyMMdd>/<md5 hex of the url><extension>. The header's subtype is used as
     * the extension when it is non-empty. Otherwise, for any type but octet-stream, it is "." plus
     * the media subtype, for example ".png" for image/png. QuickTime video is special-cased to
     * ".mov".
     */
    private String getObjectName(DownloadHeader header) {
        String name = Hashing.md5()
                .hashString(header.getUrl(), Charsets.UTF_8)
                .toString();
        String subtype = header.getSubtype();
        MediaType mediaType = header.getMediaType();
        if (StringUtils.isEmpty(subtype) && !MediaType.OCTET_STREAM.equals(mediaType)) {
            if (MediaType.QUICKTIME.is(mediaType)) {
                subtype = ".mov";
            } else {
                subtype = "." + mediaType.subtype();
            }
        }

        // Taken from the local clock when the key is made, so the same URL uploaded on two days
        // lands under two keys.
        String yyyyMMdd = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return DirPrefix.concat("/").concat(yyyyMMdd).concat("/").concat(name).concat(subtype);
    }

    /**
     * Returns a lazy flux; the atomics are created per call and shared by the callbacks of this
     * one request: expected size, bytes received, bytes since the last progress report, and the
     * redirect cookie.
     */
    private Flux<ByteBuf> download(String url, Map<String, String> extHeaders, Consumer<AtomicInteger> incrSizeConsumer){
        log.info("准备下载链接: [{}]", url);
        AtomicLong size = new AtomicLong();
        AtomicLong total = new AtomicLong();
        AtomicInteger logLine = new AtomicInteger();
        AtomicReference<String> cookie = new AtomicReference<>();
        return DownloadClient
                .followRedirect((req, resp) -> {
                    // keep the cookie set by the redirect response for the next request
                    if (FOLLOW_REDIRECT_CODES.matcher(resp.status().codeAsText()).matches()) {
                        // Stores the first Set-Cookie value only; a redirect without one resets it
                        // to null, so the next hop sends no Cookie header.
                        cookie.set(resp.responseHeaders().get(HttpHeaderNames.SET_COOKIE));
                        return true;
                    }
                    return false;
                }, (headers, request) -> {
                    // Runs for each redirected request and forwards the cookie saved from the
                    // response that caused it.
                    if (StringUtils.isNotEmpty(cookie.get())) {
                        request.addHeader(HttpHeaderNames.COOKIE, cookie.get());
                    }
                })
                .headers(header -> {
                    if (extHeaders != null) {
                        log.info("下载链接自定义请求头: [{}]", extHeaders);
                        extHeaders.forEach(header::add);
                    }
                })
                .get()
                .uri(encode(url))
                .response((response, byteBufFlux) -> {
                    // Only 200 and 206 are accepted; any other status fails before the body is
                    // read.
                    WarnException.assertEq(response.status() == HttpResponseStatus.OK
                                    || response.status() == HttpResponseStatus.PARTIAL_CONTENT,
                            "链接下载失败,Size: [" + size + "]Total :[" + total + "] RespStatus: [" + response.status()+"]");
                    String length = response.responseHeaders().get("Content-Length");
                    // parseLong throws if Content-Length is missing or not a number; the value is
                    // the target for the final progress report.
                    size.set(Long.parseLong(length));
                    ErrorException.assertEq(size.get() > 0,
                            "链接大小为0, Url: [" + url + "], RespStatus: [" + response.status() + "]");
                    log.info("链接下载开始, Size: [{}], Url: [{}], RespStatus: [{}]",
                            size, url, response.status());
                    // retain() keeps each buffer alive past reactor-netty's own release after
                    // delivery, leaving one reference per buffer with whoever consumes the flux.
                    return  byteBufFlux.retain().doOnNext(
                            byteBuf -> {
                                WarnException.assertEq(response.status() == HttpResponseStatus.OK
                                                || response.status() == HttpResponseStatus.PARTIAL_CONTENT,
                                        "链接下载失败,Size: [" + size + "]Total :[" + total
                                                + "] RespStatus: [" + response.status()+"],"
                                                +"RespBody: [" + new String(ByteBufUtil.getBytes(byteBuf))
                                                + "]");
                                // Checks and clears the interrupt flag per chunk, ending the
                                // stream with CloseException.
                                if(Thread.interrupted()){
                                    throw  new CloseException("链接下载中断，Url: " +
                                            "[" + url + "]");
                                }
                                // report progress every 2 MB and once the whole content has arrived
                                int lineSize = logLine.addAndGet(byteBuf.writerIndex());
                                long totalSize = total.addAndGet(byteBuf.writerIndex());
                                if(lineSize > 2 * 1024 * 1024
                                        || totalSize >= size.get()){
                                    // The consumer gets the live counter, which is zeroed right
                                    // after, so it has to read the value inside accept.
                                    incrSizeConsumer.accept(logLine);
                                    logLine.set(0);
                                }
                            });
                });
    }

    /**
     * Sends a GET with the same redirect and cookie handling as download, but response() reads
     * only the status and headers. It returns url, length and Content-Type, or null when no
     * response is emitted.
     */
    public DownloadHeader getDownloadHeader(String url, Map<String, String> extHeaders) {
        log.info("准备预下载链接: [{}]", url);
        AtomicReference<String> cookie = new AtomicReference<>();
        return CommonClient
                .followRedirect((httpClientRequest, resp) -> {
                    if (FOLLOW_REDIRECT_CODES.matcher(resp.status().codeAsText()).matches()) {
                        cookie.set(resp.responseHeaders().get(HttpHeaderNames.SET_COOKIE));
                        return true;
                    }
                    return false;
                }, (headers, request) -> {
                    if (StringUtils.isNotEmpty(cookie.get())) {
                        request.addHeader(HttpHeaderNames.COOKIE, cookie.get());
                    }
                })
                .headers(header -> {
                    if (extHeaders != null) {
                        log.info("预下载链接自定义请求头: [{}]", extHeaders);
                        extHeaders.forEach(header::add);
                    }
                })
                .get()
                .uri(encode(url))
                .response()
                .map(response -> {
                    WarnException.assertEq(response.status() == HttpResponseStatus.OK
                                    || response.status() == HttpResponseStatus.PARTIAL_CONTENT,
                            "链接预下载失败,RespStatus: [" + response.status()+"]");
                    String contentType = response.responseHeaders().get("Content-Type");
                    String contentLength = response.responseHeaders().get("Content-Length");
                    // A missing header becomes 0 and fails the size check below.
                    Long length = Optional.ofNullable(contentLength)
                            .map(Long::parseLong).orElse(0L);
                    ErrorException.assertEq(length > 0, "预下载链接大小为0，不支持下载, Url: ["+ url +"], RespStatus: [" + response.status() + "]");
                    DownloadHeader result = DownloadHeader.builder()
                            .url(url)
                            .contentLength(length)
                            .contentType(contentType)
                            .build();
                    log.info("链接预下载完成, Header: [{}], Url: [{}], RespStatus: [{}]",
                            result, url, response.status());
                    return result;
                })
                .blockOptional()
                .orElse(null);
    }

    /**
     * Only spaces are escaped, so "a b.mp4" becomes "a%20b.mp4"; other characters pass through
     * unchanged.
     */
    private String encode(String url){
        return url.replace(" ", "%20");
    }

}
