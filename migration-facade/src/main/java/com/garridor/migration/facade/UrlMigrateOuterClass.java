/*
 * Holds the parsed protobuf file descriptor for the UrlMigrate schema, plus a descriptor and
 * reflection accessor table for each of its three message types. A static initializer parses the
 * serialized descriptor once at class load. It then takes the message descriptors by index and
 * builds each FieldAccessorTable from them. getDescriptor returns the parsed file, which the
 * descriptor suppliers in UrlMigrateGrpc read for their service and method lookups.
 */
package com.garridor.migration.facade;

public final class UrlMigrateOuterClass {
    private UrlMigrateOuterClass() {
    }

    /**
     * Registers no extensions. The ExtensionRegistry overload below casts and forwards here, which
     * works because ExtensionRegistry extends ExtensionRegistryLite.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Package-private, so other classes in this package can read each message's descriptor and
     * accessor table. All of them are final and assigned once in the static block.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_com_garridor_migration_facade_MigrateUrlReq_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garridor_migration_facade_MigrateUrlReq_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_com_garridor_migration_facade_MigrateResp_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garridor_migration_facade_MigrateResp_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_com_garridor_migration_facade_MigrateRespList_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garridor_migration_facade_MigrateRespList_fieldAccessorTable;

    /**
     * Returns the file parsed in the static block. It is non-null once class initialisation has
     * finished.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor bytes kept as string literals. internalBuildGeneratedFileFrom
        // joins the array elements, parses the result, and links it against the dependency array,
        // which is empty here.
        String[] descriptorData = {
                "\n\020UrlMigrate.proto\022\035com.garridor.migrati" +
                        "on.facade\"`\n\rMigrateUrlReq\022\013\n\003url\030\001 \003(\t\022" +
                        "\024\n\007channel\030\002 \001(\tH\000\210\001\001\022\024\n\007creater\030\003 \001(\003H\001" +
                        "\210\001\001B\n\n\010_channelB\n\n\010_creater\"\257\001\n\013MigrateR" +
                        "esp\022\023\n\013migrationId\030\001 \001(\003\022\013\n\003url\030\002 \001(\t\022\017\n" +
                        "\007channel\030\003 \001(\t\022<\n\006status\030\004 \001(\0162,.com.gar" +
                        "ridor.migration.facade.MigrateStatus\022\024\n\014" +
                        "migrationUrl\030\005 \001(\t\022\013\n\003md5\030\006 \001(\t\022\014\n\004size\030" +
                        "\007 \001(\003\"K\n\017MigrateRespList\0228\n\004list\030\001 \003(\0132*" +
                        ".com.garridor.migration.facade.MigrateRe" +
                        "sp*P\n\rMigrateStatus\022\013\n\007Unknown\020\000\022\010\n\004Wait" +
                        "\020\001\022\007\n\003Ing\020\002\022\013\n\007Success\020\003\022\010\n\004Fail\020\004\022\010\n\004St" +
                        "op\020\0052{\n\nUrlMigrate\022m\n\013migrateSync\022,.com." +
                        "garridor.migration.facade.MigrateUrlReq\032" +
                        "..com.garridor.migration.facade.MigrateR" +
                        "espList0\001B!\n\035com.garridor.migration.faca" +
                        "deP\001b\006proto3"
        };
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        });
        // Indices 0, 1 and 2 follow the order of the message types inside the serialized
        // descriptor. Reordering the schema would change which message each index returns.
        internal_static_com_garridor_migration_facade_MigrateUrlReq_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The name array lists field names first and then oneof names, so the second "Channel" and
        // "Creater" entries name oneofs, not repeated fields.
        internal_static_com_garridor_migration_facade_MigrateUrlReq_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garridor_migration_facade_MigrateUrlReq_descriptor,
                new String[]{"Url", "Channel", "Creater", "Channel", "Creater",});
        internal_static_com_garridor_migration_facade_MigrateResp_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Seven names and no oneof entries, one name per field in declaration order.
        internal_static_com_garridor_migration_facade_MigrateResp_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garridor_migration_facade_MigrateResp_descriptor,
                new String[]{"MigrationId", "Url", "Channel", "Status", "MigrationUrl", "Md5", "Size",});
        internal_static_com_garridor_migration_facade_MigrateRespList_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // A single name for the list field that carries the streamed MigrateResp entries.
        internal_static_com_garridor_migration_facade_MigrateRespList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garridor_migration_facade_MigrateRespList_descriptor,
                new String[]{"List",});
    }
}
