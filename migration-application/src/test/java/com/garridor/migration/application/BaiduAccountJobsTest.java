/*
 * Drives the Baidu account paths of the running program end to end, checking the results in Redis.
 * The tests cover the OAuth code exchange against BaiduServer, share link parsing, binding an
 * APaaS account, and the two xxl-job handlers that renew its tokens. A last test asks the broker's
 * admin API whether both migration consumer groups are connected and subscribed.
 */
package com.garridor.migration.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garridor.common.util.result.Result;
import com.garridor.migration.facade.BaiduDriveFacade;
import com.garridor.migration.facade.vo.baidudrive.UrlParseResp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

class BaiduAccountJobsTest extends AppTestBase {

    /**
     * Redis key of the space token, which every renewal replaces.
     */
    private static final String SPACE_TOKEN = "baidu:aPaas:spaceToken";

    /**
     * Redirects are not followed, so the Location header of the authorize reply can be read; the
     * code is taken as everything after "code=".
     */
    private static String authorizationCode(String redirectUri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BAIDU.url()
                + "/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_APP_KEY&redirect_uri=" + redirectUri).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5);
    }

    @Test
    void authCachesTheAccessTokenOfAPoolAccount() throws Exception {
        BaiduDriveFacade facade = dubbo(BaiduDriveFacade.class);
        String redirectUri = "http://127.0.0.1/callback";
        // Clearing the cached token first makes the check below see a value written by this call.
        redisClient.connect().sync().del("BaiduDrive:AccessToken:main");

        Result<Void> result = facade.auth(redirectUri, authorizationCode(redirectUri), "main");

        assertEquals(200, result.getCode(), result.getMessage());
        assertTrue(redis("BaiduDrive:AccessToken:main").contains("accessToken"));
        // A blank code is refused, and so is the account name "stranger".
        assertEquals(500, facade.auth(redirectUri, "", "main").getCode());
        assertEquals(500, facade.auth(redirectUri, authorizationCode(redirectUri), "stranger").getCode());
    }

    @Test
    void parseUrlReadsBothForms() {
        BaiduDriveFacade facade = dubbo(BaiduDriveFacade.class);

        UrlParseResp query = facade.parseUrl("https://pan.baidu.com/s/1AbC?pwd=x1y2").getData();
        // The leading "1" after /s/ is not part of the short URL.
        assertEquals("AbC", query.getShortUrl());
        assertEquals("x1y2", query.getPwd());
        // The same link, with the code given as text after it, parses to the same result.
        UrlParseResp text = facade.parseUrl("https://pan.baidu.com/s/1AbC 提取码: x1y2").getData();
        assertEquals("AbC", text.getShortUrl());
        assertEquals("x1y2", text.getPwd());
        // the query's pwd wins over the text form
        assertEquals("x1y2", facade.parseUrl("https://pan.baidu.com/s/1AbC?pwd=x1y2 提取码: q9w8").getData().getPwd());
        // A link with no /s/ segment gives an empty short URL rather than an error.
        assertEquals("", facade.parseUrl("https://pan.baidu.com/share?pwd=x1y2").getData().getShortUrl());
    }

    @Test
    void bindStoresTheAccountTokens() {
        // Values are read before binding, so the test can show that binding replaced them.
        String refreshBefore = redis("baidu:aPaas:refreshToken");
        String spaceBefore = redis(SPACE_TOKEN);
        String thirdToken = bindAccount();

        assertEquals(thirdToken, redis("baidu:aPaas:thirdToken"));
        assertNotEquals(refreshBefore, redis("baidu:aPaas:refreshToken"));
        assertNotNull(redis("baidu:aPaas:refreshToken"));
        assertNotEquals(spaceBefore, redis(SPACE_TOKEN));
        assertNotNull(redis(SPACE_TOKEN));
        // The same token cannot be bound twice.
        assertEquals(500, dubbo(BaiduDriveFacade.class).bind(thirdToken, 1024L).getCode());
    }

    @Test
    void refreshHandlerRenewsTheTokens() {
        bindAccount();
        String before = redis(SPACE_TOKEN);

        trigger("baiduAccessToken_schedule", "");

        // The handler runs asynchronously, so the value is polled for up to 20 seconds until it
        // differs from the one read before.
        assertNotEquals(before, await(() -> redis(SPACE_TOKEN), value -> !Objects.equals(before, value), Duration.ofSeconds(20)));
    }

    @Test
    void resetHandlerRenewsTheTokensOfTheBoundAccount() {
        String thirdToken = bindAccount();
        String before = redis(SPACE_TOKEN);

        trigger("baiduAccountReset_schedule", "");

        assertNotEquals(before, await(() -> redis(SPACE_TOKEN), value -> !Objects.equals(before, value), Duration.ofSeconds(20)));
        // Resetting renews the tokens but keeps the bound account.
        assertEquals(thirdToken, redis("baidu:aPaas:thirdToken"));
    }

    @Test
    void bothMigrationConsumersListenFromTheStart() throws Exception {
        // Uses a unique admin group for each run.
        DefaultMQAdminExt admin = new DefaultMQAdminExt("test-admin-" + System.nanoTime());
        admin.setNamesrvAddr("127.0.0.1:19876");
        admin.start();
        try {
            for (Map.Entry<String, String> groupTopic : Map.of("garridor-migration-group", "garridor-migration-baidu_drive_migrate_topic",
                    "garridor-url-migration-group", "garridor-migration-url_migrate_topic").entrySet()) {
                ConsumerConnection connection = admin.examineConsumerConnectionInfo(groupTopic.getKey());
                // A non-empty connection set means a live consumer in the group, and the
                // subscription table must hold the group's topic.
                assertFalse(connection.getConnectionSet().isEmpty(), groupTopic.getKey());
                assertTrue(connection.getSubscriptionTable().containsKey(groupTopic.getValue()), groupTopic.getKey());
            }
        } finally {
            admin.shutdown();
        }
    }
}
