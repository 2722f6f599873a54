/*
 * Requests split into bucket and key, and each method writes or reads files under the root.
 * Multipart parts wait in a .uploads folder until complete joins them. Each object's Content-Type
 * is kept in a hidden sibling file.
 */
package com.garridor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Aliyun OSS, for the requests the OSS SDK makes with path-style addresses
 * (/bucket/key): put object, the multipart upload (initiate, upload part, complete) and get
 * object. Objects are stored as files under root/&lt;bucket&gt;/&lt;key&gt;; ETags are the MD5 of the
 * bytes, and of the part ETags with "-N" for a multipart object. Requests must be signed with
 * the access key id it was given.
 */
public class OssServer extends StubServer {

    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(?:&quot;|\")?([0-9A-Fa-f]+)(?:&quot;|\")?</ETag>");

    private final Path root;
    private final String accessKeyId;

    public OssServer(Path root, String accessKeyId) {
        this.root = root;
        this.accessKeyId = accessKeyId;
    }

    public Path object(String bucket, String key) {
        return root.resolve(bucket).resolve(key).normalize();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String[] bucketKey = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/", 2);
        String method = exchange.getRequestMethod();
        if (bucketKey.length < 2 || bucketKey[1].isEmpty()) {
            error(exchange, 400, "InvalidObjectName");
            return;
        }
        // Unlike OSS, which answers NoSuchBucket for a bucket that does not exist, this stub makes
        // any bucket's folder on its first write.
        Path object = object(bucketKey[0], bucketKey[1]);
        if ("GET".equals(method)) {
            get(exchange, object);
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only the access key id in the header is checked, not the signature after the colon,
        // which OSS verifies.
        if (!authorization.startsWith("OSS " + accessKeyId + ":")) {
            error(exchange, 403, "InvalidAccessKeyId");
            return;
        }
        Map<String, String> query = query(exchange);
        String rawQuery = String.valueOf(exchange.getRequestURI().getRawQuery());
        Path uploads = root.resolve(".uploads");
        if ("POST".equals(method) && rawQuery.startsWith("uploads")) {
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            Files.createDirectories(uploads.resolve(uploadId));
            Files.writeString(uploads.resolve(uploadId).resolve("type"), String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucketKey[0] + "</Bucket><Key>" + bucketKey[1]
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("PUT".equals(method) && query.containsKey("uploadId")) {
            store(exchange, uploads.resolve(query.get("uploadId")).resolve(query.get("partNumber")));
        } else if ("POST".equals(method) && query.containsKey("uploadId")) {
            complete(exchange, object, uploads.resolve(query.get("uploadId")), bucketKey);
        } else if ("PUT".equals(method)) {
            Files.writeString(meta(object), String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            store(exchange, object);
        } else {
            error(exchange, 405, "MethodNotAllowed");
        }
    }

    private void store(HttpExchange exchange, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        MessageDigest md5 = md5();
        try (InputStream in = new DigestInputStream(exchange.getRequestBody(), md5)) {
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().withUpperCase().formatHex(md5.digest()) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private void complete(HttpExchange exchange, Path object, Path upload, String[] bucketKey) throws IOException {
        Matcher parts = PART.matcher(body(exchange));
        MessageDigest etags = md5();
        int count = 0;
        Files.createDirectories(object.getParent());
        try (OutputStream out = Files.newOutputStream(object)) {
            // Parts are joined in the order listed, with no check that their numbers rise, which
            // OSS requires.
            while (parts.find()) {
                if (!copyWithMd5(upload.resolve(parts.group(1)), out).equalsIgnoreCase(parts.group(2))) {
                    error(exchange, 400, "InvalidPart");
                    return;
                }
                etags.update(HexFormat.of().parseHex(parts.group(2)));
                count++;
            }
        }
        Files.copy(upload.resolve("type"), meta(object), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        xml(exchange, "<CompleteMultipartUploadResult><Location>" + url() + "/" + bucketKey[0] + "/" + bucketKey[1]
                + "</Location><Bucket>" + bucketKey[0] + "</Bucket><Key>" + bucketKey[1] + "</Key><ETag>\""
                + HexFormat.of().withUpperCase().formatHex(etags.digest()) + "-" + count + "\"</ETag></CompleteMultipartUploadResult>");
    }

    private void get(HttpExchange exchange, Path object) throws IOException {
        if (!Files.isRegularFile(object)) {
            error(exchange, 404, "NoSuchKey");
            return;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + copyWithMd5(object, OutputStream.nullOutputStream()) + "\"");
        exchange.getResponseHeaders().set("Content-Type", Files.readString(meta(object)));
        long size = Files.size(object);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(object, out);
        }
    }

    /**
     * Copies the file to out and answers the MD5 of its bytes in upper-case hex.
     */
    private static String copyWithMd5(Path file, OutputStream out) throws IOException {
        MessageDigest md5 = md5();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), md5)) {
            in.transferTo(out);
        }
        return HexFormat.of().withUpperCase().formatHex(md5.digest());
    }

    private Path meta(Path object) throws IOException {
        Files.createDirectories(object.getParent());
        return object.resolveSibling("." + object.getFileName() + ".type");
    }

    private static void xml(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        send(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
