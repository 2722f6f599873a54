package com.garridor.migration.infrastructure.vo.aliyun;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One uploaded part of a multipart upload.
 */
@Data
@Accessors(chain = true)
public class MultipartTempFile {
    private int partNumber;
    private String etag;
}
