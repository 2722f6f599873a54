/*
 * Extends MigrationRecord with the source URL, its MD5 and the download headers kept as a JSON
 * string. getHeadersMap and setHeadersMap convert between that string and a map through the shared
 * Gson instance.
 */
package com.garridor.migration.domain.entity.migration;

import com.google.gson.reflect.TypeToken;
import com.garridor.migration.infrastructure.common.GsonUtils;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@ToString
public class UrlMigrationRecord extends MigrationRecord {
    private String url;
    private String urlMd5;
    private String headers; // json

    /**
     * The request headers sent with the download, null when none were stored.
     */
    public Map<String, String> getHeadersMap() {
        return GsonUtils.gson.fromJson(headers, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public UrlMigrationRecord setHeadersMap(Map<String, String> headersMap) {
        // A null map stores null, so a later getHeadersMap reads null back rather than an empty
        // map.
        this.headers = headersMap == null ? null : GsonUtils.gson.toJson(headersMap);
        return this;
    }
}
