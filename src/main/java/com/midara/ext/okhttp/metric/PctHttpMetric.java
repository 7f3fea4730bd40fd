/*
 * Holds the per-request record that PctMetricEventListener fills in as a call moves through the
 * pct path, and flattens it into a string-keyed map for storage. Timestamps are
 * SystemClock.elapsedRealtime milliseconds set by the listener; a stage that never happens keeps
 * its default of 0, or -1 for tunnelType and ppr. metricMap also adds three durations measured
 * from startTime and two values read from the PctEngine singleton.
 */
package com.midara.ext.okhttp.metric;

import com.midara.core.PctEngine;

import java.util.HashMap;
import java.util.Map;

public class PctHttpMetric {
    /**
     * 请求url
     */
    protected String url;

    /**
     * 调用id,用于追踪该次请求
     */
    protected long callId;
    /**
     * 该次请求的实际执行类型。直连还是走pct
     */
    protected String execType;
    //直连的场景，会有回退原因
    protected String fallbackReason;

    /**
     * okhttp任务id
     */
    protected long taskId;
    /**
     * pct服务域名
     */
    protected String pctHost;
    /**
     * 任务开始时间
     */
    protected long startTime;

    //request header metric
    /**
     * 开始真正写入请求头的时间
     */
    protected long requestHeaderStartTime;
    protected long requestHeaderEndTime;

    //request body metric
    protected long requestBodyStartTime;
    protected long requestBodyEndTime;

    //request sent bytes
    protected long requestSentBytes;

    //request data failed
    protected boolean isRequestDataFailed = false;
    protected String requestDataFailedMsg;

    //response header metric
    protected long responseHeadersStartTime;
    /**
     * Feeds resp_data_time in metricMap, which is measured from startTime to this point.
     */
    protected long responseDataAvailableTime;
    protected long responseHeadersEndTime;

    //response header failed
    protected boolean isResponseHeadersFailed = false;
    protected String responseHeadersFailedMsg;

    //response body metric
    protected long responseBodyStartTime;
    protected long responseBodyEndTime;

    //response bytes received
    protected long responseBytesReceived;

    //response body failed
    protected boolean isResponseBodyFailed = false;
    protected String responseBodyFailedMsg;

    /**
     * task 结束
     */
    protected long endTime;

    /**
     * 任务执行失败
     */
    protected boolean isTaskFailed = false;
    protected String taskFailedMsg;

    //隧道类型
    protected int tunnelType = -1;
    //PPR值
    protected float ppr = -1;


    public long getTaskId() {
        return taskId;
    }

    /**
     * Builds a new HashMap on every call, so callers may change the result without touching this
     * object; url and the failure messages can be null entries. Primitive fields are boxed, so
     * longs come out as Long and ppr as Float.
     */
    public Map<String, Object> metricMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("callId", callId);
        map.put("execType", execType);
        map.put("fallbackReason", fallbackReason);

        map.put("taskId", taskId);
        map.put("pctHost", pctHost);
        //task start
        map.put("startTime", startTime);
        map.put("requestHeaderStartTime", requestHeaderStartTime);
        map.put("requestHeaderEndTime", requestHeaderEndTime);

        map.put("requestBodyStartTime", requestBodyStartTime);
        map.put("requestBodyEndTime", requestBodyEndTime);
        map.put("requestSentBytes", requestSentBytes);

        map.put("isRequestDataFailed", isRequestDataFailed);
        map.put("requestDataFailedMsg", requestDataFailedMsg);

        map.put("responseHeadersStartTime", responseHeadersStartTime);
        map.put("responseDataAvailableTime", responseDataAvailableTime);
        map.put("responseHeadersEndTime", responseHeadersEndTime);

        map.put("isResponseHeadersFailed", isResponseHeadersFailed);
        map.put("responseHeadersFailedMsg", responseHeadersFailedMsg);

        map.put("responseBodyStartTime", responseBodyStartTime);
        map.put("responseBodyEndTime", responseBodyEndTime);
        map.put("responseBytesReceived", responseBytesReceived);

        map.put("isResponseBodyFailed", isResponseBodyFailed);
        map.put("responseBodyFailedMsg", responseBodyFailedMsg);
        //task end
        map.put("endTime", endTime);

        map.put("isTaskFailed", isTaskFailed);
        map.put("taskFailedMsg", taskFailedMsg);

        //costs
        map.put("totalTime", Math.max(0L, endTime - startTime));
        // Durations are clamped at zero because an unset stage stays 0: with startTime 5000 and
        // responseDataAvailableTime never set, 0 - 5000 gives -5000, which is stored as 0.
        // totalTime above is clamped the same way.
        map.put("resp_data_time", Math.max(0L, responseDataAvailableTime - startTime));
        map.put("resp_headers_time", Math.max(0L, responseHeadersEndTime - startTime));

        // These two values are read from the engine when the map is built, not when the request
        // ran.
        map.put("pct_version", PctEngine.getInstance().getPctVersion());
        map.put("pct_init_time", PctEngine.getInstance().getPctInitStartTime());

        //隧道类型
        map.put("tunnelType",tunnelType);
        //PPR值
        map.put("ppr",ppr);

        return map;
    }


}
