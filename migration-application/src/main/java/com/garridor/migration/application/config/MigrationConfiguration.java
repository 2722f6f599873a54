/*
 * Builds the clients that need settings or a start-up step: a Lettuce Redis client from redis.uri,
 * a started RocketMQ producer and the xxl-job executor. It also adds a hook that hands the
 * configured Baidu accounts to BaiduDriveService once the context has wired that service.
 */
package com.garridor.migration.application.config;

import com.garridor.migration.infrastructure.service.baidudrive.BaiduDriveService;
import com.garridor.migration.infrastructure.vo.rocketmq.RocketProperties;
import com.garridor.migration.infrastructure.vo.xxljob.XxlJobProperties;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import io.lettuce.core.RedisClient;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The beans the services ask for that no class of theirs builds.
 */
@Configuration
public class MigrationConfiguration {

    /**
     * Spring calls shutdown when the context closes, which releases the client's connections and
     * threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedisClient redisClient(@Value("${redis.uri}") String uri) {
        return RedisClient.create(uri);
    }

    /**
     * The producer is started before it is returned, so beans that inject it can send at once; a
     * failed start throws MQClientException and stops the context from starting.
     */
    @Bean(destroyMethod = "shutdown")
    public DefaultMQProducer producer(RocketProperties properties) throws MQClientException {
        DefaultMQProducer producer = new DefaultMQProducer("garridor-migration-producer");
        producer.setNamesrvAddr(properties.getEndpoints());
        producer.start();
        return producer;
    }

    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(XxlJobProperties properties) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(properties.getAdminAddresses());
        executor.setAppname(properties.getAppname());
        executor.setPort(properties.getPort());
        executor.setLogPath(properties.getLogPath());
        executor.setLogRetentionDays(properties.getLogRetentionDays());
        return executor;
    }

    /**
     * Fills BaiduDriveService's account pool from the baidu.accounts settings.
     */
    @Bean
    public InitializingBean baiduAccountPool(BaiduDriveService baiduDriveService, Environment environment) {
        // Spring runs this lambda as afterPropertiesSet during startup. With no baidu.accounts
        // entries the bind result is empty and orElseGet gives an empty pool; otherwise each bound
        // entry becomes one AccountInfo, in the order of the settings.
        return () -> baiduDriveService.setAccountPool(Binder.get(environment)
                .bind("baidu.accounts", Bindable.listOf(Account.class))
                .orElseGet(List::of)
                .stream()
                .map(account -> BaiduDriveService.AccountInfo.builder()
                        .account(account.getAccount()).main(account.isMain()).ips(account.getIps()).build())
                .collect(Collectors.toList()));
    }

    @Data
    public static class Account {
        private String account;
        private boolean main;
        /**
         * Starts as an empty list, so an account without ips gives an empty list rather than null.
         */
        private List<String> ips = List.of();
    }
}
