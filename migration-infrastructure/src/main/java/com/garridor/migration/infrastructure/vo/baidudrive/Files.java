package com.garridor.migration.infrastructure.vo.baidudrive;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A page of a drive folder listing.
 */
@Getter
@Builder(toBuilder = true)
public class Files {
    private final int errno;
    private final List<FileInfo> list;
    private final Boolean hasMore;
}
