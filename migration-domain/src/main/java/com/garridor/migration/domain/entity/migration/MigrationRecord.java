package com.garridor.migration.domain.entity.migration;

import com.garridor.migration.domain.entity.Operation;
import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.service.aliyun.AliyunOSSService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@ToString
public class MigrationRecord extends Operation {
    private long migrationId;
    private String channel;
    private String filename;
    private String fileSubType;
    private String origPath;
    private DestPathTypeEnum destPathType;
    @Nullable
    private String destPath;
    private MigrationStatusEnum status;
    private String md5;
    private long size;
    private String mimeType;
    private EnableEnum sync;

    /**
     * Only AliOss paths get a CDN URL. Other types return the stripped path.
     */
    public String destPathWithCDN() {
        if (destPathType == DestPathTypeEnum.AliOss) {
            return AliyunOSSService.getCDNUrl(getDestPath());
        } else {
            return getDestPath();
        }
    }

    public String destPath() {
        if (getDestPathType() == DestPathTypeEnum.AliOss) {
            return AliyunOSSService.getOSSUrl(getDestPath());
        } else {
            return getDestPath();
        }
    }

    /**
     * Full URLs read back as paths only. Null and empty values pass through.
     */
    public @Nullable String getDestPath() {
        return coverPrefix(destPath);
    }

    private String coverPrefix(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        // 去掉协议和域名,只保留路径
        String regex = ".?//[^/]+(/.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return path;
    }


    /**
     * sync must be set before calling.
     */
    public boolean isAsync() {
        return !sync.bool();
    }
}
