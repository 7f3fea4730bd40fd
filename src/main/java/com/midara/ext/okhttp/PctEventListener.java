/*
 * Defines the callbacks fired across the life of an OkHttpTask, from interception and submission
 * through the request and response phases to end, timeout or error. Every method is an empty
 * no-op, so a subclass overrides only the events it needs. Factory is the hook for producing
 * listener instances.
 */
package com.midara.ext.okhttp;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/** Listener for {@link OkHttpTask} events. */
public abstract class PctEventListener {
    /**
     * Unlike most callbacks here, this one receives the OkHttp Request instead of an OkHttpTask.
     */
    public void interceptStart(Request request) {
    }

    public void pctUnavailable(String reason) {
    }

    public void taskSubmitFailed() {
    }

    public void taskStart(OkHttpTask task) {
    }

    public void requestHeadersStart(OkHttpTask okHttpTask) {
    }

    public void requestHeadersEnd(OkHttpTask okHttpTask) {
    }

    public void requestBodyStart(OkHttpTask okHttpTask) {
    }

    public void requestBodyEnd(OkHttpTask okHttpTask) {
    }

    public void requestFailed(OkHttpTask okHttpTask, IOException ioException) {
    }

    public void responseHeadersStart(OkHttpTask okHttpTask) {
    }

    public void responseDataAvailable(OkHttpTask okHttpTask){

    }

    public void responseHeadersEnd(OkHttpTask okHttpTask, Response response) {
    }

    public void responseHeadersFailed(OkHttpTask okHttpTask, IOException ioException) {
    }

    public void responseBodyStart(OkHttpTask okHttpTask) {
    }

    /**
     * Along with the task, this also passes the response body size in bytes.
     */
    public void responseBodyEnd(OkHttpTask okHttpTask, long responseBodySizeBytes) {
    }

    public void responseBodyFailed(OkHttpTask okHttpTask, IOException ioException) {
    }

    public void taskEnd(OkHttpTask okHttpTask) {
    }

    public void taskCallTimeout(OkHttpTask okHttpTask, IOException timeout){
    }

    public void taskReadTimeout(OkHttpTask okHttpTask, IOException timeout){
    }


    public void taskError(OkHttpTask okHttpTask, IOException error) {
    }

    public void onPPR(float ppr) {
    }

    /**
     * Nothing in this code says how often create is called or whether instances may be shared.
     */
    public interface Factory {
        /**
         * Creates a listener for task events.
         */
        PctEventListener create();
    }
}
