/*
 * Answers HTTP requests by path. The authorize, token and download paths need no appid; every
 * other path needs the configured appid. Account paths also need a signed query, and the rest need
 * a spacetoken that maps to an account. Tokens live only in memory. Each bind, refresh or reset
 * replaces an account's refresh token and spacetoken, so the old ones stop working. Download links
 * are signed with a key made per instance, so a link from one instance fails on another. A file's
 * fsid comes from the MD5 of account and path, so it changes if the file is moved or renamed.
 */
package com.garridor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Baidu's drive services: the OAuth token endpoint (authorization_code and
 * refresh_token, with an authorize endpoint that issues the codes), the APaaS account
 * bind/refresh/reset, share transfer with its task query, file list, metas with download links,
 * file delete and the download itself. Each bound account has a drive of real files under
 * root/drives/&lt;account&gt;; a share is the folder root/shares/&lt;shortUrl&gt; with its pwd in
 * root/shares/&lt;shortUrl&gt;.pwd. Every token is issued here and checked on use.
 */
public class BaiduServer extends StubServer {

    private static final Set<String> VIDEO = Set.of("mp4", "mov", "avi", "mkv", "flv", "wmv", "m4v");
    private static final Set<String> IMAGE = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private final Path root;
    private final String appId;
    private final String secretKey;
    private final String clientId;
    private final String clientSecret;
    private final byte[] linkKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> spaceTokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<Long, String> tasks = new ConcurrentHashMap<>();
    private final AtomicLong taskIds = new AtomicLong();
    private volatile long downloadRate;
    /**
     * The bytes each ranged download asked for, by fsid.
     */
    public final Map<Long, List<Long>> rangedBytes = new ConcurrentHashMap<>();

    private static class Account {
        String refreshToken;
        String spaceToken;
        long quota;
    }

    public BaiduServer(Path root, String appId, String secretKey, String clientId, String clientSecret) {
        this.root = root;
        this.appId = appId;
        this.secretKey = secretKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Defines a share: its files go into the returned folder.
     */
    public Path share(String shortUrl, String pwd) throws IOException {
        Files.createDirectories(root.resolve("shares"));
        Files.writeString(root.resolve("shares").resolve(shortUrl + ".pwd"), pwd);
        return Files.createDirectories(root.resolve("shares").resolve(shortUrl));
    }

    public Path drive(String account) {
        return root.resolve("drives").resolve(account);
    }

    /**
     * Bytes per second for downloads, 0 for no limit.
     */
    public void setDownloadRate(long bytesPerSecond) {
        this.downloadRate = bytesPerSecond;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/oauth/2.0/authorize":
                authorize(exchange, query);
                return;
            case "/oauth/2.0/token":
                token(exchange, query);
                return;
            case "/download":
                download(exchange, query);
                return;
            default:
        }
        if (!appId.equals(query.get("appid"))) {
            json(exchange, Map.of("errno", 10105));
            return;
        }
        if (path.startsWith("/apaas/1.0/account/")) {
            account(exchange, path.substring("/apaas/1.0/account/".length()), query);
            return;
        }
        String account = spaceTokens.get(String.valueOf(query.get("spacetoken")));
        if (account == null) {
            json(exchange, Map.of("errno", -6));
            return;
        }
        switch (path) {
            case "/apaas/1.0/share/transferfromnetdisk":
                transfer(exchange, account, params(body(exchange)));
                break;
            case "/apaas/1.0/share/taskquery":
                String status = tasks.get((long) Double.parseDouble(query.get("task_id")));
                json(exchange, status == null ? Map.of("errno", 2) : Map.of("errno", 0, "data", Map.of("status", status)));
                break;
            case "/apaas/1.0/file/list":
                list(exchange, account, query);
                break;
            case "/apaas/1.0/file/metas":
                metas(exchange, account, query);
                break;
            case "/apaas/1.0/file/manager":
                delete(exchange, account, params(body(exchange)));
                break;
            default:
                json(exchange, Map.of("errno", 3));
        }
    }

