/*
 * Declares the operations offered for migrating URLs: reading their headers, migrating several
 * with one shared header map, and starting migrations whose ids are then used to restart, poll or
 * close them.
 */
package com.garridor.migration.facade;

import com.garridor.common.util.result.Result;
import com.garridor.migration.facade.vo.migration.ProgressResponse;
import com.garridor.migration.facade.vo.url.MigrationRequest;
import com.garridor.migration.facade.vo.url.MigrationResponse;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncReq;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncResp;
import com.garridor.migration.facade.vo.url.UrlHeaderResp;

import java.util.List;

/**
 * Migration of plain URLs into OSS. Every operation answers through a Result wrapper.
 */
public interface UrlFacade {

    Result<List<UrlHeaderResp>> getHeaders(List<String> urls);

    Result<List<MigrationSupportSyncResp>> migrateSupportSync(MigrationSupportSyncReq request);

    /**
     * Each MigrationResponse carries a migrationId of the kind that remigrate, progress and close
     * take.
     */
    Result<List<MigrationResponse>> migrate(List<MigrationRequest> request);

    Result<Void> remigrate(List<Long> migrationIds);

    Result<List<ProgressResponse>> progress(List<Long> migrationIds);

    Result<Void> close(List<Long> migrationIds);
}
