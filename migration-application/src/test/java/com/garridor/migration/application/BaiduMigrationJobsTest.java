/*
 * Walks one share link through the Baidu migration in test order, carrying static state from test
 * to test. Order 1 binds the account and extracts the share, and order 2 lists it and records each
 * entry's fs id in fsIds. Orders 3 and 4 migrate files into the OSS server and compare bytes and
 * MD5s with what share() wrote, and order 5 runs the clean handler. A RocketMQ consumer started in
 * share() collects the status messages the program publishes.
 */
package com.garridor.migration.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garridor.common.util.result.Result;
import com.garridor.migration.facade.BaiduDriveFacade;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;
import com.garridor.migration.facade.vo.baidudrive.MigrationRequest;
import com.garridor.migration.facade.vo.baidudrive.MigrationResponse;
import com.garridor.migration.facade.vo.migration.ProgressResponse;
import com.google.common.hash.Hashing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One share extracted, listed, migrated, stopped and cleaned, in that order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BaiduMigrationJobsTest extends AppTestBase {

    /**
     * Millisecond time in base 36 gives each run its own share name and folder.
     */
    private static final String SHORT_URL = "S" + Long.toString(System.currentTimeMillis(), 36);
    private static final String LINK = "https://pan.baidu.com/s/1" + SHORT_URL + "?pwd=x1y2";
    /**
     * Maps each relative path to the bytes written into the share, for comparison after migration.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Maps each migration id to its status messages, each written as "tag:status" and joined by
     * commas in arrival order.
     */
    private static final Map<Long, String> STATUS_MESSAGES = new ConcurrentHashMap<>();
    /**
     * Filled by the order-2 test and read by later ones, so those tests cannot run alone.
     */
    private static Map<String, Long> fsIds;
    private static DefaultMQPushConsumer statusConsumer;
    private static String account;

    private BaiduDriveFacade facade;

    @BeforeEach
    void facade() {
        facade = dubbo(BaiduDriveFacade.class);
    }

    @BeforeAll
    static void share() throws Exception {
        Path share = BAIDU.share(SHORT_URL, "x1y2");
        // A fixed seed gives the same file contents on every run.
        Random random = new Random(7);
        // big is 12 MiB plus 7 bytes and is fetched in ranged parts, as the order-3 check shows.
        // slow is 6 MiB, so a download throttled to 1 MiB/s lasts about six seconds.
        for (Map.Entry<String, Integer> file : Map.of("small.mp4", 300_000, "big.mp4", 12 * 1024 * 1024 + 7,
                "slow.mp4", 6 * 1024 * 1024, "d/notes.txt", 1000).entrySet()) {
            byte[] bytes = new byte[file.getValue()];
            random.nextBytes(bytes);
            Files.createDirectories(share.resolve(file.getKey()).getParent());
            Files.write(share.resolve(file.getKey()), bytes);
            FILES.put(file.getKey(), bytes);
        }
        // An empty folder, so that list must show folders that hold no files.
        Files.createDirectories(share.resolve("empty"));
        statusConsumer = new DefaultMQPushConsumer("test-status-" + SHORT_URL);
        statusConsumer.setNamesrvAddr("127.0.0.1:19876");
        // A new group that starts from the first offset also receives messages sent before it
        // joined.
        statusConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        statusConsumer.subscribe("garridor-migration-migrate_status_topic", "*");
        statusConsumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            messages.forEach(message -> {
                // GSON is declared below, but it is already set when messages arrive, because
                // class initialisation finishes before the consumer starts.
                Map<?, ?> change = GSON.fromJson(new String(message.getBody()), Map.class);
                // Gson reads the numbers as doubles, so the id goes through Number and the status
                // shows as "3.0".
                STATUS_MESSAGES.merge(((Number) change.get("migrationId")).longValue(), message.getTags() + ":" + change.get("status"), (a, b) -> a + "," + b);
            });
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        statusConsumer.start();
    }

    @AfterAll
    static void stopConsumer() {
        statusConsumer.shutdown();
        // Lifts the throttle in case order 4 failed before lifting it, so later classes download
        // at full speed.
        BAIDU.setDownloadRate(0);
    }

    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    @Test
    @Order(1)
    void extractSavesTheShareAndLoadsItsTree() {
        // The share lands in the bound account's drive, and order 5 checks that same drive.
        account = bindAccount();

        Result<com.garridor.migration.facade.vo.baidudrive.ExtractResp> first = facade.extract(LINK, "x1y2", 7L);
        assertEquals(200, first.getCode(), first.getMessage());
        // loading is 1 while the share's tree is still loading and 2 once it is ready, which the
        // poll below waits for.
        assertEquals(1, first.getData().getLoading());
        assertEquals("/" + SHORT_URL, first.getData().getPath());

        int loading = await(() -> facade.extract(LINK, "x1y2", 7L).getData().getLoading(), value -> value == 2, Duration.ofSeconds(30));
        assertEquals(2, loading);
        // The extract saved the share under its short URL in the bound account's drive.
        assertTrue(Files.exists(BAIDU.drive(account).resolve(SHORT_URL).resolve("big.mp4")));
    }

    @Test
    @Order(2)
    void listAndTreeShowTheExtractedFolder() {
        ListResp list = facade.list(new ListRequest().setPath("/" + SHORT_URL).setFiletypes(new HashSet<>(Set.of("mp4")))).getData();
        // Keyed by filename without extension; two entries with the same name would make toMap
        // throw.
        fsIds = list.getData().stream().collect(Collectors.toMap(ListResp.FileInfo::getFilename, ListResp.FileInfo::getFsId));
        assertEquals(Set.of("big", "small", "slow", "d", "empty"), fsIds.keySet());
        ListResp.FileInfo d = list.getData().stream().filter(ListResp.FileInfo::isDir).filter(f -> f.getFilename().equals("d")).findFirst().orElseThrow();
        // d holds only notes.txt, which the mp4 filter does not support.
        assertEquals(0, d.getSupportFileTotal());
        assertEquals(1, d.getNotSupportFileTotal());
        // A blank path is refused with 500, and tree below refuses one the same way.
        assertEquals(500, facade.list(new ListRequest().setPath(" ")).getCode());

        List<FileInfoResp> tree = facade.tree("/" + SHORT_URL, new ArrayList<>(List.of(fsIds.get("small")))).getData();
        assertEquals(List.of(fsIds.get("small")), tree.stream().map(FileInfoResp::getFsId).collect(Collectors.toList()));
        assertEquals(500, facade.tree(" ", null).getCode());
    }

    private Map<Long, ProgressResponse> progress(List<Long> migrationIds) {
        return facade.progress(migrationIds).getData().stream().collect(Collectors.toMap(ProgressResponse::getMigrationId, Function.identity()));
    }

    private Map<Long, ProgressResponse> awaitStatus(List<Long> migrationIds, int status, int seconds) {
        // Waits until every listed migration has the given status, up to the given number of
        // seconds.
        return await(() -> progress(migrationIds), all -> all.values().stream().allMatch(p -> p.getStatus() == status), Duration.ofSeconds(seconds));
    }

    private byte[] stored(ProgressResponse progress) throws Exception {
        // The object key is destPath with the OSS URL and bucket prefix cut off.
        return Files.readAllBytes(OSS.object("migration", progress.getDestPath().substring((OSS.url() + "/migration/").length())));
    }

    private List<Long> migrate(String... names) {
        Result<List<MigrationResponse>> result = facade.migrate(Arrays.stream(names)
                .map(name -> new MigrationRequest().setFsId(fsIds.get(name)).setCreater(7L)).collect(Collectors.toList()));
        assertEquals(200, result.getCode(), result.getMessage());
        return result.getData().stream().map(MigrationResponse::getMigrationId).collect(Collectors.toList());
    }

    @Test
    @Order(3)
    void migrateCopiesSmallAndMultipartFilesIntoOss() throws Exception {
        List<Long> ids = migrate("small", "big");

        // Status 3 is the finished state that the checks below expect.
        Map<Long, ProgressResponse> done = awaitStatus(ids, 3, 60);
        for (ProgressResponse progress : done.values()) {
            assertEquals(3, progress.getStatus());
            assertEquals(100, progress.getRate());
            // filename includes the extension, which matches FILES keys such as "big.mp4".
            byte[] source = FILES.get(progress.getFilename());
            assertEquals(Hashing.md5().hashBytes(source).toString(), progress.getMd5());
            assertArrayEquals(source, stored(progress));
            assertEquals("video/mp4", progress.getMimeType());
        }
        // the ten ranged parts of the large file cover it exactly
        assertEquals(FILES.get("big.mp4").length, BAIDU.rangedBytes.get(fsIds.get("big")).stream().mapToLong(Long::longValue).sum());
        // Status messages arrive asynchronously, so the map is polled until it holds both ids.
        Map<Long, String> messages = await(() -> STATUS_MESSAGES, all -> all.keySet().containsAll(ids), Duration.ofSeconds(30));
        // "DEFAULT" is the message tag, and 3.0 is the status as Gson read it.
        ids.forEach(id -> assertEquals("DEFAULT:3.0", messages.get(id)));
    }

    @Test
    @Order(4)
    void closeStopsARunningTransferAndRemigrateFinishesIt() throws Exception {
        // At 1 MiB/s the 6 MiB file takes about six seconds, which leaves time to see a partial
        // rate.
        BAIDU.setDownloadRate(1024 * 1024);
        List<Long> ids = migrate("slow");

        ProgressResponse running = await(() -> progress(ids).get(ids.get(0)), p -> p.getStatus() == 2 && p.getRate() > 0, Duration.ofSeconds(30));
        assertTrue(running.getRate() > 0 && running.getRate() < 100, "rate " + running.getRate());
        assertEquals(200, facade.close(ids).getCode());
        // Status 5 is the stopped state after close.
        assertEquals(5, awaitStatus(ids, 5, 30).get(ids.get(0)).getStatus());

        BAIDU.setDownloadRate(0);
        // Remigrating the stopped transfer at full speed must finish it with the exact bytes.
        assertEquals(200, facade.remigrate(ids).getCode());
        ProgressResponse done = awaitStatus(ids, 3, 60).get(ids.get(0));
        assertArrayEquals(FILES.get("slow.mp4"), stored(done));
    }

    @Test
    @Order(5)
    void cleanHandlerDeletesOldShareFolders() {
        trigger("baiduDriveCleanSchedule", "0");

        // The share's folder in the bound account's drive is gone once the handler has run.
        assertFalse(await(() -> Files.exists(BAIDU.drive(account).resolve(SHORT_URL)), exists -> !exists, Duration.ofSeconds(30)));
        // With the folder gone, extracting the link starts a fresh load, so loading returns to 1.
        assertEquals(1, await(() -> facade.extract(LINK, "x1y2", 7L).getData().getLoading(), value -> value == 1, Duration.ofSeconds(10)));
    }
}
