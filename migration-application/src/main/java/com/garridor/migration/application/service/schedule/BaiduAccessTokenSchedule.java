/*
 * XXL-JOB handler "baiduAccessToken_schedule" that asks BaiduAPaasService to refresh its access
 * token and logs the start and end of each run.
 */
package com.garridor.migration.application.service.schedule;

import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 百度token刷新
 *
 */
@Component
public class BaiduAccessTokenSchedule extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(BaiduAccessTokenSchedule.class);

    private final BaiduAPaasService baiduAPaasService;

    public BaiduAccessTokenSchedule(BaiduAPaasService baiduAPaasService) {
        this.baiduAPaasService = baiduAPaasService;
    }

    @XxlJob("baiduAccessToken_schedule")
    @Override
    public void execute() {
        try {
            log.info("百度SpaceToken定期刷新");
            baiduAPaasService.refreshToken();
            log.info("百度SpaceToken定期刷新完成");
        } catch (Throwable ex) {
            log.error("百度SpaceToken定期刷新异常", ex);
        }
        // This is reached after the catch, so every run that gets here is reported as successful,
        // even when the refresh threw. The failure shows up only in the error log.
        XxlJobHelper.handleSuccess();
    }

}
