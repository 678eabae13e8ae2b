/*
 * Runs StreamInfoTask against a loopback HTTP server whose status code and body each case sets
 * before loading, while the handler logs every request path together with its User-Agent. load
 * starts the task, blocks on get() for the background part, then idles the main looper so the
 * callbacks reach a Recorder that keeps them in call order. The expected flow is that the task
 * fetches /7.html on the stream's host and port and parses a comma-separated body into MediaInfo.
 * A failure is reported as the original URL with a negative code, followed by the shared empty
 * MediaInfo.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    private HttpServer server;
    private String base;
    private final List<String> requests = new ArrayList<>();
    /**
     * The handler reads status and page when each request arrives, so both must be set before
     * load.
     */
    private int status;
    private String page;

    /** Records the callback calls in order. */
    private static final class Recorder implements Callbacks.TrackCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onMediaInfo(MediaInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getFirst yields null when no User-Agent header was sent, and the log entry then ends
            // in "null".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Recorder load(String url) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(url);
        // get() returns once the background work ends; the callbacks are delivered only after the
        // looper idles.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void readsStatusPageOnStreamHostAndPort() throws Exception {
        status = 200;
        // Six numbers come before the title, and the title itself holds a comma that must survive
        // parsing.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>5,1,12,100,4,128,Artist - Song, Part 2</body></html>";

        Recorder recorder = load(base + "/listen.pls?sid=1");

        assertEquals(1, requests.size());
        // The request targets /7.html even though the given URL pointed at /listen.pls with a
        // query.
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
        assertEquals(1, recorder.calls.size());
        MediaInfo info = (MediaInfo) recorder.calls.get(0);
        assertEquals(5, info.currentListeners);
        // The fields map in order: current, status, peak, max, unique listeners, then bitrate, so
        // the second value 1 is the stream status.
        assertEquals(1, info.streamStatus);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failuresReportStreamUrlWithCodeThenEmptyInfo() throws Exception {
        String url = base + "/stream";

        // An answer that is not a status page.
        status = 200;
        // A body with no comma-separated fields yields code -1.
        page = "<html><body>ICY stream</body></html>";
        Recorder recorder = load(url);
        assertEquals(url + " -1", recorder.calls.get(0));
        // assertSame requires the empty() singleton, not merely an equal object.
        assertSame(MediaInfo.empty(), recorder.calls.get(1));
        assertEquals(2, recorder.calls.size());

        // A status other than 200.
        status = 404;
        page = "<html><body>1,1,1,1,1,1,x</body></html>";
        recorder = load(url);
        assertEquals(url + " -3", recorder.calls.get(0));
        assertSame(MediaInfo.empty(), recorder.calls.get(1));

        // Nothing listens on the port.
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection fails with code -2.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/";
        recorder = load(unreachable);
        assertEquals(unreachable + " -2", recorder.calls.get(0));
        assertSame(MediaInfo.empty(), recorder.calls.get(1));
    }
}
