/*
 * Wires a Triple-protocol service named by SERVICE_NAME into Dubbo, with a client stub and a
 * server base class built around one server-streaming method, migrateSync. The static block
 * registers the protobuf schema, the stub supplier and the service descriptor when the class
 * loads, so Dubbo can build stubs by name. On the client, newStub wraps an invoker in
 * UrlMigrateStub, which sends each call through migrateSyncMethod. On the server, a subclass of
 * UrlMigrateImplBase overrides migrateSync, and getInvoker routes incoming calls on that method
 * name to it. The two static descriptors are the state both sides share.
 */
package com.garridor.migration.facade;

import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.stream.StreamObserver;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.PathResolver;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.ServerService;
import org.apache.dubbo.rpc.TriRpcStatus;
import org.apache.dubbo.rpc.model.MethodDescriptor;
import org.apache.dubbo.rpc.model.ServiceDescriptor;
import org.apache.dubbo.rpc.model.StubMethodDescriptor;
import org.apache.dubbo.rpc.model.StubServiceDescriptor;
import org.apache.dubbo.rpc.stub.ServerStreamMethodHandler;
import org.apache.dubbo.rpc.stub.StubInvocationUtil;
import org.apache.dubbo.rpc.stub.StubInvoker;
import org.apache.dubbo.rpc.stub.StubMethodHandler;
import org.apache.dubbo.rpc.stub.StubSuppliers;

@SuppressWarnings({"all"})
public final class DubboUrlMigrateTriple {

    // This name forms the call path, e.g. "/com.garridor.migration.facade.UrlMigrate/migrateSync", so
    // client and server must use the same value.
    public static final String SERVICE_NAME = "com.garridor.migration.facade.UrlMigrate";

    // This field is declared before the static block because static initialisers run in textual
    // order and the block reads it.
    private static final StubServiceDescriptor serviceDescriptor =
            new StubServiceDescriptor(SERVICE_NAME, UrlMigrate.class);

    static {
        org.apache.dubbo.rpc.protocol.tri.service.SchemaDescriptorRegistry.addSchemaDescriptor(
                SERVICE_NAME, com.garridor.migration.facade.UrlMigrateOuterClass.getDescriptor());
        StubSuppliers.addSupplier(SERVICE_NAME, DubboUrlMigrateTriple::newStub);
        StubSuppliers.addSupplier(SERVICE_NAME, DubboUrlMigrateTriple::newStub);
        StubSuppliers.addDescriptor(SERVICE_NAME, serviceDescriptor);
        StubSuppliers.addDescriptor(SERVICE_NAME, serviceDescriptor);
    }

    @SuppressWarnings("all")
    public static UrlMigrate newStub(Invoker<?> invoker) {
        // The cast is unchecked, so the invoker Dubbo supplies must actually serve UrlMigrate.
        return new UrlMigrateStub((Invoker<UrlMigrate>) invoker);
    }

    // SERVER_STREAM means one MigrateUrlReq goes in and a stream of MigrateRespList comes back.
    // Both sides serialise with protobuf toByteArray, and each side parses with its own type's
    // parseFrom.
    private static final StubMethodDescriptor migrateSyncMethod =
            new StubMethodDescriptor(
                    "migrateSync",
                    com.garridor.migration.facade.MigrateUrlReq.class,
                    com.garridor.migration.facade.MigrateRespList.class,
                    serviceDescriptor,
                    MethodDescriptor.RpcType.SERVER_STREAM,
                    obj -> ((Message) obj).toByteArray(),
                    obj -> ((Message) obj).toByteArray(),
                    com.garridor.migration.facade.MigrateUrlReq::parseFrom,
                    com.garridor.migration.facade.MigrateRespList::parseFrom);

    public static class UrlMigrateStub implements UrlMigrate{
        private final Invoker<UrlMigrate> invoker;

        public UrlMigrateStub(Invoker<UrlMigrate> invoker) {
            this.invoker = invoker;
        }

        @Override
        public void migrateSync(MigrateUrlReq request, StreamObserver<MigrateRespList> responseObserver) {
            // Results reach the caller through responseObserver: onNext for each item, then either
            // onCompleted or onError.
            StubInvocationUtil.serverStreamCall(invoker, migrateSyncMethod , request, responseObserver);
        }

    }

    @SuppressWarnings("all")
    public static abstract class UrlMigrateImplBase implements UrlMigrate, ServerService<UrlMigrate> {

        /**
         * Turns a plain function into a streaming handler that emits a single onNext followed by
         * onCompleted. Any Throwable from the function is passed to onError instead, so the
         * observer always gets a terminal signal.
         */
        private <T, R> BiConsumer<T, StreamObserver<R>> syncToAsync(java.util.function.Function<T, R> syncFun) {
            return new BiConsumer<T, StreamObserver<R>>() {
                @Override
                public void accept(T t, StreamObserver<R> observer) {
                    try {
                        R ret = syncFun.apply(t);
                        observer.onNext(ret);
                        observer.onCompleted();
                    } catch (Throwable e) {
                        observer.onError(e);
                    }
                }
            };
        }

        @Override
        public final Invoker<UrlMigrate> getInvoker(URL url) {
            // Takes the default PathResolver from the URL's framework model so that the service's
            // method paths can be registered as native stubs.
            PathResolver pathResolver = url.getOrDefaultFrameworkModel()
                    .getExtensionLoader(PathResolver.class)
                    .getDefaultExtension();
            Map<String, StubMethodHandler<?, ?>> handlers = new HashMap<>();
            pathResolver.addNativeStub(  "/" + SERVICE_NAME + "/" + "migrateSync" );
            pathResolver.addNativeStub(  "/" + SERVICE_NAME + "/" + "migrateSyncAsync" );
            // The handler map is keyed by method name, so StubInvoker sends "migrateSync" calls to
            // this::migrateSync, which resolves to the subclass override.
            handlers.put(migrateSyncMethod.getMethodName(), new ServerStreamMethodHandler<>(this::migrateSync));
            return new StubInvoker<>(this, url, UrlMigrate.class, handlers);
        }

        @Override
        public void migrateSync(MigrateUrlReq request, StreamObserver<MigrateRespList> responseObserver) {
            // Stays in place until a subclass overrides it. A call then fails with UNIMPLEMENTED,
            // e.g. "Method /com.garridor.migration.facade.UrlMigrate/migrateSync is unimplemented".
            throw unimplementedMethodException(migrateSyncMethod);
        }

        @Override
        public final ServiceDescriptor getServiceDescriptor() {
            // Returns the same static descriptor that the static block registered, so the client
            // and server views of the service match.
            return serviceDescriptor;
        }
        /**
         * Builds the UNIMPLEMENTED status from the interface name and method name, which yields
         * the message that migrateSync throws.
         */
        private RpcException unimplementedMethodException(StubMethodDescriptor methodDescriptor) {
            return TriRpcStatus.UNIMPLEMENTED
                    .withDescription(String.format("Method %s is unimplemented",
                            "/" + serviceDescriptor.getInterfaceName() + "/" + methodDescriptor.getMethodName()))
                    .asException();
        }

    }

}
