package com.quatezo.switcher.android.network;

import static com.quatezo.switcher.android.AppTestSupport.requestThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.quatezo.switcher.android.network.response.BaseResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

/** The public calls of network/ against an HTTP server of the test's own on an ephemeral port. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    private HttpServer server;
    private String base;
    /**
     * Incremented before the path is looked at, so requests whose handling throws still count;
     * retries and cache hits are checked through this count.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        // The path is relative to the working directory, so the tests must run from the module
        // root; the PNG is served whole for /img and in part for /cut.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/on.png"));
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = null;
            int code = 200;
            if (path.equals("/echo")) {
                // Answers method|X-Test header|body; an absent header is concatenated as the text
                // null, so a plain GET echoes as GET|null|.
                out = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|"
                        + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/json") || path.equals("/slow")) {
                if (path.equals("/slow")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // /json and /slow give the same error JSON, which CwcParserGson turns into a
                // BaseResponse with errorCode 401; /slow first sleeps 300 ms so that another
                // request can be made while it is in progress.
                out = "{\"errorCode\":401,\"errorDescription\":\"d\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/bad")) {
                out = "not json{".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/img")) {
                out = png;
            } else if (path.equals("/cut")) {
                ex.sendResponseHeaders(200, 0); // chunked body, cut off: an IO error while reading
                ex.getResponseBody().write(png, 0, 10);
                ex.getResponseBody().flush();
                // Throwing here ends the exchange before the chunked body is terminated, so the
                // client's read fails with an IO error rather than getting a short answer.
                throw new IOException("cut");
            } else if (!path.equals("/empty")) {
                code = 404;
            }
            // A length of -1 tells HttpServer there is no body; a non-negative length sends a
            // fixed Content-Length.
            ex.sendResponseHeaders(code, out == null ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void httpRequestGetPostAndAnswersThatGiveNull() {
        CwcHttpRequest request = new CwcHttpRequest();
        assertEquals("GET|null|", request.getStringFromURL(base + "/echo", null));
        assertEquals(CwcHttpRequest.ERROR_NONE, request.getLastErrorCode());

        // The POST body mixes accented Latin and Hebrew letters, so a charset other than UTF-8 on
        // either side would make the echo differ.
        request.addProperty("X-Test", "v1");
        assertEquals("POST|v1|h\u00e9llo \u05e9", request.getStringFromURLPostString(base + "/echo", "h\u00e9llo \u05e9"));

        // Resetting hits makes the count that follows cover only the 404 request.
        hits.set(0);
        assertNull(request.getStringFromURL(base + "/missing", null));
        assertEquals(CwcHttpRequest.ERROR_HTTP_NOT_OK, request.getLastErrorCode());
        assertEquals(404, request.getLastHttpResponse());
        assertEquals("a non-200 answer is not retried", 1, hits.get());

        // A 200 answer with no body yields null yet leaves the error code at ERROR_NONE, unlike
        // the 404 above.
        assertNull(request.getStringFromURL(base + "/empty", null));
        assertEquals(CwcHttpRequest.ERROR_NONE, request.getLastErrorCode());

        assertNull(request.getStringFromURL("nosuchscheme://x/y", null));
        assertEquals(CwcHttpRequest.ERROR_INVALID_ADDRESS, request.getLastErrorCode());
    }

    @Test
    public void httpRequestRetriesAnIoErrorUpToThreeTries() {
        CwcHttpRequest request = new CwcHttpRequest();
        // Every attempt at /cut breaks with an IO error; three hits show that the call tried three
        // times in all before giving up with ERROR_IOERROR, against the single hit of the 404
        // case.
        assertNull(request.getStringFromURL(base + "/cut", null));
        assertEquals(CwcHttpRequest.ERROR_IOERROR, request.getLastErrorCode());
        assertEquals(3, hits.get());
    }

    @Test
    public void bitmapIsDecodedAndThenServedFromTheCache() {
        // The nanoTime query makes the URL new for this run, so a bitmap cached by another test
        // cannot answer the first call.
        String url = base + "/img?u=" + System.nanoTime(); // the cache is static
        CwcHttpRequest request = new CwcHttpRequest();
        Bitmap first = request.getBitmapFromURL(url, null, true);
        Bitmap second = request.getBitmapFromURL(url, null, true);
        // on.png decodes to 160 pixels on each side here; the height check is made on the copy
        // that came from the cache.
        assertEquals(160, first.getWidth());
        assertEquals(160, second.getHeight());
        assertEquals("the second call comes from the cache", 1, hits.get());
        // With false as the last argument the cache is skipped, so the server is asked a second
        // time.
        assertNotNull(request.getBitmapFromURL(url, null, false));
        assertEquals("without the cache it is fetched", 2, hits.get());
    }

    @Test
    public void cachingManagerKeepsNewestAndDropsExpired() {
        CachingManager cache = new CachingManager();
        cache.putObject("a", "1");
        cache.putObject("a", "2");
        assertEquals("an existing uri is not replaced", "1", cache.getObject("a"));
        cache.putObject("b", "1");
        // With a count of 2, adding c leaves two entries: the oldest, a, is dropped while b and c
        // stay.
        cache.putObjectAndClearByCount("c", "1", 2);
        assertNull(cache.getObject("a"));
        assertNotNull(cache.getObject("b"));
        assertNotNull(cache.getObject("c"));

        // The busy loop waits for the clock to move past the time of the earlier puts, so b and c
        // were put before mark and d was put at or after it; clearExpired(mark) then drops only b
        // and c.
        long before = System.currentTimeMillis();
        long mark;
        do {
            mark = System.currentTimeMillis();
        } while (mark == before);
        cache.putObject("d", "1");
        cache.clearExpired(mark);
        assertNull(cache.getObject("b"));
        assertNull(cache.getObject("c"));
        assertNotNull(cache.getObject("d"));
    }

    /** Records each listener call as "call:tag:value:thread". */
    private static CwcRequestHandler.CwcRequestHandlerListener<BaseResponse> recorder(BlockingQueue<String> calls) {
        return new CwcRequestHandler.CwcRequestHandlerListener<BaseResponse>() {
            @Override
            public void onDataReady(Object tag, BaseResponse data) {
                // The data entry ends with the calling thread's id, so a test can tell whether the
                // listener ran off the test thread.
                calls.add("data:" + tag + ":" + data.errorCode + ":" + Thread.currentThread().getId());
            }

            @Override
            public void onParsingError(Object tag, CwcParser<BaseResponse> parser, int errorCode) {
                calls.add("parse:" + tag + ":" + errorCode);
            }

            @Override
            public void onRequestError(Object tag, int errorCode) {
                calls.add("request:" + tag + ":" + errorCode);
            }
        };
    }

    @Test
    public void requestHandlerParsesTheAnswerAndReportsErrors() throws InterruptedException {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        CwcRequestHandler<BaseResponse> handler = new CwcRequestHandler<>(
                new CwcParserGson<>(BaseResponse.class), recorder(calls));

        // The tag T comes back in the data entry; the 401 in it is the errorCode parsed from the
        // /json body, while the HTTP status of that answer was 200.
        handler.doRequest(base + "/json", "{}", "T", null);
        String data = calls.poll(20, TimeUnit.SECONDS);
        assertTrue(data, data.startsWith("data:T:401:"));
        // The listener must have been called on a thread other than the test's.
        assertNotEquals("on the handler's own thread", "" + Thread.currentThread().getId(),
                data.substring(data.lastIndexOf(':') + 1));

        // With a null tag the listener receives the URL in its place, and a body that is not JSON
        // gives ERROR_CODE_INVALID_SOURCE.
        handler.doRequest(base + "/bad", null, null, null);
        assertEquals("parse:" + base + "/bad:" + CwcParser.ERROR_CODE_INVALID_SOURCE, calls.poll(20, TimeUnit.SECONDS));

        // A 404 reaches onRequestError with the HTTP status itself as the error code.
        handler.doRequest(base + "/missing", null, "M", null);
        assertEquals("request:M:404", calls.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void aRequestMadeWhileAnotherRunsIsServedAndTheThreadEndsAfterwards() throws InterruptedException {
        // The value of requestThreads before any request is the baseline the end of the test must
        // return to.
        long before = requestThreads();
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        CwcRequestHandler<BaseResponse> handler = new CwcRequestHandler<>(
                new CwcParserGson<>(BaseResponse.class), recorder(calls));
        handler.doRequest(base + "/slow", null, "S", null);
        // Waiting for the first hit ensures that /slow is held in its 300 ms sleep when the second
        // request is made.
        while (hits.get() == 0) {
            Thread.sleep(5);
        }
        handler.doRequest(base + "/json", null, "J", null);
        // J is answered first because S is still sleeping; the entry polled next is expected to be
        // the /slow answer.
        assertTrue(calls.poll(20, TimeUnit.SECONDS).startsWith("data:J:401:"));
        assertNotNull("the second request is not dropped", calls.poll(20, TimeUnit.SECONDS));
        // Up to five seconds are allowed for the handler's thread to end after its last request.
        for (long end = System.currentTimeMillis() + 5000; requestThreads() > before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals("no request thread is left running", before, requestThreads());
    }

    /** Runs until the count of hits, advancing Robolectric's clock, which delayed posts wait on. */
    private int runUntilHits(int count, long maxMillis) throws InterruptedException {
        // Each round idles the main looper for 10 ms of Robolectric time and sleeps 10 ms of real
        // time, so both delayed posts and request threads can progress; it stops at count hits or
        // after maxMillis of real time.
        for (long end = System.currentTimeMillis() + maxMillis; hits.get() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return hits.get();
    }

    @Test
    public void pollingRepeatsUntilStopAndResumesOnStartAgain() throws InterruptedException {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        CwcPollingRequestHandler<BaseResponse> polling = new CwcPollingRequestHandler<>(
                new CwcParserGson<>(BaseResponse.class), recorder(calls), 50);
        polling.doRequest(base + "/json", null, "P", null);
        // hits starts at 0 in this instance, so three hits mean three polls of /json.
        assertTrue(runUntilHits(3, 20000) >= 3);
        polling.stop();
        int atStop = hits.get();
        // Integer.MAX_VALUE is never reached, so this runs the full 500 ms to see whether polls go
        // on after stop; one poll already under way when stop was called is allowed.
        int afterStop = runUntilHits(Integer.MAX_VALUE, 500);
        assertTrue("no polls after stop but one in flight: " + atStop + " -> " + afterStop, afterStop <= atStop + 1);

        polling.startAgain();
        // Three more hits beyond the count after stop show that polling restarted.
        assertTrue("startAgain resumes", runUntilHits(afterStop + 3, 20000) >= afterStop + 3);
        polling.stop();
        assertTrue(calls.size() >= 5);
    }
}
