/*
 * Value holding an uploaded object's name, CDN URL, MD5, size and MIME type, built via Lombok's
 * builder.
 */
package com.garridor.migration.infrastructure.vo.aliyun;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@ToString
@Data
public class OSSUploadInfo {
    private final String objectName;
    private final String cdnUrl;
    private final String md5;
    private final long size;
    private final String mimeType;
}
