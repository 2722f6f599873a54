/*
 * Declares one server-streaming gRPC method, migrateSync, which takes a single MigrateUrlReq and
 * streams back any number of MigrateRespList messages, and gives both client and server the pieces
 * to call or serve it. getMigrateSyncMethod lazily builds the one shared MethodDescriptor with
 * protobuf marshallers; the client stubs fetch it on each call, and getServiceDescriptor and
 * bindService register it. On the server, a subclass of UrlMigrateImplBase overrides migrateSync,
 * and bindService routes incoming calls to it through MethodHandlers by integer method id. Both
 * lazily built descriptors are published through volatile fields under the class lock, so every
 * caller shares one instance.
 */
package com.garridor.migration.facade;

@io.grpc.stub.annotations.GrpcGenerated
public final class UrlMigrateGrpc {

    /**
     * Private so this holder of static descriptors and stub factories cannot be instantiated.
     */
    private UrlMigrateGrpc() {
    }

    /**
     * Must equal the proto package plus service name. It prefixes the wire path, giving
     * "com.garridor.migration.facade.UrlMigrate/migrateSync".
     */
    public static final java.lang.String SERVICE_NAME = "com.garridor.migration.facade.UrlMigrate";

    // Static method descriptors that strictly reflect the proto.
    private static volatile io.grpc.MethodDescriptor<com.garridor.migration.facade.MigrateUrlReq,
            com.garridor.migration.facade.MigrateRespList> getMigrateSyncMethod;

