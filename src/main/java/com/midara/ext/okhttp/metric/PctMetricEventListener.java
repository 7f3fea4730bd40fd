/*
 * Records one request's PctHttpMetric by timestamping each callback from the pct interceptor and
 * task, then hands the record to an IStorage. Control enters at interceptStart, then takes either
 * a direct-http path (pctUnavailable or taskSubmitFailed) or a pct task path from taskStart
 * through the request and response stages to taskEnd or one of the timeout or error callbacks.
 * Every terminal callback runs end(), which stamps endTime and saves; counts also go to
 * PctStatistics along the way.
 */
package com.midara.ext.okhttp.metric;

import android.os.SystemClock;

import com.midara.core.log.PctLogger;
import com.midara.core.metric.PctStatistics;
import com.midara.ext.okhttp.OkHttpTask;
import com.midara.ext.okhttp.PctEventListener;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class PctMetricEventListener extends PctEventListener {

    /**
     * Unlike the public constructor, this factory rejects a null storage, so end() always has
     * somewhere to save the metric.
     */
    public static PctEventListener create(IStorage storage) {
        if (storage == null) {
            throw new IllegalArgumentException("storage is null");
        }
        PctMetricEventListener metricEventListener = new PctMetricEventListener();
        metricEventListener.mStorage = storage;
        return metricEventListener;
    }

    public interface IStorage {
        void save(PctHttpMetric httpMetric);
    }

    /**
     * Adapter for storages that want the flat map from metricMap instead of the metric object.
     */
    public static abstract class MetricStorage implements IStorage {
        @Override
        public void save(PctHttpMetric httpMetric) {
            saveMetric(httpMetric.metricMap());
        }

        public abstract void saveMetric(Map<String, Object> metricMap);
    }

    /**
     * One metric per listener instance, and each save passes this same object; flags such as
     * isTaskFailed are never reset, so values from an earlier call would carry over if a listener
     * were reused.
     */
    PctHttpMetric mHttpMetric = new PctHttpMetric();
    IStorage mStorage;

    public PctMetricEventListener() {
        // callId comes from System.nanoTime as an identifier; it is on a different clock from the
        // elapsedRealtime timestamps and must not be subtracted from them.
        mHttpMetric.callId = System.nanoTime();
    }

    @Override
    public void interceptStart(Request request) {
        mHttpMetric.url = request.url().toString();
        PctStatistics.intercept();
    }

    @Override
    public void pctUnavailable(String msg) {
        mHttpMetric.execType = "http";//直接走http
        mHttpMetric.fallbackReason = msg;
        PctStatistics.directHttp();
        // The direct-http path ends here, so taskId, pctHost and startTime stay 0 and the saved
        // durations are computed against a startTime of 0.
        end();
    }

    @Override
    public void taskSubmitFailed() {
        mHttpMetric.execType = "http";//直接走http
        mHttpMetric.fallbackReason = "submit failed";
        PctStatistics.directHttp();
        end();
    }

    @Override
    public void taskStart(OkHttpTask task) {
        mHttpMetric.execType = "pct";
        mHttpMetric.taskId = task.getTaskId();
        mHttpMetric.pctHost = task.getPctHost();
        mHttpMetric.startTime = SystemClock.elapsedRealtime();
        PctStatistics.directPct();
    }

    @Override
    public void requestHeadersStart(OkHttpTask task) {
        mHttpMetric.requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(OkHttpTask task) {
        mHttpMetric.requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(OkHttpTask task) {
        mHttpMetric.requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(OkHttpTask task) {
        mHttpMetric.requestBodyEndTime = SystemClock.elapsedRealtime();
        mHttpMetric.requestSentBytes = task.getSentBytes();
    }

    @Override
    public void requestFailed(OkHttpTask task, IOException ioe) {
        mHttpMetric.isRequestDataFailed = true;
        mHttpMetric.requestDataFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    @Override
    public void responseHeadersStart(OkHttpTask task) {
        mHttpMetric.responseHeadersStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseDataAvailable(OkHttpTask task) {
        mHttpMetric.responseDataAvailableTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(OkHttpTask task, Response response) {
        mHttpMetric.responseHeadersEndTime = SystemClock.elapsedRealtime();
        // Reports the time to the end of the response headers, in milliseconds since taskStart.
        PctStatistics.pctResp(mHttpMetric.responseHeadersEndTime - mHttpMetric.startTime);
    }

    @Override
    public void responseHeadersFailed(OkHttpTask task, IOException ioe) {
        mHttpMetric.isResponseHeadersFailed = true;
        mHttpMetric.responseHeadersFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    @Override
    public void responseBodyStart(OkHttpTask task) {
        mHttpMetric.responseBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(OkHttpTask task, long bytesRead) {
        mHttpMetric.responseBodyEndTime = SystemClock.elapsedRealtime();
        mHttpMetric.responseBytesReceived = bytesRead;
    }

    @Override
    public void responseBodyFailed(OkHttpTask task, IOException ioe) {
        mHttpMetric.isResponseBodyFailed = true;
        mHttpMetric.responseBodyFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
        // On failure the byte count is taken from the task, since the bytesRead argument of
        // responseBodyEnd is not available here.
        mHttpMetric.responseBytesReceived = task.getReceivedBytes();
    }

    @Override
    public void taskEnd(OkHttpTask task) {
        updateFromTask(task);
        end();
    }

    @Override
    public void taskCallTimeout(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        // Order matters: the task fields and the failure flag are set before end(), because end()
        // saves immediately and any later change would miss that save.
        taskFailed(task, ioe);
        PctStatistics.pctCallTimeout();
        end();
    }

    @Override
    public void taskReadTimeout(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        taskFailed(task, ioe);
        PctStatistics.pctReadTimeout();
        end();
    }

    @Override
    public void taskError(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        taskFailed(task, ioe);
        PctStatistics.pctError();
        end();
    }

    @Override
    public void onPPR(float ppr){
        PctLogger.info("PctMetricEventListener, onPPR:%f",ppr);
        mHttpMetric.ppr = ppr;
    }

    private void taskFailed(OkHttpTask task, IOException ioe) {
        mHttpMetric.isTaskFailed = true;
        mHttpMetric.taskFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    /**
     * Can run more than once if several terminal callbacks fire; each run refreshes endTime and
     * saves again.
     */
    private void end() {
        mHttpMetric.endTime = SystemClock.elapsedRealtime();
        if (mStorage != null)
            mStorage.save(mHttpMetric);
    }

    /**
     * tunnelType is filled only here, so it stays -1 for direct-http calls, whose callbacks never
     * call this.
     */
    private void updateFromTask(OkHttpTask task) {
        mHttpMetric.taskId = task.getTaskId();
        mHttpMetric.tunnelType = task.getTunnelType();
    }

    public PctHttpMetric getHttpMetric() {
        return mHttpMetric;
    }
}
