package com.garridor.migration.facade;

import org.apache.dubbo.common.stream.StreamObserver;

/**
 * Dubbo triple interface of the UrlMigrate service; DubboUrlMigrateTriple binds it to the
 * protobuf messages.
 */
public interface UrlMigrate {

    void migrateSync(MigrateUrlReq request, StreamObserver<MigrateRespList> responseObserver);
}