    /**
     * Double-checked lazy initialisation. The first read skips the lock once the volatile field is
     * set. The second read inside the lock stops two racing threads from each building a
     * descriptor, so both return the same instance. The annotation's fullMethodName and the name
     * passed to generateFullMethodName below describe the same wire path and must stay equal.
     */
    @io.grpc.stub.annotations.RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "migrateSync",
            requestType = com.garridor.migration.facade.MigrateUrlReq.class,
            responseType = com.garridor.migration.facade.MigrateRespList.class,
            methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
    public static io.grpc.MethodDescriptor<com.garridor.migration.facade.MigrateUrlReq,
            com.garridor.migration.facade.MigrateRespList> getMigrateSyncMethod() {
        // Reading the volatile field once into a local means the value returned is exactly the one
        // that was checked for null, with no second volatile read on the fast path.
        io.grpc.MethodDescriptor<com.garridor.migration.facade.MigrateUrlReq, com.garridor.migration.facade.MigrateRespList> getMigrateSyncMethod;
        if ((getMigrateSyncMethod = UrlMigrateGrpc.getMigrateSyncMethod) == null) {
            synchronized (UrlMigrateGrpc.class) {
                if ((getMigrateSyncMethod = UrlMigrateGrpc.getMigrateSyncMethod) == null) {
                    // Sets the field and the local in one step. The marshallers use the default
                    // instances to parse wire bytes into request and response messages. The schema
                    // supplier lets reflection find this method by the name "migrateSync".
                    UrlMigrateGrpc.getMigrateSyncMethod = getMigrateSyncMethod =
                            io.grpc.MethodDescriptor.<com.garridor.migration.facade.MigrateUrlReq, com.garridor.migration.facade.MigrateRespList>newBuilder()
                                    .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
                                    .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "migrateSync"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                            com.garridor.migration.facade.MigrateUrlReq.getDefaultInstance()))
                                    .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                            com.garridor.migration.facade.MigrateRespList.getDefaultInstance()))
                                    .setSchemaDescriptor(new UrlMigrateMethodDescriptorSupplier("migrateSync"))
                                    .build();
                }
            }
        }
        return getMigrateSyncMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static UrlMigrateStub newStub(io.grpc.Channel channel) {
        // The factory hands the channel and call options to the private constructor;
        // AbstractStub.newStub uses it to create the stub with default CallOptions.
        io.grpc.stub.AbstractStub.StubFactory<UrlMigrateStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<UrlMigrateStub>() {
                    @java.lang.Override
                    public UrlMigrateStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new UrlMigrateStub(channel, callOptions);
                    }
                };
        return UrlMigrateStub.newStub(factory, channel);
    }

    /**
     * Creates a new blocking-style stub that supports all types of calls on the service
     */
    public static UrlMigrateBlockingStub newBlockingStub(
            io.grpc.Channel channel) {
        // Same factory pattern as newStub, producing the blocking variant whose migrateSync
        // returns an Iterator instead of using an observer.
        io.grpc.stub.AbstractStub.StubFactory<UrlMigrateBlockingStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<UrlMigrateBlockingStub>() {
                    @java.lang.Override
                    public UrlMigrateBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new UrlMigrateBlockingStub(channel, callOptions);
                    }
                };
        return UrlMigrateBlockingStub.newStub(factory, channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
     */
    public static UrlMigrateFutureStub newFutureStub(
            io.grpc.Channel channel) {
        // Same factory pattern; the returned stub declares no call methods of its own, so it
        // offers only what AbstractFutureStub provides.
        io.grpc.stub.AbstractStub.StubFactory<UrlMigrateFutureStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<UrlMigrateFutureStub>() {
                    @java.lang.Override
                    public UrlMigrateFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new UrlMigrateFutureStub(channel, callOptions);
                    }
                };
        return UrlMigrateFutureStub.newStub(factory, channel);
    }

    /**
     * Server-side base: a subclass overrides migrateSync and is registered with a server, which
     * calls bindService to get the routing table for this service.
     */
    public static abstract class UrlMigrateImplBase implements io.grpc.BindableService {

        /**
         * <pre>
         * 同步迁移
         * </pre>
         */
        public void migrateSync(com.garridor.migration.facade.MigrateUrlReq request,
                                io.grpc.stub.StreamObserver<com.garridor.migration.facade.MigrateRespList> responseObserver) {
            // Without an override, each call ends with an UNIMPLEMENTED status sent to the client
            // through responseObserver, and no messages are streamed.
            io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getMigrateSyncMethod(), responseObserver);
        }

        /**
         * Final so subclasses cannot change the routing. It pairs the method descriptor with a
         * server-streaming adapter around a MethodHandlers that holds this instance and
         * METHODID_MIGRATE_SYNC. That adapter then calls MethodHandlers.invoke, which calls back
         * into the overridden migrateSync.
         */
        @java.lang.Override
        public final io.grpc.ServerServiceDefinition bindService() {
            return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getMigrateSyncMethod(),
                            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
                                    new MethodHandlers<
                                            com.garridor.migration.facade.MigrateUrlReq,
                                            com.garridor.migration.facade.MigrateRespList>(
                                            this, METHODID_MIGRATE_SYNC)))
                    .build();
        }
    }

    /**
     * Async client: results arrive through the caller's StreamObserver. build is how the base
     * class copies the stub when options such as deadlines change.
     */
    public static final class UrlMigrateStub extends io.grpc.stub.AbstractAsyncStub<UrlMigrateStub> {
        private UrlMigrateStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @java.lang.Override
        protected UrlMigrateStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new UrlMigrateStub(channel, callOptions);
        }

        /**
         * <pre>
         * 同步迁移
         * </pre>
         */
        public void migrateSync(com.garridor.migration.facade.MigrateUrlReq request,
                                io.grpc.stub.StreamObserver<com.garridor.migration.facade.MigrateRespList> responseObserver) {
            // Opens a new ClientCall for each invocation and sends the single request. The
            // observer then gets onNext for each streamed MigrateRespList, followed by either
            // onCompleted or onError.
            io.grpc.stub.ClientCalls.asyncServerStreamingCall(
                    getChannel().newCall(getMigrateSyncMethod(), getCallOptions()), request, responseObserver);
        }
    }

    /**
     * Blocking client: migrateSync returns an iterator, and the calling thread waits on it for
     * each streamed response.
     */
    public static final class UrlMigrateBlockingStub extends io.grpc.stub.AbstractBlockingStub<UrlMigrateBlockingStub> {
        private UrlMigrateBlockingStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @java.lang.Override
        protected UrlMigrateBlockingStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new UrlMigrateBlockingStub(channel, callOptions);
        }

        /**
         * <pre>
         * 同步迁移
         * </pre>
         */
        public java.util.Iterator<com.garridor.migration.facade.MigrateRespList> migrateSync(
                com.garridor.migration.facade.MigrateUrlReq request) {
            // hasNext and next block until the next streamed message or the end of the stream. A
            // failing call status surfaces as an exception from the iterator, not from this
            // method.
            return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
                    getChannel(), getMigrateSyncMethod(), getCallOptions(), request);
        }
    }

    /**
     * Future-style client built by newFutureStub; build returns a copy with new call options.
     */
    public static final class UrlMigrateFutureStub extends io.grpc.stub.AbstractFutureStub<UrlMigrateFutureStub> {
        private UrlMigrateFutureStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @java.lang.Override
        protected UrlMigrateFutureStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new UrlMigrateFutureStub(channel, callOptions);
        }
    }

    /**
     * Index that bindService hands to MethodHandlers and that the switch in invoke matches; each
     * method needs a distinct value, and 0 is the only one defined.
     */
    private static final int METHODID_MIGRATE_SYNC = 0;

    /**
     * One handler per bound method. It implements all four call-shape interfaces so a single class
     * fits whichever ServerCalls adapter bindService picks. methodId chooses the service method to
     * call.
     */
    private static final class MethodHandlers<Req, Resp> implements
            io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final UrlMigrateImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(UrlMigrateImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings("unchecked")
        public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // Only METHODID_MIGRATE_SYNC is ever passed by bindService, so any other id means a
            // routing error and throws AssertionError.
            switch (methodId) {
                case METHODID_MIGRATE_SYNC:
                    // The unchecked casts hold because bindService pairs this id only with the
                    // MigrateUrlReq to MigrateRespList descriptor.
                    serviceImpl.migrateSync((com.garridor.migration.facade.MigrateUrlReq) request,
                            (io.grpc.stub.StreamObserver<com.garridor.migration.facade.MigrateRespList>) responseObserver);
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings("unchecked")
        public io.grpc.stub.StreamObserver<Req> invoke(
                io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // This overload serves client-streaming and bidirectional calls. The service declares
            // none, so every id reaches the AssertionError.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Supplies proto reflection data. The file descriptor comes from UrlMigrateOuterClass, and the
     * service is looked up by the name "UrlMigrate". If that name does not match the service in
     * the file, findServiceByName returns null.
     */
    private static abstract class UrlMigrateBaseDescriptorSupplier
            implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
        UrlMigrateBaseDescriptorSupplier() {
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
            return com.garridor.migration.facade.UrlMigrateOuterClass.getDescriptor();
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
            return getFileDescriptor().findServiceByName("UrlMigrate");
        }
    }

    /**
     * Attached as the schema of the whole service descriptor; it adds nothing to the base lookups.
     */
    private static final class UrlMigrateFileDescriptorSupplier
            extends UrlMigrateBaseDescriptorSupplier {
        UrlMigrateFileDescriptorSupplier() {
        }
    }

    /**
     * Per-method schema supplier. methodName must match the proto method name, "migrateSync" here,
     * or findMethodByName returns null.
     */
    private static final class UrlMigrateMethodDescriptorSupplier
            extends UrlMigrateBaseDescriptorSupplier
            implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
        private final java.lang.String methodName;

        UrlMigrateMethodDescriptorSupplier(java.lang.String methodName) {
            this.methodName = methodName;
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    /**
     * Lazily built in getServiceDescriptor; volatile so a fully built instance is visible to
     * threads that skip the lock.
     */
    private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

    /**
     * Same double-checked pattern as getMigrateSyncMethod. Calling that method while holding the
     * class lock works because Java monitors are reentrant. It also means the service descriptor
     * and the stubs share one method descriptor instance.
     */
    public static io.grpc.ServiceDescriptor getServiceDescriptor() {
        io.grpc.ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (UrlMigrateGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new UrlMigrateFileDescriptorSupplier())
                            .addMethod(getMigrateSyncMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
