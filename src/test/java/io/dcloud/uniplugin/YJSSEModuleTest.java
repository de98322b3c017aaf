/*
 * Tests YJSSEModule against a local MockWebServer. open should send the method, headers and body
 * (JSON for POST, query parameters for GET) and report each stream event through the kept callback
 * on the main thread. Failed or unusable requests should become onError, and close or a second
 * open should cancel the stream in flight. Since the answers are posted to the main looper, tests
 * poll it until the expected number of kept answers has arrived.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YJSSEModuleTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new instance per test, so each test gets its own server and module.
     */
    private final YJSSEModule module = new YJSSEModule();

    /** Records each answer as "event result", kept answers apart from one-off ones. */
    static class Recorder implements UniJSCallback {
        /**
         * kept collects invokeAndKeepAlive answers (stream events); once collects invoke answers
         * (immediate errors and close's reply).
         */
        final List<String> kept = new ArrayList<>();
        final List<String> once = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            once.add(text(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Fails the test for any stream event delivered off the main thread, so every event
            // must come through the main looper.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            kept.add(text(data));
        }

        private static String text(Object data) {
            JSONObject answer = (JSONObject) data;
            // An absent "result" reads as null and prints as "null", as in "onClosed null".
            return answer.getString("event") + " " + answer.getString("result");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the loopback address keeps the server local.
        server.start(InetAddress.getLoopbackAddress(), 0);
        module.mUniSDKInstance = new UniSDKInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse eventStream(String events) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events);
    }

    /**
     * fastjson accepts the unquoted keys and single quotes used below; url always points at the
     * server's /sse path.
     */
    private JSONObject options(String json) {
        JSONObject options = JSON.parseObject(json);
        options.put("url", server.url("/sse").toString());
        return options;
    }

    /**
     * Polls for up to 10 s and returns quietly on timeout, so each test checks the count itself
     * afterwards.
     */
    private static void awaitKept(Recorder recorder, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (recorder.kept.size() < count && System.currentTimeMillis() < end) {
            // Runs what the module posted to the main looper; without it no kept answer reaches
            // the recorder.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Kept answers for a two-event stream: open, one message per event, then closed.
     */
    private static final List<String> WHOLE_STREAM =
            List.of("onOpen 已连接", "onMessage one", "onMessage two", "onClosed 已断开");

    @Test
    public void postSendsHeadersAndJsonBodyAndReportsEachEvent() throws Exception {
        // Two events, each a data line ended by a blank line.
        server.enqueue(eventStream("data: one\n\ndata: two\n\n"));
        Recorder recorder = new Recorder();

        module.open(options("{method:'post',headers:{'X-Token':'t1'},body:{page:2}}"), recorder);
        // 4 = onOpen + two onMessage + onClosed.
        awaitKept(recorder, 4);

        assertEquals(WHOLE_STREAM, recorder.kept);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("t1", request.getHeader("X-Token"));
        // The body object is sent as compact JSON text.
        assertEquals("{\"page\":2}", request.getBody().readUtf8());
    }

    @Test
    public void getSendsBodyAsQueryParameters() throws Exception {
        server.enqueue(eventStream("data: one\n\ndata: two\n\n"));
        Recorder recorder = new Recorder();

        // For GET the body keys become query parameters; page:2 arrives as the text "2".
        module.open(options("{method:'get',body:{page:2,q:'x'}}"), recorder);
        awaitKept(recorder, 4);

        assertEquals(WHOLE_STREAM, recorder.kept);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("2", request.getRequestUrl().queryParameter("page"));
        assertEquals("x", request.getRequestUrl().queryParameter("q"));
    }

    @Test
    public void failingAnswerReportsOnError() throws Exception {
        // A 500 answer should give exactly one onError and no onOpen.
        server.enqueue(new MockResponse().setResponseCode(500));
        Recorder recorder = new Recorder();

        module.open(options("{method:'post'}"), recorder);
        awaitKept(recorder, 1);

        assertEquals(1, recorder.kept.size());
        assertTrue(recorder.kept.get(0), recorder.kept.get(0).startsWith("onError 连接失败"));
    }

    @Test
    public void optionsThatFailOnTheWorkerReportOnError() throws Exception {
        Recorder noMethod = new Recorder();
        // A missing method and an unparsable URL both fail after open returns, are reported
        // through the kept callback, and send nothing.
        module.open(options("{}"), noMethod);
        Recorder badUrl = new Recorder();
        JSONObject get = options("{method:'get'}");
        get.put("url", "not a url");
        module.open(get, badUrl);

        awaitKept(noMethod, 1);
        awaitKept(badUrl, 1);

        assertEquals(1, noMethod.kept.size());
        assertTrue(noMethod.kept.get(0), noMethod.kept.get(0).startsWith("onError 连接失败"));
        assertEquals(1, badUrl.kept.size());
        assertTrue(badUrl.kept.get(0), badUrl.kept.get(0).startsWith("onError 连接失败"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void unreadableOptionsReportOnErrorAtOnce() {
        Recorder recorder = new Recorder();

        // headers given as a string instead of an object fails inside open itself and is answered
        // through invoke.
        module.open(options("{method:'post',headers:'X-Token'}"), recorder);

        // No looper idling is needed: the answer is already in once when open returns.
        assertEquals(1, recorder.once.size());
        assertTrue(recorder.once.get(0).startsWith("onError "));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void closeCancelsTheOpenStream() throws Exception {
        // The second event comes half a second after the first, unless the stream is cancelled.
        server.enqueue(eventStream("data: one\n\ndata: two\n\n").throttleBody(11, 500, TimeUnit.MILLISECONDS));
        Recorder opened = new Recorder();
        module.open(options("{method:'get'}"), opened);
        // 2 = onOpen and the first message, so close lands in the pause before the second event.
        awaitKept(opened, 2);
        Recorder closed = new Recorder();

        // Close answers at once through invoke with no result, and the cancelled stream then
        // reports onError to the opener, not onClosed.
        module.close(new JSONObject(), closed);
        awaitKept(opened, 3);

        assertEquals(List.of("onClosed null"), closed.once);
        assertEquals(List.of("onOpen 已连接", "onMessage one"), opened.kept.subList(0, 2));
        assertTrue(opened.kept.get(2), opened.kept.get(2).startsWith("onError 连接失败"));
    }

    @Test
    public void aSecondOpenCancelsTheFirstStream() throws Exception {
        // 11 bytes is exactly "data: one\n\n" (6 + 3 + 2), so only the first event arrives before
        // each 500 ms pause.
        server.enqueue(eventStream("data: one\n\ndata: two\n\n").throttleBody(11, 500, TimeUnit.MILLISECONDS));
        // MockWebServer serves queued answers in order, so the second open gets this unthrottled
        // stream.
        server.enqueue(eventStream("data: one\n\ndata: two\n\n"));
        Recorder first = new Recorder();
        module.open(options("{method:'get'}"), first);
        awaitKept(first, 2);
        Recorder second = new Recorder();

        module.open(options("{method:'get'}"), second);
        // The second stream must end before the first is checked for its late onError.
        awaitKept(second, 4);
        awaitKept(first, 3);

        assertEquals(WHOLE_STREAM, second.kept);
        // The first stream never gets its second message or onClosed.
        assertEquals(3, first.kept.size());
        assertTrue(first.kept.get(2), first.kept.get(2).startsWith("onError 连接失败"));
    }
}
