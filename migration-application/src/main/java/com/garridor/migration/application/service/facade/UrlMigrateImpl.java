/*
 * Serves a Triple-protocol Dubbo call that migrates a list of URLs and streams back one result
 * list for them. migrateSync turns each requested URL into a sync UrlMigrate that shares the
 * request's channel and creater. It starts them through UrlMigrationService and hands the returned
 * migration ids to awaitSyncMigrateResult. The result callback sends one MigrateRespList, and
 * onCompleted follows. Any failure instead ends the call with a single onError: WarnException maps
 * to UNAVAILABLE and anything else to INTERNAL.
 */
package com.garridor.migration.application.service.facade;

import com.garridor.migration.domain.entity.migration.MigrationRecord;
import com.garridor.migration.domain.entity.migration.UrlMigrationRecord;
import com.garridor.migration.domain.service.UrlMigrationService;
import com.garridor.migration.domain.vo.migration.UrlMigrate;
import com.garridor.migration.facade.DubboUrlMigrateTriple;
import com.garridor.migration.facade.MigrateRespList;
import com.garridor.migration.facade.MigrateUrlReq;
import com.garridor.migration.infrastructure.common.exception.WarnException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.dubbo.common.stream.StreamObserver;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.dubbo.rpc.StatusRpcException;
import org.apache.dubbo.rpc.TriRpcStatus;
import org.apache.dubbo.rpc.protocol.tri.observer.ServerCallToObserverAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DubboService(protocol = "tri")
public class UrlMigrateImpl extends DubboUrlMigrateTriple.UrlMigrateImplBase {

    private static final Logger log = LoggerFactory.getLogger(UrlMigrateImpl.class);

    private final UrlMigrationService urlMigrationService;

    public UrlMigrateImpl(UrlMigrationService urlMigrationService) {
        this.urlMigrationService = urlMigrationService;
    }

    @Override
    public void migrateSync(MigrateUrlReq request, StreamObserver<MigrateRespList> responseObserver) {
        try {
            // An empty URL list is rejected with the message "urls is empty", which the catch
            // below turns into the UNAVAILABLE description the client sees.
            WarnException.assertEq(!request.getUrlList().isEmpty(), "urls is empty");
            List<UrlMigrate> urls = request.getUrlList().stream()
                    .map(url -> UrlMigrate.builder().url(url)
                            .channel(request.getChannel())
                            .creater(request.getCreater())
                            .sync(true)
                            .build()).collect(Collectors.toList());
            // The ids keep the order of the records that migrate returns, and they are what the
            // result wait is keyed on.
            List<Long> migrationIds = urlMigrationService.migrate(urls).stream()
                    .map(MigrationRecord::getMigrationId)
                    .collect(Collectors.toList());
            // The first callback builds one entry per returned record; the second rethrows a wait
            // failure as a WarnException, which the catch below sends as UNAVAILABLE carrying its
            // message.
            urlMigrationService.awaitSyncMigrateResult(migrationIds, list -> {
                MigrateRespList.Builder builder = MigrateRespList.newBuilder();
                for (UrlMigrationRecord record : list) {
                    // A null destination path or md5 is sent as an empty string because
                    // protobuf-generated setters reject null. The status is sent as its numeric
                    // code.
                    builder.addListBuilder()
                            .setUrl(record.getUrl())
                            .setChannel(record.getChannel())
                            .setStatusValue(record.getStatus().getCode())
                            .setMigrationUrl(Objects.toString(record.destPath(), ""))
                            .setMd5(Objects.toString(record.getMd5(), ""))
                            .setSize(record.getSize())
                            .build();
                }
                // do not answer a call the client has already cancelled
                if (responseObserver instanceof ServerCallToObserverAdapter) {
                    ServerCallToObserverAdapter<?> serverCallToObserverAdapter = (ServerCallToObserverAdapter<?>) responseObserver;
                    boolean cancelled = serverCallToObserverAdapter.cancellationContext.isCancelled();
                    // A cancelled call throws WarnException here, which skips both onNext and
                    // onCompleted and lands in the UNAVAILABLE branch.
                    WarnException.assertEq(!cancelled, "cancelled");
                }

                responseObserver.onNext(builder.build());
            }, ex -> {
                throw WarnException.warn(ex.getMessage(), ex);
            });
            // Completed only when no error was sent, so the call ends with one terminal signal.
            responseObserver.onCompleted();
        } catch (WarnException ex) {
            log.warn("migrateSync error, request: [{}], error: [{}]", request, ex.getMessage());
            // The exception message becomes the gRPC status description, so validation and wait
            // failures reach the client as readable text.
            responseObserver.onError(new StatusRpcException(TriRpcStatus.UNAVAILABLE.withDescription(ex.getMessage())));
        } catch (Throwable ex) {
            // Unexpected failures are logged with their stack trace, whereas the branch above logs
            // only the message.
            log.error("migrateSync error, request: [{}]", request, ex);
            responseObserver.onError(new StatusRpcException(TriRpcStatus.INTERNAL.withDescription(ex.getMessage())));
        }
    }
}
