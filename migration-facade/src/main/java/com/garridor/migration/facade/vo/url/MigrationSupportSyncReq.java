/*
 * Groups the URL requests to migrate with one header map that is shared by all of them.
 */
package com.garridor.migration.facade.vo.url;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 支持同步的链接转存请求, headers are sent with every download
 */
@Data
@Accessors(chain = true)
public class MigrationSupportSyncReq implements Serializable {

    private List<MigrationRequest> urls;

    private Map<String, String> headers;
}
