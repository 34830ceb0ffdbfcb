/*
 * Each instance starts a MockWebServer whose dispatcher records every request and answers by path.
 * Creating one repoints ApiClient at it, so the next getApi builds a service there. Tests read the
 * records on their own thread while the server thread writes them.
 */
package net.sourceforge.UI.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assessment.ginkobaby.ApiClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's backend for a test: MockWebServer on 127.0.0.1 with a reply per path (else "B200"
 * without data), pointed at by ApiClient.baseUrl.
 */
public class Backend {

    public final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write, so the test thread can iterate while the server thread appends.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();

    public Backend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Keyed by the encoded path without its query, so /api/pay/payment?orderNum=N1
                // gets the reply set for /api/pay/payment.
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
                return reply != null ? reply : new MockResponse().setBody("{\"code\":\"B200\"}");
            }
        });
        server.start();
        // server.url("/") ends in "/", as Retrofit's baseUrl requires.
        ApiClient.baseUrl = server.url("/").toString();
    }

    public MockResponse reply(String path, String json) {
        MockResponse reply = new MockResponse().setBody(json);
        // A later reply for the same path replaces this one; the returned MockResponse is the
        // stored object, so changes to it apply to later requests.
        replies.put(path, reply);
        return reply;
    }

    /** The last request to path, or null. */
    public RecordedRequest last(String path) {
        RecordedRequest found = null;
        for (RecordedRequest request : requests) {
            // Each match overwrites the previous one, so the last in arrival order wins.
            if (request.getRequestUrl().encodedPath().equals(path)) found = request;
        }
        return found;
    }

    /** Runs the main looper until condition holds, as the phone would. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            // Idling runs work posted to the main thread, such as replies delivered through
            // observeOn; the sleep gives the server and io threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
