/*
 * Boots the Spring context over the whole migration package tree and exports the beans under the
 * facade package as Dubbo services. It registers the MyBatis mappers of the infrastructure layer
 * and binds the RocketMQ and xxl-job settings into beans that configuration methods take as
 * parameters.
 */
package com.garridor.migration.application;

import com.garridor.migration.infrastructure.vo.rocketmq.RocketProperties;
import com.garridor.migration.infrastructure.vo.xxljob.XxlJobProperties;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * Starts the migration back end: the Dubbo services, the RocketMQ listeners and the xxl-job
 * executor.
 */
@SpringBootApplication(scanBasePackages = "com.garridor.migration")
@EnableDubbo(scanBasePackages = "com.garridor.migration.application.service.facade")
@MapperScan("com.garridor.migration.infrastructure.service.mybatis")
@EnableConfigurationProperties({RocketProperties.class, XxlJobProperties.class})
public class MigrationApplication {

    public static void main(String[] args) {
        SpringApplication.run(MigrationApplication.class, args);
    }
}
