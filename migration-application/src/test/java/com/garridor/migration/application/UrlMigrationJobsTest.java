/*
 * Tests the URL migration end to end against an HttpServer on loopback, which serves fixed bytes
 * under path prefixes that each behave differently, plus a RocketMQ consumer that records the tag
 * of each status message. The tests cover header probing, asynchronous and synchronous migration,
 * reuse of an already migrated URL, close and remigrate, the Triple streaming call, ECIService's
 * step limits and the scaling handler. Requests under /held stay blocked on RELEASE until the
 * scaling test or stop() counts it down.
 */
package com.garridor.migration.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garridor.common.util.result.Result;
import com.garridor.migration.application.service.facade.UrlMigrateImpl;
import com.garridor.migration.facade.MigrateResp;
import com.garridor.migration.facade.MigrateRespList;
import com.garridor.migration.facade.MigrateStatus;
import com.garridor.migration.facade.MigrateUrlReq;
import com.garridor.migration.facade.UrlFacade;
import com.garridor.migration.facade.UrlMigrateGrpc;
import com.garridor.migration.facade.vo.migration.ProgressResponse;
import com.garridor.migration.facade.vo.url.MigrationRequest;
import com.garridor.migration.facade.vo.url.MigrationResponse;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncReq;
import com.garridor.migration.facade.vo.url.MigrationSupportSyncResp;
import com.garridor.migration.facade.vo.url.UrlHeaderResp;
import com.garridor.migration.infrastructure.service.mogicbase.ECIService;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.dubbo.common.stream.StreamObserver;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UrlMigrationJobsTest extends AppTestBase {

    private static final Gson GSON = new Gson();
    /**
     * 200,000 bytes, served for every path except /slow.
     */
    private static final byte[] SMALL = bytes(200_000);
    /**
     * 4 MiB, served only under /slow.
     */
    private static final byte[] SLOW = bytes(4 * 1024 * 1024);
    /**
     * Counts requests per path, so a test can show that a second migration of a URL did not fetch
     * it again.
     */
    private static final Map<String, AtomicInteger> GETS = new ConcurrentHashMap<>();
    /**
     * Maps each migration id to the tag of its latest status message.
     */
    private static final Map<Long, String> STATUS_MESSAGES = new ConcurrentHashMap<>();
    private static final CountDownLatch RELEASE = new CountDownLatch(1);
    /**
     * volatile because the server's threads read it while a test thread sets it.
     */
    private static volatile boolean flakyUp;
    private static HttpServer files;
    private static DefaultMQPushConsumer statusConsumer;

    private UrlFacade facade;
    @Autowired
    private UrlMigrateImpl urlMigrate;

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each body the same from run to run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Files served on loopback: /files/* plainly, /secret/* only with X-Token: t, /slow/* at
     * 1 MiB/s, /flaky/* only once flakyUp is set, /held/* not before RELEASE.
     */
    @BeforeAll
    static void serveFiles() throws Exception {
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so requests blocked under /held do not hold up the others.
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted, including refused ones.
            GETS.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            boolean allowed = !path.startsWith("/missing") && (!path.startsWith("/secret") || "t".equals(exchange.getRequestHeaders().getFirst("X-Token")))
                    && (!path.startsWith("/flaky") || flakyUp);
            if (path.startsWith("/held")) {
                try {
                    // Waits for RELEASE for at most two minutes; either way, the held request is
                    // then refused.
                    RELEASE.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                allowed = false;
            }
            if (!allowed) {
                // Length -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = path.startsWith("/slow") ? SLOW : SMALL;
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Written in 64 KiB chunks. Under /slow each chunk is followed by 62 ms of sleep,
                // about 16 chunks or 1 MiB a second, so the 4 MiB body takes roughly four seconds.
                for (int offset = 0; offset < body.length; offset += 64 * 1024) {
                    out.write(body, offset, Math.min(64 * 1024, body.length - offset));
                    if (path.startsWith("/slow")) {
                        sleep(62);
                    }
                }
            } catch (Exception ex) {
                // the client went away
            }
            exchange.close();
        });
        files.start();
        statusConsumer = new DefaultMQPushConsumer("test-url-status-" + System.currentTimeMillis());
        statusConsumer.setNamesrvAddr("127.0.0.1:19876");
        statusConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        statusConsumer.subscribe("garridor-migration-migrate_status_topic", "*");
        statusConsumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            // put keeps only the latest tag for each migration id.
            messages.forEach(message -> STATUS_MESSAGES.put(((Number) GSON.fromJson(new String(message.getBody()), Map.class)
                    .get("migrationId")).longValue(), message.getTags()));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        statusConsumer.start();
    }

    @AfterAll
    static void stop() {
        // Frees any request still held before the server stops.
        RELEASE.countDown();
        statusConsumer.shutdown();
        files.stop(0);
    }

    @BeforeEach
    void facade() {
        facade = dubbo(UrlFacade.class);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    private byte[] stored(String ossUrl) throws Exception {
        // The key is the URL with the OSS address and "/migration/" cut off.
        return java.nio.file.Files.readAllBytes(OSS.object("migration", ossUrl.substring((OSS.url() + "/migration/").length())));
    }

    private List<Long> migrate(String... urls) {
        List<MigrationRequest> requests = new ArrayList<>();
        for (String url : urls) {
            // Channel "web" comes back as the tag of the status message.
            requests.add(new MigrationRequest().setUrl(url).setChannel("web").setCreater(3));
        }
        Result<List<MigrationResponse>> result = facade.migrate(requests);
        assertEquals(200, result.getCode(), result.getMessage());
        return result.getData().stream().map(MigrationResponse::getMigrationId).collect(Collectors.toList());
    }

    private ProgressResponse await(long migrationId, int status) {
        // Waits up to 60 seconds for one migration to reach the given status.
        return await(() -> facade.progress(new ArrayList<>(List.of(migrationId))).getData().get(0), p -> p.getStatus() == status, Duration.ofSeconds(60));
    }

    @Test
    void getHeadersAnswersEveryUrl() {
        // One served URL, one that answers 404, and one on port 1, where no server is expected to
        // listen.
        List<UrlHeaderResp> headers = facade.getHeaders(new ArrayList<>(List.of(url("/files/h.mp4"), url("/missing/h.mp4"), "http://127.0.0.1:1/none.mp4"))).getData();
        Map<String, UrlHeaderResp> byUrl = headers.stream().collect(Collectors.toMap(UrlHeaderResp::getUrl, h -> h));

        assertTrue(byUrl.get(url("/files/h.mp4")).isValid());
        assertEquals(SMALL.length, byUrl.get(url("/files/h.mp4")).getContentLength());
        assertEquals("video/mp4", byUrl.get(url("/files/h.mp4")).getContentType());
        assertFalse(byUrl.get(url("/missing/h.mp4")).isValid());
        assertTrue(byUrl.get(url("/missing/h.mp4")).getInvalidReason().contains("404"));
        assertFalse(byUrl.get("http://127.0.0.1:1/none.mp4").isValid());
        // The unreachable URL is invalid too, and it still gets a reason.
        assertTrue(byUrl.get("http://127.0.0.1:1/none.mp4").getInvalidReason() != null);
    }

    @Test
    void migrateCopiesIntoOssOnceAndReusesTheResult() throws Exception {
        long first = migrate(url("/files/a.mp4")).get(0);
        // Status 3 is the finished state.
        ProgressResponse done = await(first, 3);
        assertEquals(100, done.getRate());
        assertEquals(Hashing.md5().hashBytes(SMALL).toString(), done.getMd5());
        // The status message's tag is the request's channel.
        assertEquals("web", await(() -> STATUS_MESSAGES.get(first), tag -> tag != null, Duration.ofSeconds(30)));
        int gets = GETS.get("/files/a.mp4").get();

        long second = migrate(url("/files/a.mp4")).get(0);
        assertEquals(done.getMd5(), await(second, 3).getMd5());
        // The count is unchanged, so the second migration reused the first result instead of
        // downloading again.
        assertEquals(gets, GETS.get("/files/a.mp4").get());
    }

    @Test
    void migrateSupportSyncWaitsAndSendsTheHeaders() throws Exception {
        MigrationSupportSyncReq request = new MigrationSupportSyncReq()
                .setUrls(new ArrayList<>(List.of(new MigrationRequest().setUrl(url("/secret/b.mp4")).setChannel("sync"))))
                .setHeaders(new HashMap<>(Map.of("X-Token", "t")));

        // The call returns only once the copy has finished, with the result in status 3.
        Result<List<MigrationSupportSyncResp>> result = facade.migrateSupportSync(request);

        assertEquals(200, result.getCode(), result.getMessage());
        MigrationSupportSyncResp resp = result.getData().get(0);
        assertEquals(3, resp.getStatus());
        assertEquals(SMALL.length, resp.getSize());
        assertEquals("video/mp4", resp.getMimeType());
        assertEquals(Hashing.md5().hashBytes(SMALL).toString(), resp.getMd5());
        assertArrayEquals(SMALL, stored(resp.getMigrationUrl()));
    }

    @Test
    void closeStopsASlowDownloadAndRemigrateRetriesAFailure() {
        long slow = migrate(url("/slow/c.mp4")).get(0);
        // Polled until the download is running, in status 2, with part of the file copied.
        ProgressResponse running = await(() -> facade.progress(new ArrayList<>(List.of(slow))).getData().get(0),
                p -> p.getStatus() == 2 && p.getRate() > 0, Duration.ofSeconds(30));
        assertTrue(running.getRate() > 0 && running.getRate() < 100, "rate " + running.getRate());
        assertEquals(200, facade.close(new ArrayList<>(List.of(slow))).getCode());
        // Status 5 is the state after close.
        assertEquals(5, await(slow, 5).getStatus());

        long flaky = migrate(url("/flaky/d.mp4")).get(0);
        // flakyUp is still false, so the download gets 404 and ends in status 4.
        assertEquals(4, await(flaky, 4).getStatus());
        flakyUp = true;
        // With the server now answering, remigrate must finish the same migration id.
        assertEquals(200, facade.remigrate(new ArrayList<>(List.of(flaky))).getCode());
        assertEquals(3, await(flaky, 3).getStatus());
    }

    @Test
    void migrateSyncStreamsEachResultOverTriple() throws Exception {
        // Plaintext gRPC to the program's Triple port.
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", TRI_PORT).usePlaintext().build();
        try {
            UrlMigrateGrpc.UrlMigrateBlockingStub stub = UrlMigrateGrpc.newBlockingStub(channel);
            List<MigrateResp> results = new ArrayList<>();
            stub.migrateSync(MigrateUrlReq.newBuilder().addUrl(url("/files/e.mp4")).addUrl(url("/missing/f.mp4")).setChannel("grpc").build())
                    .forEachRemaining((MigrateRespList list) -> results.addAll(list.getListList()));

            Map<String, MigrateResp> byUrl = results.stream().collect(Collectors.toMap(MigrateResp::getUrl, resp -> resp));
            assertEquals(2, byUrl.size());
            MigrateResp good = byUrl.get(url("/files/e.mp4"));
            assertEquals(MigrateStatus.Success, good.getStatus());
            assertEquals(SMALL.length, good.getSize());
            assertEquals(Hashing.md5().hashBytes(SMALL).toString(), good.getMd5());
            assertArrayEquals(SMALL, stored(good.getMigrationUrl()));
            MigrateResp missing = byUrl.get(url("/missing/f.mp4"));
            assertEquals(MigrateStatus.Fail, missing.getStatus());
            // A failed URL carries empty strings, not nulls, for the URL and the MD5.
            assertEquals("", missing.getMigrationUrl());
            assertEquals("", missing.getMd5());

            StatusRuntimeException empty = assertThrows(StatusRuntimeException.class,
                    () -> stub.migrateSync(MigrateUrlReq.newBuilder().build()).forEachRemaining(list -> { }));
            // An empty request ends the stream with UNAVAILABLE and this description.
            assertEquals(Status.Code.UNAVAILABLE, empty.getStatus().getCode());
            assertEquals("urls is empty", empty.getStatus().getDescription());
            // the error is the call's only terminal signal
            List<String> signals = new ArrayList<>();
            // Calls the bean directly to record every signal it sends to the observer.
            urlMigrate.migrateSync(MigrateUrlReq.newBuilder().build(), new StreamObserver<>() {
                public void onNext(MigrateRespList data) { signals.add("next"); }
                public void onError(Throwable throwable) { signals.add("error"); }
                public void onCompleted() { signals.add("completed"); }
            });
            assertEquals(List.of("error"), signals);
        } finally {
            channel.shutdownNow();
        }
    }

    @Test
    void modifyEciGroupNumberStaysWithinItsBounds() {
        // A group named bounds whose size stays between 1 and 30.
        ECIService eci = new ECIService("bounds", 1, 30, ECI.url());
        ECI.setNumber("bounds", 2);

        // Starting from 2, asking for 25 only reaches 12, a rise of 10.
        eci.modifyEciGroupNumber(25);
        assertEquals(12, ECI.number("bounds"));
        // Each call rises by at most 10: from 12 to 22, then from 22 to 30, the upper bound.
        eci.modifyEciGroupNumber(40);
        assertEquals(22, ECI.number("bounds"));
        eci.modifyEciGroupNumber(40);
        assertEquals(30, ECI.number("bounds"));
        // Falling is not stepped: 30 drops straight to the lower bound, 1.
        eci.modifyEciGroupNumber(0);
        assertEquals(1, ECI.number("bounds"));
    }

    @Test
    void scalingScheduleSizesTheGroupsToTheBacklogEveryThirdRun() {
        // Clears the run counter and the stored read offset, so this test starts from the first
        // count.
        redisClient.connect().sync().del("ScalingSchedule:Count", "ScalingSchedule:PreReadOffset");
        ECI.setNumber("garridor-migration", 2);
        // Twelve /held downloads that cannot finish while RELEASE is held.
        migrate(IntStream.range(0, 12).mapToObj(i -> url("/held/" + i + ".mp4")).toArray(String[]::new));
        sleep(6000);

        for (int run = 1; run <= 2; run++) {
            trigger("scaling_schedule", "10");
            String count = String.valueOf(run);
            // Each run adds one to the counter, giving 1 and then 2.
            assertEquals(count, await(() -> redis("ScalingSchedule:Count"), count::equals, Duration.ofSeconds(20)));
        }
        // After two runs the group number is still 2.
        assertEquals(2, ECI.number("garridor-migration"));
        // The third run resizes the groups.
        trigger("scaling_schedule", "10");

        // a backlog of at least 12 with nothing read: more groups, up to the maximum of 9
        int number = await(() -> ECI.number("garridor-migration"), value -> value != 2, Duration.ofSeconds(20));
        assertTrue(number > 2 && number <= 9, "groups " + number);
        // Lets the held requests end with 404, so their downloads stop.
        RELEASE.countDown();
    }
}
