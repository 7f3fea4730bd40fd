/*
 * Records a timestamp for each phase of a single OkHttp call through EventListener callbacks. When
 * callEnd or callFailed fires, end() turns the timestamps into one attribute map and hands it to
 * an IStorage. The map holds the raw times, per-phase gaps, upload and download speeds, and PCT
 * task details. Factory makes a new instance for each Call, so these mutable fields belong to one
 * call only. Every timestamp starts at -1 to mean the event never fired.
 */
package com.midara.ext.okhttp.logging;

import android.os.SystemClock;
import android.text.TextUtils;

import com.midara.core.PctEngine;
import com.midara.ext.okhttp.metric.PctExtra;
import com.midara.ext.okhttp.metric.PctHttpMetric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 *    DNS        connect     SSL      SENDING  WAITING RECEIVING
 * [==]        [=====]   [=======]  [==]    [======]  [====]
 * 1   2    3          4        5        6         7          8
 *
 *
 *
 * 1 callStart
 * 2 dnsStart
 * 3 dnsEnd （DNS解析结束）
 * 4 connectStart （客户端发起连接）
 * 5 SSL
 * 6.1 connectionAcquired
 * 6.2 requestHeadersStart
 * 6.3 requestHeadersEnd
 * 6.4 requestBodyStart
 * 6.5 requestBodyEnd
 * 7 responseHeadersStart
 * 8.1 responseHeadersEnd
 * 8.2 responseBodyStart
 * 8.3 responseBodyEnd
 * 8.4 callEnd
 * */
public class MetricEventListener extends EventListener {

    /**
     * Times are SystemClock.elapsedRealtime milliseconds. end() subtracts them even when a value
     * is still -1, so a phase that never ran still produces a number. For example, with no DNS
     * lookup, step02 is -1 - (-1) = 0.
     */
    private long callStartTime = -1;
    private boolean isCallFailed = false;
    private long callEndTime = -1;
    private long callFailedTime = -1;

    private long endTime = -1;

    private String domainName;
    private long dnsStartTime = -1;
    private long dnsEndTime = -1;
    /**
     * Comma-joined host addresses from the first matching dnsEnd, for example "first,second" for
     * two results. It stays null when the list is null or empty.
     */
    private String ipList;

    private long connectStartTime = -1;
    private long secureConnectStartTime = -1;
    private long secureConnectEndTime = -1;
    private long connectEndTime = -1;
    private boolean isConnectFailed = false;
    /**
     * Holds the time of the latest failure even after a later connectEnd resets isConnectFailed.
     */
    private long connectFailedTime = -1;

    private long connectionAcquiredTime = -1;
    private long connectionReleasedTime = -1;

    private long requestHeadersStartTime = -1;
    private long requestHeadersEndTime = -1;
    private long requestBodyStartTime = -1;
    private long requestBodyEndTime = -1;
    private long requestBodySize = -1;

    private long responseHeadersStartTime = -1;
    private long responseHeadersEndTime = -1;
    private long responseBodyStartTime = -1;
    private long responseBodyEndTime = -1;
    private long responseBodySize = -1;

    /**
     * Stays "Unknown" unless callFailed gets an exception whose message is non-empty.
     */
    private String failedMsg = "Unknown";


    private String url;
    /**
     * When this is null, end() returns before building or saving anything.
     */
    private IStorage storage;
    /**
     * Read from the request tag at each requestHeadersEnd, so a retried call keeps the value from
     * its last attempt.
     */
    private PctExtra pctExtra;

    public interface IStorage {
        void save(Map<String, Object> attrs);
    }

    /**
     * Uses a monotonic clock that ignores wall-clock changes, so only differences between values
     * carry meaning.
     */
    private long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * One IStorage is shared by every listener this factory creates. Each call still gets its own
     * timing fields.
     */
    public static class Factory implements EventListener.Factory {
        IStorage storage;

        public Factory(IStorage storage) {
            this.storage = storage;
        }

        public EventListener create(Call call) {
            return new MetricEventListener(storage);
        }
    }

