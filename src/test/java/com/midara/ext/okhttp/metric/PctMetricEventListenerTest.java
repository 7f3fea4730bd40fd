/*
 * Tests PctMetricEventListener, which turns the events of one PCT task into one saved map, and
 * PctExtra, which maps a listener's outcome to an exec state. A run that reaches taskEnd, a call
 * or read timeout, or an error saves exactly once, when the task ends. pctUnavailable and
 * taskSubmitFailed save at once as "http". The state mapping checked is -1 with no metric, 0 when
 * ignored, 1 on fallback and 2 on a failed task. Every listener here writes into the same saved
 * list through storage.
 */
package com.midara.ext.okhttp.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.midara.ext.okhttp.OkHttpTask;
import com.midara.ext.okhttp.PctEventListener;
import com.midara.ext.okhttp.exception.CallErrorException;
import com.midara.ext.okhttp.exception.CallTimeoutException;
import com.midara.ext.okhttp.exception.ReadTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PctMetricEventListenerTest {
    private final List<Map<String, Object>> saved = new ArrayList<>();
    /**
     * The field is typed as IStorage but holds a MetricStorage subclass whose saveMetric appends
     * to saved.
     */
    private final PctMetricEventListener.IStorage storage = new PctMetricEventListener.MetricStorage() {
        @Override
        public void saveMetric(Map<String, Object> metricMap) {
            saved.add(metricMap);
        }
    };
    private final PctEventListener listener = PctMetricEventListener.create(storage);
    private final OkHttpTask task = new OkHttpTask(42L, "pct.example.test", 3);

    @Test
    public void taskRunSavesMetricOnceAtTaskEnd() {
        listener.interceptStart(new Request.Builder().url("http://example.test/a").build());
        listener.taskStart(task);
        SystemClock.sleep(5);
        listener.requestHeadersStart(task);
        listener.requestHeadersEnd(task);
        listener.requestBodyStart(task);
        // 128 bytes are sent by requestBodyEnd. The 50 added after it are not in requestSentBytes,
        // so the count is taken at that event.
        task.addSentBytes(100);
        task.addSentBytes(28);
        listener.requestBodyEnd(task);
        task.addSentBytes(50);
        listener.responseHeadersStart(task);
        // The header cost counts from the start at 0, so it is 5 + 10 = 15, not the 10 since
        // responseHeadersStart.
        SystemClock.sleep(10);
        listener.responseDataAvailable(task);
        listener.responseHeadersEnd(task, null);
        listener.responseBodyStart(task);
        task.addReceivedBytes(300);
        // responseBytesReceived takes this argument, 256, not the task's counter of 300.
        listener.responseBodyEnd(task, 256);
        assertEquals(0, saved.size());
        SystemClock.sleep(5);
        // taskEnd happens at 20 ms, the totalTime.
        listener.taskEnd(task);

        assertEquals(1, saved.size());
        Map<String, Object> map = saved.get(0);
        assertEquals("http://example.test/a", map.get("url"));
        assertEquals("pct", map.get("execType"));
        assertEquals(42L, map.get("taskId"));
        assertEquals("pct.example.test", map.get("pctHost"));
        assertEquals(3, map.get("tunnelType"));
        assertEquals(128L, map.get("requestSentBytes"));
        assertEquals(256L, map.get("responseBytesReceived"));
        assertEquals(false, map.get("isTaskFailed"));
        assertEquals(15L, map.get("resp_headers_time"));
        assertEquals(20L, map.get("totalTime"));
    }

    @Test
    public void failuresAreRecordedInTheSavedMetric() {
        // Moving the clock to 5 before taskStart makes the unclamped header cost negative, since
        // headers never end.
        SystemClock.sleep(5);
        listener.taskStart(task);
        listener.responseBodyStart(task);
        task.addReceivedBytes(64);
        // With no responseBodyEnd, the received count is the task's own counter, 64.
        listener.responseBodyFailed(task, new IOException("reset"));
        SystemClock.sleep(5);
        listener.taskCallTimeout(task, new CallTimeoutException("call timeout"));

        // Each listener below saves its own map in order, so the messages line up with indexes 0
        // to 2.
        PctEventListener read = PctMetricEventListener.create(storage);
        read.taskStart(task);
        read.taskReadTimeout(task, new ReadTimeoutException("read timeout"));
        PctEventListener error = PctMetricEventListener.create(storage);
        error.taskStart(task);
        error.taskError(task, new CallErrorException("error"));

        assertEquals(3, saved.size());
        Map<String, Object> map = saved.get(0);
        assertEquals(true, map.get("isResponseBodyFailed"));
        assertEquals("reset", map.get("responseBodyFailedMsg"));
        assertEquals(64L, map.get("responseBytesReceived"));
        // ended before its response headers: the cost is clamped, not negative
        assertEquals(0L, map.get("resp_headers_time"));
        String[] messages = {"call timeout", "read timeout", "error"};
        for (int i = 0; i < 3; i++) {
            assertEquals(true, saved.get(i).get("isTaskFailed"));
            assertEquals(messages[i], saved.get(i).get("taskFailedMsg"));
            assertEquals(3, saved.get(i).get("tunnelType"));
        }
    }

    @Test
    public void fallbacksSaveAtOnceAsHttp() {
        listener.pctUnavailable("engine not ready");
        // taskSubmitFailed takes no reason and saves the fixed reason "submit failed".
        PctMetricEventListener.create(storage).taskSubmitFailed();

        assertEquals(2, saved.size());
        assertEquals("http", saved.get(0).get("execType"));
        assertEquals("engine not ready", saved.get(0).get("fallbackReason"));
        assertEquals("http", saved.get(1).get("execType"));
        assertEquals("submit failed", saved.get(1).get("fallbackReason"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void createWithoutStorageThrows() {
        PctMetricEventListener.create(null);
    }

    @Test
    public void pctExtraTakesTheOutcomeOfItsMetric() {
        // A fallback after a task error wins. The extra reports state 1 with the fallback's
        // reason.
        PctMetricEventListener fellBack = (PctMetricEventListener) listener;
        fellBack.taskStart(task);
        fellBack.taskError(task, new CallErrorException("tunnel down"));
        fellBack.pctUnavailable("retry over http");
        PctExtra extra = new PctExtra();
        extra.setPctMetric(fellBack.getHttpMetric());
        extra.update();
        assertEquals(1, extra.getPctExecState());
        assertEquals("retry over http", extra.getStateReason());

        PctMetricEventListener failed = (PctMetricEventListener) PctMetricEventListener.create(storage);
        failed.taskStart(task);
        failed.taskReadTimeout(task, new ReadTimeoutException("slow"));
        extra.setPctMetric(failed.getHttpMetric());
        extra.update();
        assertEquals(2, extra.getPctExecState());
        assertEquals("slow", extra.getStateReason());

        // Without a metric, update gives -1 and a null reason. pctIgnored sets 0 and its reason,
        // which update then keeps.
        PctExtra noMetric = new PctExtra();
        noMetric.update();
        assertEquals(-1, noMetric.getPctExecState());
        assertNull(noMetric.getStateReason());
        noMetric.pctIgnored("not intercepted");
        noMetric.update();
        assertEquals(0, noMetric.getPctExecState());
        assertEquals("not intercepted", noMetric.getStateReason());
    }
}
