package com.garridor.stubs;

import com.xxl.job.core.biz.client.ExecutorBizClient;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the xxl-job admin's scheduler: triggers a handler on an executor's embedded server
 * (POST /run with a TriggerParam) as the admin does.
 * Usage: XxlJobAdmin http://127.0.0.1:9999/ handlerName [param]
 */
public class XxlJobAdmin {

    private static final AtomicInteger LOG_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1_000_000));

    /**
     * Each handler runs as its own job, as the admin gives each job its own id.
     */
    public static ReturnT<String> trigger(String executorAddress, String handler, String param) {
        TriggerParam trigger = new TriggerParam();
        trigger.setJobId(Math.abs(handler.hashCode()));
        trigger.setExecutorHandler(handler);
        trigger.setExecutorParams(param);
        trigger.setExecutorBlockStrategy("SERIAL_EXECUTION");
        trigger.setGlueType("BEAN");
        trigger.setLogId(LOG_ID.incrementAndGet());
        trigger.setLogDateTime(System.currentTimeMillis());
        trigger.setBroadcastTotal(1);
        return new ExecutorBizClient(executorAddress, null).run(trigger);
    }

    public static void main(String[] args) {
        ReturnT<String> result = trigger(args[0], args[1], args.length > 2 ? args[2] : "");
        System.out.println(result.getCode() + " " + result.getMsg());
    }
}