    /**
     * The code is issued and the redirect sent at once, with no login or consent step, whereas an
     * OAuth 2.0 authorize endpoint first authenticates the user and asks for approval.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!clientId.equals(query.get("client_id"))) {
            send(exchange, 400, "text/plain", "invalid client".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, query.get("redirect_uri"));
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        boolean client = clientId.equals(query.get("client_id")) && clientSecret.equals(query.get("client_secret"));
        boolean granted;
        if ("authorization_code".equals(query.get("grant_type"))) {
            String redirectUri = query.get("code") == null ? null : codes.remove(query.get("code"));
            granted = redirectUri != null && redirectUri.equals(query.get("redirect_uri"));
        } else {
            granted = "refresh_token".equals(query.get("grant_type")) && refreshTokens.remove(String.valueOf(query.get("refresh_token")));
        }
        if (!client || !granted) {
            send(exchange, 400, "application/json", GSON.toJson(Map.of("error", "invalid_grant")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.add(refreshToken);
        json(exchange, Map.of("expires_in", 2592000, "refresh_token", refreshToken,
                "access_token", UUID.randomUUID().toString(), "session_secret", "", "session_key", "", "scope", "basic netdisk"));
    }

    private void account(HttpExchange exchange, String operation, Map<String, String> query) throws IOException {
        if (!signed(exchange)) {
            json(exchange, Map.of("errno", 10102));
            return;
        }
        String thirdToken = query.get("aps_thirdtoken");
        Account account = accounts.get(String.valueOf(thirdToken));
        switch (operation) {
            case "bind":
                if (account != null) {
                    json(exchange, Map.of("errno", 10103));
                    return;
                }
                account = new Account();
                account.quota = Long.parseLong(query.getOrDefault("quota", "0"));
                accounts.put(thirdToken, account);
                Files.createDirectories(drive(thirdToken));
                break;
            case "refresh":
                if (account == null || !account.refreshToken.equals(query.get("refreshtoken"))) {
                    json(exchange, Map.of("errno", 10002));
                    return;
                }
                break;
            case "reset":
                if (account == null) {
                    json(exchange, Map.of("errno", 10104));
                    return;
                }
                break;
            default:
                json(exchange, Map.of("errno", 3));
                return;
        }
        if (account.spaceToken != null) {
            spaceTokens.remove(account.spaceToken);
        }
        account.refreshToken = UUID.randomUUID().toString();
        account.spaceToken = UUID.randomUUID().toString();
        spaceTokens.put(account.spaceToken, thirdToken);
        json(exchange, Map.of("errno", 0, "data", Map.of("refreshtoken", account.refreshToken, "spacetoken", account.spaceToken)));
    }

    /**
     * The Authorization header must be the HmacSHA1 of the sorted query parameters, Base64 encoded.
     */
    private boolean signed(HttpExchange exchange) {
        try {
            String sorted = Arrays.stream(exchange.getRequestURI().getRawQuery().split("&")).sorted().collect(Collectors.joining("&"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(sorted.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception ex) {
            return false;
        }
    }

    private void transfer(HttpExchange exchange, String account, Map<String, String> form) throws IOException {
        Path shares = root.resolve("shares");
        String shortUrl = String.valueOf(form.get("short_url"));
        Path pwd = shares.resolve(shortUrl + ".pwd");
        if (shortUrl.contains("/") || !Files.exists(pwd)) {
            json(exchange, Map.of("errno", -3));
            return;
        }
        if (!Files.readString(pwd).equals(form.get("pwd"))) {
            json(exchange, Map.of("errno", -9));
            return;
        }
        Path from = shares.resolve(shortUrl);
        Path to = resolve(account, form.get("to_path"));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        long taskId = taskIds.incrementAndGet();
        tasks.put(taskId, "success");
        json(exchange, Map.of("errno", 0, "data", Map.of("task_id", taskId)));
    }

    private void list(HttpExchange exchange, String account, Map<String, String> query) throws IOException {
        Path dir = resolve(account, query.get("dir"));
        if (!Files.isDirectory(dir)) {
            json(exchange, Map.of("errno", -9));
            return;
        }
        List<Path> entries;
        try (Stream<Path> children = Files.list(dir)) {
            entries = children.sorted(Comparator.comparing(Path::toString)).collect(Collectors.toList());
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int num = Integer.parseInt(query.getOrDefault("num", "1000"));
        int from = Math.min((page - 1) * num, entries.size());
        int to = Math.min(from + num, entries.size());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Path entry : entries.subList(from, to)) {
            list.add(info(account, entry));
        }
        json(exchange, Map.of("errno", 0, "list", list, "has_more", to < entries.size()));
    }

    private void metas(HttpExchange exchange, String account, Map<String, String> query) throws IOException {
        Set<Long> fsIds = Arrays.stream(query.getOrDefault("fsids", "[]").replaceAll("[\\[\\]\\s]", "").split(","))
                .filter(id -> !id.isEmpty()).map(Long::parseLong).collect(Collectors.toSet());
        List<Map<String, Object>> info = new ArrayList<>();
        try (Stream<Path> files = Files.walk(drive(account))) {
            for (Path file : files.collect(Collectors.toList())) {
                Map<String, Object> meta = info(account, file);
                if (fsIds.contains((Long) meta.get("fsid"))) {
                    meta.put("dlink", url() + "/download?account=" + account + "&fsid=" + meta.get("fsid") + "&sign=" + sign(account + ":" + meta.get("fsid")));
                    info.add(meta);
                }
            }
        }
        json(exchange, Map.of("errno", 0, "info", info));
    }

    private void delete(HttpExchange exchange, String account, Map<String, String> form) throws IOException {
        for (String path : GSON.fromJson(form.getOrDefault("filelist", "[]"), String[].class)) {
            Path target = resolve(account, path);
            if (!Files.exists(target) || target.equals(drive(account))) {
                json(exchange, Map.of("errno", -9));
                return;
            }
            try (Stream<Path> files = Files.walk(target)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
        json(exchange, Map.of("errno", 0, "info", List.of()));
    }

    /**
     * Serves a file of a download link, honouring an inclusive "bytes=start-end" Range.
     */
    private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
        String account = String.valueOf(query.get("account"));
        String fsid = String.valueOf(query.get("fsid"));
        Path file = sign(account + ":" + fsid).equals(query.get("sign")) ? find(account, Long.parseLong(fsid)) : null;
        if (file == null) {
            send(exchange, 403, "text/plain", "invalid link".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            start = Long.parseLong(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(Long.parseLong(bounds[1]), end);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            rangedBytes.computeIfAbsent(Long.parseLong(fsid), id -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(end - start + 1);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // Any Range header gets 206 here, even one not in bytes, which is then served whole with
        // no Content-Range; HTTP instead has a server ignore a range unit it does not know and
        // answer 200.
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, count);
                left -= count;
                long rate = downloadRate;
                if (rate > 0) {
                    sleep(count * 1000L / rate);
                }
            }
        }
    }

    private Path find(String account, long fsid) throws IOException {
        try (Stream<Path> files = Files.walk(drive(account))) {
            return files.filter(Files::isRegularFile).filter(file -> fsid(account, drivePath(account, file)) == fsid).findFirst().orElse(null);
        }
    }

    private Map<String, Object> info(String account, Path file) throws IOException {
        String path = drivePath(account, file);
        String name = file.getFileName().toString();
        boolean dir = Files.isDirectory(file);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        Map<String, Object> info = new HashMap<>();
        info.put("fsid", fsid(account, path));
        info.put("path", path);
        info.put("server_filename", name);
        info.put("size", dir ? 0 : Files.size(file));
        info.put("isdir", dir ? 1 : 0);
        info.put("category", dir ? 6 : VIDEO.contains(ext) ? 1 : IMAGE.contains(ext) ? 3 : 6);
        return info;
    }

    private Path resolve(String account, String path) {
        Path drive = drive(account);
        Path resolved = drive.resolve(String.valueOf(path).replaceFirst("^/+", "")).normalize();
        return resolved.startsWith(drive) ? resolved : drive;
    }

    private String drivePath(String account, Path file) {
        return "/" + drive(account).relativize(file).toString().replace('\\', '/');
    }

    /**
     * A file's id is derived from its account and path, so it stays the same between calls.
     */
    private static long fsid(String account, String path) {
        byte[] digest = digest((account + ":" + path).getBytes(StandardCharsets.UTF_8));
        long id = 0;
        for (int i = 0; i < 6; i++) {
            id = (id << 8) | (digest[i] & 0xff);
        }
        return id;
    }

    private String sign(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(linkKey, linkKey.length + text.length);
        System.arraycopy(text, 0, bytes, linkKey.length, text.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest(bytes));
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
