/*
 * Runs each URL given in the urls system property as one real HTTP call and prints two metrics for
 * it: the per-call map printed by MetricEventListener, and the PCT metric printed by a fresh
 * PctMetricEventListener. Each request carries a PctExtra tag holding that PCT metric.
 * pctUnavailable is called before the call runs, so the PCT metric records an HTTP fallback first.
 */
package com.midara.ext.okhttp;

import com.midara.ext.okhttp.logging.MetricEventListener;
import com.midara.ext.okhttp.metric.PctExtra;
import com.midara.ext.okhttp.metric.PctMetricEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The module's example, as a caller uses it: mvn -q test -Dtest=Example -Durls=URL[,URL...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        OkHttpClient client = new OkHttpClient.Builder()
                .eventListenerFactory(new MetricEventListener.Factory(
                        attrs -> System.out.println("call metric: " + attrs)))
                .build();
        // With no urls property, "".split(",") gives one empty string, so the run makes no calls
        // and passes. Empty entries such as in "a,,b" are skipped.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty()) {
                continue;
            }
            PctEventListener pct = PctMetricEventListener.create(new PctMetricEventListener.MetricStorage() {
                @Override
                public void saveMetric(Map<String, Object> metricMap) {
                    System.out.println("pct metric: " + metricMap);
                }
            });
            PctExtra extra = new PctExtra();
            // The cast is needed because getHttpMetric is only on the concrete listener, not on
            // PctEventListener.
            extra.setPctMetric(((PctMetricEventListener) pct).getHttpMetric());
            Request request = new Request.Builder().url(url).tag(PctExtra.class, extra).build();
            pct.interceptStart(request);
            // The stand-in engine runs no tasks, so the call goes straight over HTTP.
            pct.pctUnavailable("pct engine not running");
            try (Response response = client.newCall(request).execute()) {
                // Reading the whole body and then closing the response lets OkHttp end the call,
                // which is when the call metric is printed.
                System.out.println(url + " -> " + response.code() + ", " + response.body().bytes().length + " bytes");
            } catch (IOException e) {
                // A failure is printed and the loop goes on to the next URL.
                System.out.println(url + " failed: " + e);
            }
        }
    }
}
