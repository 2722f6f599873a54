/*
 * XXL-JOB handler "baiduDriveCleanSchedule" that has BaiduDriveExtractService clean data older
 * than a cutoff. The cutoff is a given number of months before now, and the number comes from the
 * job parameter.
 */
package com.garridor.migration.application.service.schedule;

import com.garridor.migration.domain.service.BaiduDriveExtractService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Date;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * (百度网盘，提取码)清理任务
 *
 */
@Component
public class BaiduDriveExtractCleanSchedule extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(BaiduDriveExtractCleanSchedule.class);

    private final BaiduDriveExtractService baiduDriveExtractService;

    public BaiduDriveExtractCleanSchedule(BaiduDriveExtractService baiduDriveExtractService) {
        this.baiduDriveExtractService = baiduDriveExtractService;
    }

    @XxlJob("baiduDriveCleanSchedule")
    @Override
    public void execute() {
        try {
            log.info("百度网盘清理任务开始");
            // A parameter that is absent, blank or not numeric falls back to 1 month, so an
            // unconfigured job cleans what is older than one month.
            Integer monthBefore = Optional.ofNullable(XxlJobHelper.getJobParam()).filter(StringUtils::isNotBlank)
                    .filter(NumberUtils::isCreatable).map(NumberUtils::createInteger)
                    .orElse(1);
            // The months are subtracted as calendar months in the server's default zone, so
            // parameter 3 gives the same time of day three months earlier. ZonedDateTime clamps
            // this to the last valid day when the earlier month is shorter.
            Instant dateBefore = ZonedDateTime.now(ZoneId.systemDefault()).minusMonths(monthBefore).toInstant();
            baiduDriveExtractService.clean(Date.from(dateBefore));
            log.info("百度网盘清理任务完成");
        } catch (Throwable ex) {
            log.error("百度网盘清理任务异常", ex);
        }
        // The run is reported as successful even when cleaning threw, because the catch above only
        // logs the exception.
        XxlJobHelper.handleSuccess();
    }
}
