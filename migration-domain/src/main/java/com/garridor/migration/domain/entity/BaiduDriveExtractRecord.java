package com.garridor.migration.domain.entity;

import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.infrastructure.common.GsonUtils;
import com.garridor.migration.infrastructure.common.SnappyUtils;

import java.util.Base64;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class BaiduDriveExtractRecord extends Operation {
    private String url;
    private String pwd;
    private String shortUrl;
    private String account;
    private String selfPath;
    private String fileTree; // base64 + snappy

    /**
     * A null argument is ignored, so the stored tree is kept rather than cleared.
     */
    public void fileTree(BaiduFileInfo fileTree) {
        if (Objects.nonNull(fileTree)) {
            this.fileTree = encodeFileTree(fileTree);
        }
    }

    /**
     * Decodes again on every call and returns null when no tree is stored.
     */
    public BaiduFileInfo fileTree() {
        return decodeFileTree(fileTree);
    }

    // use snappy to compress string
    public static String encodeFileTree(BaiduFileInfo fileTree) {
        if (Objects.nonNull(fileTree)) {
            String json = GsonUtils.gson.toJson(fileTree);
            byte[] compress = SnappyUtils.compress(json);
            return Base64.getEncoder().encodeToString(compress);
        }
        return "";
    }

    // snappy decompress, gson parser
    private static BaiduFileInfo decodeFileTree(String fileTree) {
        // Empty or null input skips Base64 and Snappy and yields null.
        if (StringUtils.isNotEmpty(fileTree)) {
            byte[] decode = Base64.getDecoder().decode(fileTree);
            String uncompress = SnappyUtils.uncompress(decode);
            return GsonUtils.gson.fromJson(uncompress, BaiduFileInfo.class);
        }
        return null;
    }
}
