/*
 * Uploads data to one OSS bucket in one of two ways. The first is a single streamed put. The
 * second is a multipart sequence: multipartUploadId, then one multipartUpload per numbered part,
 * then multipartComplete. Both streaming paths feed the reactive Flux of ByteBuf to the blocking
 * OSS client through ByteBufInputStream. The client reads it inside Mono.fromCallable, so the
 * blocking work runs on whichever thread subscribes.
 */
package com.garridor.migration.infrastructure.service.aliyun;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.ByteStreams;
import com.garridor.migration.infrastructure.common.exception.ErrorException;
import com.garridor.migration.infrastructure.vo.aliyun.MultipartTempFile;
import com.garridor.migration.infrastructure.vo.aliyun.OSSUploadInfo;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stores objects in the configured OSS bucket. Object names start with "/", which OSS keys may
 * not, so the key is the name without it, while the URLs are the domain followed by the name.
 */
@Service
public class AliyunOSSService {

    private static final Logger log = LoggerFactory.getLogger(AliyunOSSService.class);

    /**
     * These are static so that getOSSUrl and getCDNUrl need no instance; they stay null until the
     * constructor has run, and a later instance overwrites them.
     */
    private static String Domain;
    private static String CdnDomain;

    private final OSS client;
    private final String bucket;

