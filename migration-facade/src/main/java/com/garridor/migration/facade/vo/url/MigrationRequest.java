/*
 * Asks to migrate one URL, tagged with a channel and the id of its creater.
 */
package com.garridor.migration.facade.vo.url;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 链接转存请求
 */
@Data
@Accessors(chain = true)
public class MigrationRequest implements Serializable {

    private String url;

    private String channel;

    private long creater;
}
