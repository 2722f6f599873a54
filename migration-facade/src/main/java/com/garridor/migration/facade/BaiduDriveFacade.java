/*
 * Declares remote operations whose outcomes all come back wrapped in Result. The operations cover
 * authorising with a redirect URI and code, parsing a shared URL and extracting it with a
 * password, and listing or walking files. They also start, restart, track, close and bind
 * migrations by account or id.
 */
package com.garridor.migration.facade;

import com.garridor.common.util.result.Result;
import com.garridor.migration.facade.vo.baidudrive.ExtractResp;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;
import com.garridor.migration.facade.vo.baidudrive.MigrationRequest;
import com.garridor.migration.facade.vo.baidudrive.MigrationResponse;
import com.garridor.migration.facade.vo.baidudrive.UrlParseResp;
import com.garridor.migration.facade.vo.migration.ProgressResponse;

import java.util.List;

public interface BaiduDriveFacade {

    Result<Void> auth(String redirectUri, String authCode, String account);

    Result<UrlParseResp> parseUrl(String url);

    Result<ExtractResp> extract(String url, String pwd, Long creater);

    Result<ListResp> list(ListRequest request);

    Result<List<FileInfoResp>> tree(String rootPath, List<Long> fsIds);

    /**
     * Takes a list of requests and returns a list of responses, so one call can start several
     * migrations.
     */
    Result<List<MigrationResponse>> migrate(List<MigrationRequest> request);

    Result<Void> remigrate(List<Long> migrationIds);

    /**
     * Progress and close both work on a batch of migration ids, so one call can cover several migrations.
     */
    Result<List<ProgressResponse>> progress(List<Long> migrationIds);

    Result<Void> close(List<Long> migrationIds);

    Result<Void> bind(String account, Long size);
}