    public AliyunOSSService(@Value("${oss.endpoint}") String endpoint,
                            @Value("${oss.bucket}") String bucket,
                            @Value("${oss.accessKeyId}") String accessKeyId,
                            @Value("${oss.accessKeySecret}") String accessKeySecret,
                            @Value("${oss.domain}") String domain,
                            @Value("${oss.cdnDomain}") String cdnDomain,
                            @Value("${oss.sldEnabled:false}") boolean sldEnabled) {
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        conf.setSLDEnabled(sldEnabled);
        this.client = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, conf);
        this.bucket = bucket;
        AliyunOSSService.Domain = domain;
        AliyunOSSService.CdnDomain = cdnDomain;
    }

    /**
     * A null or empty path comes back as it is; otherwise the domain is put in front, so domain D
     * and "/a/x.mp4" give D + "/a/x.mp4".
     */
    public static String getOSSUrl(String path) {
        return StringUtils.isEmpty(path) ? path : Domain + path;
    }

    public static String getCDNUrl(String path) {
        return StringUtils.isEmpty(path) ? path : CdnDomain + path;
    }

    public Mono<OSSUploadInfo> upload(String objectName, long size, Flux<ByteBuf> data, BiConsumer<Long, Throwable> throwableConsumer) {
        return upload(objectName, size, Mimetypes.getInstance().getMimetype(objectName), data, throwableConsumer);
    }

    /**
     * Streams the data into one object. On failure the consumer gets the bytes sent so far, and
     * the data's own error, a CloseException for a stop, is the one raised.
     */
    public Mono<OSSUploadInfo> upload(String objectName, long size, String mimeType, Flux<ByteBuf> data, BiConsumer<Long, Throwable> throwableConsumer) {
        // Nothing is read until subscription, and each subscription builds a new stream over data,
        // subscribing to it again.
        return Mono.fromCallable(() -> {
            ByteBufInputStream in = new ByteBufInputStream(data);
            // Hashing the bytes as the client reads them gives the md5 of exactly what was sent,
            // with no second pass.
            HashingInputStream md5 = new HashingInputStream(Hashing.md5(), in);
            try {
                ObjectMetadata metadata = new ObjectMetadata();
                // size is declared as the content length up front, so it must be the real byte
                // count of data.
                metadata.setContentLength(size);
                metadata.setContentType(mimeType);
                client.putObject(bucket, key(objectName), md5, metadata);
                log.info("OSS上传完成, objectName: [{}], size: [{}]", objectName, size);
                return OSSUploadInfo.builder().objectName(objectName).cdnUrl(getCDNUrl(objectName))
                        .md5(md5.hash().toString()).size(size).mimeType(mimeType).build();
            } catch (Throwable ex) {
                // When the Flux itself failed, its own error is reported rather than the exception
                // the client made of the failed read; in.total is the number of bytes handed over
                // before that.
                Throwable cause = in.failure(ex);
                throwableConsumer.accept(in.total, cause);
                throw raise("OSS上传失败, objectName: [" + objectName + "]", cause);
            } finally {
                // This runs on success and on failure alike, so the held buffer is always released
                // and data is cancelled if it was not read to its end.
                in.close();
            }
        });
    }

    /**
     * The returned upload id must be passed to every multipartUpload and to multipartComplete for
     * this object.
     */
    public String multipartUploadId(String objectName) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(Mimetypes.getInstance().getMimetype(objectName));
        return client.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key(objectName), metadata)).getUploadId();
    }

    public Mono<MultipartTempFile> multipartUpload(String objectName, long partSize, String uploadId, int partNumber, Flux<ByteBuf> data) {
        return Mono.fromCallable(() -> {
            ByteBufInputStream in = new ByteBufInputStream(data);
            try {
                // partSize is the length sent for this part, so it must be the real byte count of
                // this part's data.
                UploadPartRequest request = new UploadPartRequest(bucket, key(objectName), uploadId, partNumber, in, partSize);
                String etag = client.uploadPart(request).getETag();
                return new MultipartTempFile().setPartNumber(partNumber).setEtag(etag);
            } catch (Throwable ex) {
                throw raise("OSS分片上传失败, objectName: [" + objectName + "], partNumber: [" + partNumber + "]", in.failure(ex));
            } finally {
                in.close();
            }
        });
    }

    /**
     * Completes the upload in part order, then reads the object back for its md5 and size.
     */
    public OSSUploadInfo multipartComplete(String objectName, String uploadId, Collection<MultipartTempFile> files) {
        // Sorting lets parts finish in any order: parts 3, 1, 2 are listed as 1, 2, 3.
        client.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key(objectName), uploadId,
                files.stream().sorted(Comparator.comparingInt(MultipartTempFile::getPartNumber))
                        .map(file -> new PartETag(file.getPartNumber(), file.getEtag()))
                        .collect(Collectors.toList())));
        // The whole object is downloaded again, so the md5 and size cost a full read of it.
        OSSObject object = client.getObject(bucket, key(objectName));
        try (HashingInputStream md5 = new HashingInputStream(Hashing.md5(), object.getObjectContent())) {
            // exhaust reads to the end and returns how many bytes it read, and that count becomes
            // the size.
            long size = ByteStreams.exhaust(md5);
            return OSSUploadInfo.builder().objectName(objectName).cdnUrl(getCDNUrl(objectName))
                    .md5(md5.hash().toString()).size(size).mimeType(object.getObjectMetadata().getContentType()).build();
        } catch (IOException ex) {
            throw ErrorException.error("OSS对象读取失败, objectName: [" + objectName + "]", ex);
        }
    }

    /**
     * "/a/x.mp4" becomes "a/x.mp4"; a name without a leading slash stays as it is, and only one
     * slash is removed.
     */
    private String key(String objectName) {
        return StringUtils.removeStart(objectName, "/");
    }

    /**
     * A RuntimeException, such as an error the Flux signalled, passes through as it is; any other
     * Throwable is wrapped in an ErrorException with the message.
     */
    private static RuntimeException raise(String message, Throwable cause) {
        return cause instanceof RuntimeException ? (RuntimeException) cause : ErrorException.error(message, cause);
    }

    /**
     * Reads the data's buffers in order, releasing each once read, and keeps the data's own error
     * apart from what the reader of the stream makes of it.
     */
    private static class ByteBufInputStream extends InputStream {
        private final Stream<ByteBuf> stream;
        private final Iterator<ByteBuf> buffers;
        private ByteBuf current;
        private RuntimeException error;
        private long total;

        ByteBufInputStream(Flux<ByteBuf> data) {
            // toStream(16) requests buffers in batches of 16 and blocks the reading thread while
            // none has arrived.
            this.stream = data.toStream(16);
            this.buffers = stream.iterator();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The single-byte read goes through the bulk read; & 0xff keeps the byte value -1 from
            // being taken as end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // Skips empty buffers and releases each used-up one before the next is pulled, so at
            // most one buffer is held at a time.
            while (current == null || !current.isReadable()) {
                release();
                try {
                    if (!buffers.hasNext()) {
                        return -1;
                    }
                    current = buffers.next();
                } catch (RuntimeException ex) {
                    error = ex;
                    throw new IOException(ex);
                }
            }
            // Copies no more than the current buffer holds: len 8192 with 100 bytes readable
            // returns 100, and the next call moves on.
            int count = Math.min(len, current.readableBytes());
            current.readBytes(b, off, count);
            total += count;
            return count;
        }

        /**
         * The recorded Flux error wins over ex, the exception the caller caught.
         */
        Throwable failure(Throwable ex) {
            return error != null ? error : ex;
        }

        private void release() {
            if (current != null) {
                current.release();
                current = null;
            }
        }

        /**
         * Also cancels the data, which may not have been read to its end.
         */
        @Override
        public void close() {
            release();
            stream.close();
        }
    }
}
