/*
 * Builds Reactor Netty HTTP clients with their own connection pools, plus a shared download client
 * whose traffic passes through one global bandwidth limiter. modDownloadLimit retunes that limiter
 * for every download connection at once.
 */
package com.garridor.migration.infrastructure.common.reactor;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.time.Duration;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

@Slf4j
public class ReactorHttpUtils {

    /**
     * Declared before DownloadClient because static fields initialise in textual order. Limits of
     * 0 mean no shaping.
     */
    private static final GlobalTrafficShapingHandler DownloadTrafficShapingHandler = buildGlobalTrafficShapingHandler(0, 0);

    public static final HttpClient DownloadClient = download();

    /**
     * 构建http连接池
     *
     * @return HttpClient
     */
    public static HttpClient build(String baseurl) {
        // Each call builds a fresh pool of up to 200 connections, so clients from separate calls
        // share no connections.
        ConnectionProvider provider = ConnectionProvider
                //连接池名称
                .builder("custom")
                // 连接池中的最大连接数
                .maxConnections(200)
                // 以后进先出的方式获取空闲连接
                .lifo()
                // 在被清除之前，连接可以在池中空闲多长时间
                .maxIdleTime(Duration.ofSeconds(6))
                // 连接池中等待获取连接的pending队列最大数量，-1 表示不限制
                .pendingAcquireMaxCount(-1)
                // 连接池获取连接超时时间(连接繁忙依旧需要等待)
                .pendingAcquireTimeout(Duration.ofSeconds(10))
                // 后台检查空闲连接的频率，空闲时间超过maxIdleTime的连接会被清除
                .evictInBackground(Duration.ofSeconds(120))
                .build();

        HttpClient client = HttpClient.create(provider)
                //DNS解析器
                .resolver(DefaultAddressResolverGroup.INSTANCE)
                .responseTimeout(Duration.ofMinutes(10));

        if (StringUtils.isNotEmpty(baseurl)) {
            client = client.baseUrl(baseurl);
        }

        return client;
    }


    private static HttpClient download() {
        ConnectionProvider provider = ConnectionProvider
                //连接池名称
                .builder("custom")
                // 连接池中的最大连接数
                .maxConnections(200)
                // 以后进先出的方式获取空闲连接
                .lifo()
                // 在被清除之前，连接可以在池中空闲多长时间
                .maxIdleTime(Duration.ofSeconds(6))
                // 连接池中等待获取连接的pending队列最大数量，-1 表示不限制
                .pendingAcquireMaxCount(-1)
                // 连接池获取连接超时时间(连接繁忙依旧需要等待)
                .pendingAcquireTimeout(Duration.ofSeconds(10))
                // 后台检查空闲连接的频率，空闲时间超过maxIdleTime的连接会被清除
                .evictInBackground(Duration.ofSeconds(120))
                .build();

        // 使用下载限流器，使 modDownloadLimit 的调整作用于下载客户端
        return HttpClient.create(provider)
                .doOnConnected(connection -> {
                    // Added first in the pipeline so the shaper counts bytes before other
                    // handlers. The instance is shared, so its limits cap the combined rate of all
                    // download connections.
                    connection.addHandlerFirst(DownloadTrafficShapingHandler);
                })
                //DNS解析器
                .resolver(DefaultAddressResolverGroup.INSTANCE);
    }

    /**
     * Values go straight to the handler as bytes per second: modDownloadLimit(128_000, 0) caps
     * writes at 128,000 B/s and leaves reads unlimited.
     */
    public static void modDownloadLimit(int writeLimit, int readLimit) {
        DownloadTrafficShapingHandler.setWriteLimit(writeLimit);
        DownloadTrafficShapingHandler.setReadLimit(readLimit);
    }

    private static GlobalTrafficShapingHandler buildGlobalTrafficShapingHandler(int writeLimit, int readLimit) {

        log.info("创建全局限流 writeLimit:{}, readLimit:{}", writeLimit, readLimit);
        // Inputs are scaled by 128,000, so 8 gives 1,024,000 B/s. In int arithmetic, inputs above
        // 16777 overflow.
        writeLimit = 128_000 * writeLimit;
        readLimit = 128_000 * readLimit;

        // The last two arguments are the check interval and the maximum wait, in milliseconds.
        // Counters refresh every second, and a delayed write waits at most 6 seconds.
        return new GlobalTrafficShapingHandler(Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setName("global-traffic-shaper-executor");
            return thread;
        }), writeLimit, readLimit, 1000, 6000);
    }
}
