/*
 * Reads and changes the machine count of one named service through an HTTP scaling API, blocking
 * on each call. getEciGroupNumber posts the service name and returns the current count.
 * modifyEciGroupNumber reads that count first, clamps the requested count against it and the
 * configured bounds, then posts the result through invokeModifyEciGroupNumber. The service name,
 * bounds and base URL are fixed at construction from configuration.
 */
package com.garridor.migration.infrastructure.service.mogicbase;

import com.google.gson.reflect.TypeToken;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.common.exception.WarnException;
import com.garridor.migration.infrastructure.common.reactor.ReactorHttpUtils;
import com.garridor.migration.infrastructure.vo.mogicbase.EciGroupNumberReq;
import com.garridor.migration.infrastructure.vo.mogicbase.EciGroupNumberResp;
import com.garridor.migration.infrastructure.vo.mogicbase.ModifyEciGroupNumberReq;
import com.garridor.migration.infrastructure.vo.mogicbase.Result;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Service
public class ECIService {

    private static final Logger log = LoggerFactory.getLogger(ECIService.class);

    private final HttpClient Client;

    private final String ServiceName;

    /**
     * Lower and upper bounds applied in modifyEciGroupNumber; they default to 1 and 9 when not
     * configured.
     */
    private final int MinEciNumber;
    private final int MaxEciNumber;

    /**
     * eci.serviceName has no default, so the property must be set; the client is built once with
     * the configured base URL and reused by both calls.
     */
    public ECIService(@Value("${eci.serviceName}") String serviceName,
                      @Value("${eci.minEciNumber:1}") int minEciNumber,
                      @Value("${eci.maxEciNumber:9}") int maxEciNumber,
                      @Value("${eci.url:https://eci-scale.example}") String url) {
        this.ServiceName = serviceName;
        this.MinEciNumber = minEciNumber;
        this.MaxEciNumber = maxEciNumber;
        Client = ReactorHttpUtils.build(url);
    }

    /**
     * Requires HTTP 200 and a body code of 200, each checked with WarnException.assertEq, then
     * returns data.number from the parsed Result. An empty response yields 0.
     */
    public int getEciGroupNumber(){
        EciGroupNumberReq request = EciGroupNumberReq.builder()
                .serviceName(ServiceName).build();
        // The request JSON carries only the service name.
        ByteBuf byteBuf = Unpooled.wrappedBuffer(GsonUtils.gson.toJson(request).getBytes());
        return Client
                .headersWhen(header -> {
                    header.add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .post()
                .uri("/api/GetEciGroupNumber")
                .send(Mono.just(byteBuf))
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("获取ECI服务机器数, Response Status: [{}], Response Body: [{}]", response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "获取ECI服务机器数失败");
                        })
                        .map(body -> {
                            // The anonymous TypeToken keeps the generic type, so Gson can build
                            // Result<EciGroupNumberResp> and not a raw map.
                            Result<EciGroupNumberResp> result = GsonUtils.gson.fromJson(body, new TypeToken<Result<EciGroupNumberResp>>() {
                            }.getType());
                            WarnException.assertEq(result.getCode() == 200, "获取ECI服务机器数失败，Result: [" + result + "]");
                            return result.getData().getNumber();
                        }))
                .blockOptional()
                .orElse(0);
    }

    /**
     * Growth is capped at 10 above the current count, shrinking is floored at MinEciNumber, and
     * every result is capped at MaxEciNumber. Returns whether the modify call reported code 200.
     */
    public boolean modifyEciGroupNumber(int number){
        int eciGroupNumber = getEciGroupNumber();
        int finalNumber;
        // grow by at most 10 at a time, never below the minimum or above the maximum
        if(number > eciGroupNumber){
            int incrNumber = number - eciGroupNumber;
            // With 3 machines and a request of 20, the increase of 17 is cut to 10, giving 13.
            if(incrNumber > 10){
                finalNumber = eciGroupNumber + 10;
            } else {
                finalNumber = eciGroupNumber + incrNumber;
            }
        } else {
            // Also covers a request equal to the current count; a request of 0 with minimum 1
            // becomes 1.
            finalNumber = Math.max(number, MinEciNumber);
        }
        // The cap applies to both branches: the 13 above becomes 9 with the default maximum.
        finalNumber = Math.min(finalNumber, MaxEciNumber);
        log.info("修改ECI服务机器数, serviceName: [{}], 需要机器数: [{}]," +
                        " 基础机器数: [{}], 最总提交机器数: [{}]"
                ,ServiceName
                , number
                , eciGroupNumber
                , finalNumber);
        return invokeModifyEciGroupNumber(finalNumber);
    }

    /**
     * Posts the service name and target count; a non-200 HTTP status raises through
     * WarnException.assertEq. A body code other than 200 gives false, as does an empty response.
     */
    private boolean invokeModifyEciGroupNumber(int number){
        ModifyEciGroupNumberReq request = ModifyEciGroupNumberReq.builder()
                .serviceName(ServiceName)
                .number(number).build();
        ByteBuf byteBuf = Unpooled.wrappedBuffer(GsonUtils.gson.toJson(request).getBytes());
        return Client
                .headersWhen(header -> {
                    header.add("Content-type", "application/json");
                    return Mono.just(header);
                })
                .post()
                .uri("/api/ModifyEciGroupNumber")
                .send(Mono.just(byteBuf))
                .responseSingle((response, byteBufMono) -> byteBufMono.asString(StandardCharsets.UTF_8)
                        .doOnNext(body -> {
                            log.info("修改ECI服务机器数, Response Status: [{}], Response Body: [{}]", response.status(), body);
                            WarnException.assertEq(response.status() == HttpResponseStatus.OK, "修改ECI服务机器数失败");
                        })
                        .map(body -> {
                            Result<Void> result = GsonUtils.gson.fromJson(body, new TypeToken<Result<Void>>() {
                            }.getType());
                            return result.getCode() == 200;
                        }))
                .blockOptional()
                .orElse(false);
    }

}
