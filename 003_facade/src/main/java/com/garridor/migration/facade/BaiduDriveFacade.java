package com.garridor.migration.facade;

import com.garridor.migration.facade.vo.baidudrive.ExtractResp;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;
import com.garridor.migration.facade.vo.baidudrive.MigrationRequest;
import com.garridor.migration.facade.vo.baidudrive.MigrationResponse;
import com.garridor.migration.facade.vo.baidudrive.UrlParseResp;
import com.garridor.migration.facade.vo.migration.ProgressResponse;

import java.util.List;

/**
 * Every operation answers through a Result wrapper; the Void ones report only the outcome and
 * carry no payload.
 */
public interface BaiduDriveFacade {

    com.garridor.common.util.result.Result<Void> auth(String openKey, String accessToken, String refreshToken);

    com.garridor.common.util.result.Result<UrlParseResp> parseUrl(String url);

    com.garridor.common.util.result.Result<ExtractResp> extract(String shareUrl, String pwd, Long sessionId);

    com.garridor.common.util.result.Result<ListResp> list(ListRequest request);

    com.garridor.common.util.result.Result<List<FileInfoResp>> tree(String dir, List<Long> fileIds);

    /**
     * Takes a batch and answers with a list of MigrationResponse, one list for the whole batch.
     */
    com.garridor.common.util.result.Result<List<MigrationResponse>> migrate(List<MigrationRequest> request);

    com.garridor.common.util.result.Result<Void> remigrate(List<Long> ossTokenId);

    /**
     * Progress and close both work on a batch of task ids, so one call can cover several tasks.
     */
    com.garridor.common.util.result.Result<List<ProgressResponse>> progress(List<Long> taskIds);

    com.garridor.common.util.result.Result<Void> close(List<Long> taskIds);

    com.garridor.common.util.result.Result<Void> bind(String openKey, Long userId);
}