    public MetricEventListener(IStorage storage) {
        this.storage = storage;
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        callStartTime = now();

        // Covers a null Call. url is set again at requestHeadersEnd in any case.
        if (call != null) {
            url = call.request().url().toString();
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        /// 只记录第一次 DNS 解析
        if (dnsStartTime == -1) {
            dnsStartTime = now();
            this.domainName = domainName;
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        // Accepts only the first dnsEnd, and only if its domain matches the one captured in
        // dnsStart. An end event for a different host is ignored.
        if (dnsEndTime == -1
                && TextUtils.equals(domainName, this.domainName)) {

            dnsEndTime = now();
            if (inetAddressList != null && !inetAddressList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                boolean isFirst = true;
                for (InetAddress item : inetAddressList) {
                    if (!isFirst) {
                        sb.append(",");
                    }
                    isFirst = false;
                    sb.append(item.getHostAddress());
                }
                ipList = sb.toString();
            }
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);

        /// 如果有问题时， connect 过程不止执行此一次
        if (connectStartTime == -1) {
            connectStartTime = now();
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        // Overwritten on every TLS attempt, so this keeps the last handshake. connectStartTime, by
        // contrast, keeps the first connect.
        secureConnectStartTime = now();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        secureConnectEndTime = now();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        // Keeps the last successful connect. Clearing the flag means an earlier failed route that
        // was later recovered is not reported as a failure.
        connectEndTime = now();

        // 如果曾经 connect failed 了
        isConnectFailed = false;
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        connectFailedTime = now();
        isConnectFailed = true;
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        // Can fire without any connectStart, for example when a connection is reused. In that case
        // step04 is computed from a connectStartTime of -1.
        connectionAcquiredTime = now();

    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        connectionReleasedTime = now();
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        requestHeadersStartTime = now();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        requestHeadersEndTime = now();

        // 最终的请求地址
        url = request.url().toString();

        // 最后一次请求尝试中的有效 PctExtra
        pctExtra = request.tag(PctExtra.class);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        requestBodyStartTime = now();
    }

    @Override
    public void requestBodyEnd(Call call, long bytes) {
        super.requestBodyEnd(call, bytes);
        requestBodyEndTime = now();
        // Stays -1 for requests where requestBodyEnd never fires.
        requestBodySize = bytes;
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        responseHeadersStartTime = now();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        responseHeadersEndTime = now();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        responseBodyStartTime = now();
    }

    @Override
    public void responseBodyEnd(Call call, long bytes) {
        super.responseBodyEnd(call, bytes);
        responseBodyEndTime = now();
        responseBodySize = bytes;
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        callEndTime = now();
        // end() runs synchronously inside this callback, so storage.save runs on the thread that
        // delivers callEnd.
        end();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        isCallFailed = true;
        callFailedTime = now();

        if (ioe != null) {
            // getMessage can return null or "", and both fall back to "Unknown" below.
            failedMsg = ioe.getMessage();
            if (TextUtils.isEmpty(failedMsg)) {
                failedMsg = "Unknown";
            }
        }

        end();
    }

    /**
     * Reached from both callEnd and callFailed, and endTime is taken afresh here. So call_time
     * covers failed calls too, not just successful ones.
     */
    private void end() {
        endTime = now();

        if (storage == null) {
            return;
        }

        if (pctExtra != null){
            // Runs before pct_exec_state and pct_state_reason are read further down, so those
            // values reflect this update.
            pctExtra.update();
        }

        Map<String, Object> attrs = new HashMap<>();

        attrs.put("url", url);

        attrs.put("callStartTime", callStartTime);
        attrs.put("isCallFailed", isCallFailed);
        attrs.put("callEndTime", callEndTime);
        attrs.put("callFailedTime", callFailedTime);
        attrs.put("failedMsg", failedMsg);

        attrs.put("domainName", domainName);
        attrs.put("dnsStartTime", dnsStartTime);
        attrs.put("dnsEndTime", dnsEndTime);
        attrs.put("ipList", ipList);

        attrs.put("connectStartTime", connectStartTime);
        attrs.put("secureConnectStartTime", secureConnectStartTime);
        attrs.put("secureConnectEndTime", secureConnectEndTime);
        attrs.put("connectEndTime", connectEndTime);
        attrs.put("isConnectFailed", isConnectFailed);
        attrs.put("connectFailedTime", connectFailedTime);

        attrs.put("connectionAcquiredTime", connectionAcquiredTime);
        attrs.put("connectionReleasedTime", connectionReleasedTime);

        attrs.put("requestHeadersStartTime", requestHeadersStartTime);
        attrs.put("requestHeadersEndTime", requestHeadersEndTime);
        attrs.put("requestBodyStartTime", requestBodyStartTime);
        attrs.put("requestBodyEndTime", requestBodyEndTime);
        attrs.put("requestBodySize", requestBodySize);

        attrs.put("responseHeadersStartTime", responseHeadersStartTime);
        attrs.put("responseHeadersEndTime", responseHeadersEndTime);
        attrs.put("responseBodyStartTime", responseBodyStartTime);
        attrs.put("responseBodyEndTime", responseBodyEndTime);
        attrs.put("responseBodySize", responseBodySize);

        // total
        attrs.put("call_time", endTime - callStartTime);
        // steps
        attrs.put("step01_dns_idle", dnsStartTime - callStartTime);
        attrs.put("step02_dns_time", dnsEndTime - dnsStartTime);
        attrs.put("step03_connect_idle", connectStartTime - dnsEndTime);
        // Spans from the first connectStart to connection acquisition, so it includes TLS and any
        // failed routes in between.
        attrs.put("step04_connect_time", connectionAcquiredTime - connectStartTime);
        attrs.put("step05_request_header_idle", requestHeadersStartTime - connectionAcquiredTime);
        attrs.put("step06_request_header_time", requestHeadersEndTime - requestHeadersStartTime);
        attrs.put("step07_request_body_idle", requestBodyStartTime - requestHeadersEndTime);
        attrs.put("step08_request_body_time", requestBodyEndTime - requestBodyStartTime);
        attrs.put("step09_response_header_idle", responseHeadersStartTime - requestBodyEndTime);
        attrs.put("step10_response_header_time", responseHeadersEndTime - responseHeadersStartTime);
        attrs.put("step11_response_body_idle", responseBodyStartTime - responseHeadersEndTime);
        attrs.put("step12_response_body_time", responseBodyEndTime - responseBodyStartTime);
        attrs.put("step13_response_end_time", endTime - responseBodyEndTime);

        // extra
        attrs.put("response_data_time", responseHeadersStartTime - callStartTime);
        attrs.put("response_trans_time", responseBodyEndTime - responseHeadersStartTime);

        // speed
        long requestUploadTimeDur = requestBodyEndTime - requestBodyStartTime;
        // Result is bytes per millisecond, e.g. 2048 bytes over 4 ms gives 512.0. A zero duration
        // gives -1 instead of dividing. That also covers the case where neither body event fired,
        // since both times are -1 and their difference is 0.
        double uploadSpeed = requestUploadTimeDur == 0 ? -1 : 1.0 * requestBodySize / requestUploadTimeDur;
        attrs.put("request_upload_speed", uploadSpeed);

        long responseDownloadTimeDur = responseBodyEndTime - responseBodyStartTime;
        double downloadSpeed = responseDownloadTimeDur == 0 ? -1 : 1.0 * responseBodySize / responseDownloadTimeDur;
        attrs.put("response_download_speed", downloadSpeed);

        // pct task
        attrs.put("pct_init_time", PctEngine.getInstance().getPctInitStartTime());
        if (pctExtra != null) {
            attrs.put("pct_exec_state", pctExtra.getPctExecState());
            attrs.put("pct_state_reason", pctExtra.getStateReason());
            PctHttpMetric httpMetric = pctExtra.getPctMetric();
            if (httpMetric != null) {
                // The key is left out entirely when PctExtra or its metric is null, rather than
                // stored as null.
                attrs.put("pct_task_id", httpMetric.getTaskId());
            }
        }

        storage.save(attrs);
    }
}
