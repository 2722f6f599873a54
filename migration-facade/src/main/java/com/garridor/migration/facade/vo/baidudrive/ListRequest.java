/*
 * Holds a listing query of a path, an optional file-type filter and paging, whose getters
 * substitute defaults so callers never receive null paging values.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 文件列表查询
 */
@Data
@ToString
@Accessors(chain = true)
@EqualsAndHashCode
public class ListRequest implements Serializable {

    private String path;

    private Set<String> filetypes;

    private Integer pageIndex;

    private Integer pageSize;

    public Integer getPageIndex() {
        // An unset index defaults to page 1.
        return Optional.ofNullable(pageIndex).orElse(1);
    }

    public Integer getPageSize() {
        // An unset size defaults to 100 items per page.
        return Optional.ofNullable(pageSize).orElse(100);
    }
}
