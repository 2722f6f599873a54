package com.garridor.migration.facade.vo.url;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * url请求header的封装
 */
@Data@Accessors(chain = true)
public class UrlHeaderResp implements Serializable {

  /**
   * 请求url
   */
  private String url;

  /**
   * 内容长度
   */
  private long contentLength;

  /**
   * 内容类型 对应http的 content-type
   */
  private String contentType;

  /**
   * 是否可用
   */
  private boolean valid;

  /**
   * 校验失败的原因
   */
  private String invalidReason;
}
