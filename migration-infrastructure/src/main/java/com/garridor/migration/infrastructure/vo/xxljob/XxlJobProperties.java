package com.garridor.migration.infrastructure.vo.xxljob;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @title: Xxl-Job配置
 */
@ConfigurationProperties(prefix = "xxl.job")
@Data
public class XxlJobProperties {

  /**
   * xxl-job控制台地址
   */
  private String adminAddresses;

  /**
   * 应用名
   */
  private String appname;

  /**
   * 端口
   */
  private int port;

  /**
   * 日志存放目录
   */
  private String logPath;

  /**
   * 日志保留天数
   */
  private int logRetentionDays;
}
