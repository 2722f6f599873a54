/*
 * Gives the integration tests one shared environment. The static block starts RocketMQ and the
 * Baidu, OSS and ECI servers once per JVM, before any context exists. settings() then points the
 * program's datasource, broker, ports and service URLs at them. The helpers let a test call the
 * program over Dubbo, fire its xxl-job handlers, read Redis and poll for asynchronous results; all
 * of this state is static, so every subclass shares it.
 */
package com.garridor.migration.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garridor.common.util.result.Result;
import com.garridor.migration.facade.BaiduDriveFacade;
import com.garridor.stubs.BaiduServer;
import com.garridor.stubs.EciServer;
import com.garridor.stubs.OssServer;
import com.garridor.stubs.RocketMQLauncher;
import com.garridor.stubs.XxlJobAdmin;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.dubbo.config.ReferenceConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import io.lettuce.core.RedisClient;

/**
 * Starts RocketMQ and the stand-ins once, then the program on free ports against them, with its
 * own database; tests call it over Dubbo and trigger its handlers as the xxl-job admin does.
 */
@SpringBootTest(classes = MigrationApplication.class)
public abstract class AppTestBase {

    protected static final Path ROOT;
    protected static final BaiduServer BAIDU;
    protected static final OssServer OSS;
    protected static final EciServer ECI;
    /**
     * Ports are picked while the class loads, before the context starts, so settings() can hand
     * them to Dubbo and xxl-job and the helpers can dial the same numbers.
     */
    private static final int DUBBO_PORT = freePort();
    protected static final int TRI_PORT = freePort();
    private static final int XXL_PORT = freePort();
    /**
     * Holds one Dubbo proxy per interface, built on first use and reused by every test class in
     * the JVM.
     */
    private static final Map<Class<?>, Object> REFERENCES = new ConcurrentHashMap<>();

    static {
        try {
            ROOT = Files.createTempDirectory("migration-test");
            // 19876 is the name-server address that rocketmq.endpoints below and the tests' own
            // consumers and admin tools dial.
            new RocketMQLauncher(19876, 20911, ROOT.resolve("rocketmq").toFile());
            BAIDU = new BaiduServer(ROOT.resolve("baidu"), "YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_BAIDU_APP_KEY", "YOUR_BAIDU_SECRET_KEY");
            BAIDU.start(0);
            OSS = new OssServer(ROOT.resolve("oss"), "stand-in-key");
            OSS.start(0);
            ECI = new EciServer(2);
            ECI.start(0);
        } catch (Exception ex) {
            // Any start-up failure fails class initialisation, so every test that extends this
            // class errors.
            throw new IllegalStateException(ex);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:mariadb://127.0.0.1:3306/migration_test?createDatabaseIfNotExist=true");
        registry.add("rocketmq.endpoints", () -> "127.0.0.1:19876");
        registry.add("dubbo.protocols.dubbo.port", () -> DUBBO_PORT);
        registry.add("dubbo.protocols.tri.port", () -> TRI_PORT);
        // Keeps Dubbo from opening its QoS command port.
        registry.add("dubbo.application.qos-enable", () -> false);
        registry.add("xxl.job.port", () -> XXL_PORT);
        registry.add("baidu.apaasUrl", BAIDU::url);
        registry.add("baidu.panUrl", BAIDU::url);
        registry.add("baidu.openapiUrl", BAIDU::url);
        registry.add("oss.endpoint", OSS::url);
        // The tests cut OSS.url() plus "/migration/" off a stored URL to get the object key in the
        // migration bucket.
        registry.add("oss.domain", () -> OSS.url() + "/migration");
        registry.add("oss.cdnDomain", () -> OSS.url() + "/migration");
        registry.add("eci.url", ECI::url);
    }

    @Autowired
    protected RedisClient redisClient;

    @SuppressWarnings("unchecked")
    protected static <T> T dubbo(Class<T> type) {
        // Connects straight to the program's Dubbo port with no registry. Retries are 0, so a
        // failing call runs only once, and the ten-minute timeout leaves room for long synchronous
        // calls.
        return (T) REFERENCES.computeIfAbsent(type, key -> {
            ReferenceConfig<T> reference = new ReferenceConfig<>();
            reference.setInterface(type);
            reference.setUrl("dubbo://127.0.0.1:" + DUBBO_PORT);
            reference.setTimeout(600000);
            reference.setRetries(0);
            return reference.get();
        });
    }

    protected static void trigger(String handler, String param) {
        // Fires the named handler through the program's executor port, as the admin would, and
        // fails the test unless the executor answers with code 200.
        assertEquals(200, XxlJobAdmin.trigger("http://127.0.0.1:" + XXL_PORT + "/", handler, param).getCode());
    }

    protected String redis(String key) {
        // Opens a new connection on each call; a missing key gives null.
        return redisClient.connect().sync().get(key);
    }

    /**
     * Binds a new APaaS account over Dubbo, which becomes the program's bound account.
     */
    protected static String bindAccount() {
        // nanoTime keeps each token new, because binding the same token a second time is refused
        // with 500.
        String thirdToken = "third-" + System.nanoTime();
        Result<Void> result = dubbo(BaiduDriveFacade.class).bind(thirdToken, 1024L);
        assertEquals(200, result.getCode(), result.getMessage());
        return thirdToken;
    }

    /**
     * Polls value every 200 ms until done accepts it or the timeout passes, then returns the last
     * value either way; callers assert on that value, so a timeout shows up as a failed assertion.
     */
    protected static <T> T await(Supplier<T> value, java.util.function.Predicate<T> done, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        T current = value.get();
        while (!done.test(current) && System.nanoTime() < end) {
            sleep(200);
            current = value.get();
        }
        return current;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag instead of throwing, so a polling loop simply continues.
            Thread.currentThread().interrupt();
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
