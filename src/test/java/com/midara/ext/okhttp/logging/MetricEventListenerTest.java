/*
 * Tests MetricEventListener, which saves one map of attributes per call through the Factory's
 * storage into saved. The first test runs a real call against MockWebServer. Its request is tagged
 * with a PctExtra whose PCT task timed out, so the map also carries that outcome. The second test
 * connects to a closed port. The third calls the listener's callbacks by hand between Robolectric
 * SystemClock.sleep calls, which advance the shadow clock, so every step time it asserts is exact.
 */
package com.midara.ext.okhttp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.midara.ext.okhttp.OkHttpTask;
import com.midara.ext.okhttp.exception.CallTimeoutException;
import com.midara.ext.okhttp.metric.PctExtra;
import com.midara.ext.okhttp.metric.PctMetricEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MetricEventListenerTest {
    /**
     * JUnit builds a new instance for each test, so saved starts empty in every test.
     */
    private final List<Map<String, Object>> saved = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(new MetricEventListener.Factory(saved::add))
            .build();

    @Test
    public void callSavesOneMapWithThePctOutcome() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("hello world"));
        server.start();
        // The host is rewritten so that the call resolves "localhost" by DNS, which yields
        // domainName "localhost" and an ipList holding 127.0.0.1.
        HttpUrl url = server.url("/upload").newBuilder().host("localhost").build();

        PctMetricEventListener pct = (PctMetricEventListener) PctMetricEventListener.create(metric -> {
        });
        OkHttpTask task = new OkHttpTask(7L, "pct.example.test", 1);
        pct.taskStart(task);
        // A call timeout fails the PCT task. The call map later reports it as pct_exec_state 2
        // with this message as the reason.
        pct.taskCallTimeout(task, new CallTimeoutException("pct timed out"));
        PctExtra extra = new PctExtra();
        extra.setPctMetric(pct.getHttpMetric());
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create("abc", MediaType.get("text/plain")))
                .tag(PctExtra.class, extra)
                .build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("hello world", response.body().string());
        } finally {
            server.shutdown();
        }

        assertEquals(1, saved.size());
        Map<String, Object> map = saved.get(0);
        assertEquals(url.toString(), map.get("url"));
        assertEquals("localhost", map.get("domainName"));
        assertTrue((String) map.get("ipList"), ((String) map.get("ipList")).contains("127.0.0.1"));
        // "abc" is 3 bytes and "hello world" is 11, so both sizes count body bytes.
        assertEquals(3L, map.get("requestBodySize"));
        assertEquals(11L, map.get("responseBodySize"));
        assertEquals(false, map.get("isCallFailed"));
        assertEquals(2, map.get("pct_exec_state"));
        assertEquals("pct timed out", map.get("pct_state_reason"));
        assertEquals(7L, map.get("pct_task_id"));
    }

    @Test
    public void failedCallSavesOneMapWithItsMessage() throws Exception {
        int port;
        // Binding port 0 gets a free port, which is closed again at once, so the connect below is
        // very likely refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/").build()).execute();
            fail("connect should fail");
        } catch (ConnectException e) {
            // The map is checked inside the catch, so it must be saved before execute throws, and
            // it carries that exception's message.
            assertEquals(1, saved.size());
            assertEquals(true, saved.get(0).get("isCallFailed"));
            assertEquals(e.getMessage(), saved.get(0).get("failedMsg"));
        }
    }

    @Test
    public void eventsGiveStepsAndSpeeds() throws Exception {
        Request request = new Request.Builder().url("http://a.test/").build();
        Call call = client.newCall(request);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{1, 2, 3, 4}), 80);
        List<InetAddress> ips = Arrays.asList(address.getAddress(), InetAddress.getByAddress(new byte[]{5, 6, 7, 8}));
        MetricEventListener listener = new MetricEventListener(saved::add);

        listener.callStart(call);
        SystemClock.sleep(10);
        // Trace of the shadow clock: callStart happens at 0 and dnsStart at 10, giving dns_idle
        // 10.
        listener.dnsStart(call, "a.test");
        SystemClock.sleep(20);
        listener.dnsEnd(call, "b.test", ips.subList(1, 2));
        SystemClock.sleep(5);
        // Both the DNS time and the ipList come from this later dnsEnd for a.test: 35 − 10 = 25
        // ms, with both addresses joined by a comma.
        listener.dnsEnd(call, "a.test", ips);
        SystemClock.sleep(3);
        // connectStart happens at 38, so connect_idle is 38 − 35 = 3. The failure at 68 is
        // followed by a successful connect at 78, which leaves isConnectFailed false.
        listener.connectStart(call, address, Proxy.NO_PROXY);
        SystemClock.sleep(30);
        listener.connectFailed(call, address, Proxy.NO_PROXY, null, new IOException("refused"));
        listener.connectStart(call, address, Proxy.NO_PROXY);
        SystemClock.sleep(10);
        listener.connectEnd(call, address, Proxy.NO_PROXY, Protocol.HTTP_1_1);
        listener.requestHeadersStart(call);
        listener.requestHeadersEnd(call, request);
        listener.requestBodyStart(call);
        SystemClock.sleep(4);
        // The body runs from 78 to 82, so upload speed is 2048 bytes / 4 ms = 512.0.
        listener.requestBodyEnd(call, 2048);
        listener.responseHeadersStart(call);
        SystemClock.sleep(6);
        listener.responseHeadersEnd(call, new Response.Builder().request(request)
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").build());
        listener.responseBodyStart(call);
        // The response body starts and ends at 88, so its time is 0 and the download speed is
        // reported as -1.0 instead of a division by zero.
        listener.responseBodyEnd(call, 100);
        SystemClock.sleep(5);
        // callEnd happens at 93, so call_time is 93 and step13_response_end_time is 93 − 88 = 5.
        listener.callEnd(call);

        assertEquals(1, saved.size());
        Map<String, Object> map = saved.get(0);
        assertEquals(10L, map.get("step01_dns_idle"));
        assertEquals(25L, map.get("step02_dns_time"));
        assertEquals("1.2.3.4,5.6.7.8", map.get("ipList"));
        assertEquals(3L, map.get("step03_connect_idle"));
        assertEquals(false, map.get("isConnectFailed"));
        assertEquals(4L, map.get("step08_request_body_time"));
        assertEquals(6L, map.get("step10_response_header_time"));
        assertEquals(5L, map.get("step13_response_end_time"));
        assertEquals(93L, map.get("call_time"));
        assertEquals(512.0, map.get("request_upload_speed"));
        assertEquals(-1.0, map.get("response_download_speed"));

        PctMetricEventListener pct = (PctMetricEventListener) PctMetricEventListener.create(metric -> {
        });
        pct.pctUnavailable("no engine");
        PctExtra extra = new PctExtra();
        extra.setPctMetric(pct.getHttpMetric());
        // With no storage, the listener takes the PctExtra from the request given to
        // requestHeadersEnd but must not update it at callEnd. update() on this fallen-back metric
        // would give 1, yet the state stays -1.
        MetricEventListener noStorage = new MetricEventListener(null);
        noStorage.requestHeadersEnd(call, request.newBuilder().tag(PctExtra.class, extra).build());
        noStorage.callEnd(call);
        assertEquals(-1, extra.getPctExecState());
    }
}
