package com.garridor.migration.infrastructure.vo.rocketmq;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @title: rocket配置
 */
@ConfigurationProperties(prefix = "rocketmq")
@Data
public class RocketProperties {

  /**
   * rocketmq 地址
   */
  private String endpoints;

}
