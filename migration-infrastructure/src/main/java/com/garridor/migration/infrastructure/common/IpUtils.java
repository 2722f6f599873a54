/*
 * Fetches the machine's public IP from an external lookup service on first use and caches it for
 * later calls.
 */
package com.garridor.migration.infrastructure.common;

import com.google.common.base.Charsets;
import com.google.gson.JsonParser;
import com.garridor.migration.infrastructure.common.reactor.ReactorHttpUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import reactor.core.publisher.Mono;

@Slf4j
public class IpUtils {


    /**
     * Volatile so that the double-checked read outside the lock sees a value written by another
     * thread.
     */
    private static volatile String PublicIp = "";
    private static final Object PublicIpLock = new Object();

    public static String getPublicIp() {
        log.info("查询公网Ip");
        if (StringUtils.isEmpty(PublicIp)) {
            synchronized (PublicIpLock) {
                if (PublicIp == null || PublicIp.isEmpty()) {
                    log.info("获取公网Ip");
                    // Blocks the caller until the response arrives. Any error is logged and yields
                    // null, which the emptiness check treats as missing, so a later call tries
                    // again.
                    PublicIp = ReactorHttpUtils.build("https://www.ip.cn")
                            .get()
                            .uri("/api/index?ip=&type=0")
                            .responseSingle((response, byteBufMono) -> byteBufMono.asString(Charsets.UTF_8))
                            .map(body -> {
                                log.info("获取公网Ip:{}", body);
                                // Expects a JSON object body and takes its ip field as a string.
                                return JsonParser.parseString(body).getAsJsonObject().get("ip").getAsString();
                            })
                            .onErrorResume(throwable -> {
                                log.error("获取公网Ip失败", throwable);
                                return Mono.empty();
                            })
                            .blockOptional()
                            .orElse(null);
                    log.info("获取公网Ip:{}", PublicIp);
                }
            }
        }
        return PublicIp;
    }

}
