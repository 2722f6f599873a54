/*
 * XXL-JOB handler "baiduAccountReset_schedule" that resets, through BaiduAPaasService, the Baidu
 * drive account named by the job parameter.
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
 *
 * 百度账号重置
 *
 */
@Component
public class BaiduAccountResetSchedule extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(BaiduAccountResetSchedule.class);

    private final BaiduAPaasService baiduAPaasService;

    public BaiduAccountResetSchedule(BaiduAPaasService baiduAPaasService) {
        this.baiduAPaasService = baiduAPaasService;
    }
    @XxlJob("baiduAccountReset_schedule")
    @Override
    public void execute() {
        try {
            // The parameter is passed to reset as it is, without a blank or null check.
            String account = XxlJobHelper.getJobParam();
            log.info("百度网盘账号重置");
            baiduAPaasService.reset(account);
            log.info("百度网盘账号重置完成");
        } catch (Throwable ex) {
            log.error("百度网盘账号重置异常", ex);
        }
        // The run is reported as successful even when reset threw, because the catch above only
        // logs the exception.
        XxlJobHelper.handleSuccess();
    }

}
