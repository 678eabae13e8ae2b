package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** What the screen tests (Audio6205xxTest) read off the host and the device, and the gate to the media server. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** The open dialog as the screen shows it, or "" when none is open. */
    static String dialog(AppHost app) {
        String screen = app.screen();
        int at = screen.indexOf("  dialog");
        return at < 0 ? "" : screen.substring(at);
    }

    /** The tint the screen shows for an image button ("tinted #..."), or "" when it has none. */
    static String tint(AppHost app, String id) {
        String screen = app.screen();
        int at = screen.indexOf("(" + id + ")");
        String line = screen.substring(at, screen.indexOf('\n', at));
        int tinted = line.indexOf(" tinted");
        return tinted < 0 ? "" : line.substring(tinted);
    }

    /** The shuffle and repeat modes all screens share. */
    static SharedPreferences modes() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The text of the last share intent. */
    static String sharedText(AppHost app) {
        Intent intent = app.lastStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The file name behind the default sound of a type, as the media store holds it. */
    static String soundFile(int type) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(uri);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(c.getColumnIndexOrThrow("_data"))).getName();
        }
    }

    /** The playlist a screen saved in its file. */
    static Playlist savedPlaylist(String file) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, file);
        return store.toPlaylist(context);
    }

    /** Saves, as a screen's playlist, one bundled track "Lost tone" ("It is gone.") whose asset is missing. */
    static void savePlaylistWithAMissingAsset(String id, String file) throws IOException {
        Playlist list = new Playlist.Builder(id, "Saved").addTracks(new String[]{"missing.wav"},
                new String[]{"Lost tone"}, new String[]{"It is gone."}, new String[]{"asset"}).build();
        new Playlist.PlaylistStore(list).save(RuntimeEnvironment.getApplication(), file);
    }

    /** Replaces every match of a regular expression in a text file. */
    static void rewrite(File file, String regex, String replacement) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** Lets time pass until the condition holds; at most ten seconds, as the machine may be busy. */
    static void waitFor(AppHost app, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            app.waitSeconds(0.1);
        }
        assertTrue(app.screen(), condition.getAsBoolean());
    }

    /** Scrolls the list to a row and tells whether it shows the title. */
    static boolean showsRow(AppHost app, int position, String title) {
        RecyclerView list = app.activity().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        app.settle();
        return app.screen().contains("row " + position + ": " + title);
    }

    /** The refresh item spins: in the action bar (looked at first, as the menu is built anew) or the options menu. */
    static boolean spinning(AppHost app) {
        return spinnerIn(app.activity().getWindow().getDecorView()) || app.optionsMenuTitles().contains("Refresh (spinning)");
    }

    /** A shown progress bar that is not a seek bar, in the view or below it. */
    private static boolean spinnerIn(View view) {
        if (view instanceof ProgressBar && !(view instanceof AbsSeekBar) && view.isShown()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinnerIn(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The network path to the media server (localhost:8765), as an HTTP proxy for the requests whose path starts
     * with a prefix (all requests when none is given; others go to the server directly). It holds each request, as
     * a server that does not answer yet, until relay() passes it on, drop() cuts it off (a server that is gone) or
     * answerNotFound() answers 404; closing drops what is still held. It counts the requests it got.
     */
    static final class Gate extends ProxySelector implements AutoCloseable {
        private enum Answer { RELAY, DROP, NOT_FOUND }

        final AtomicInteger requests = new AtomicInteger();
        private final ProxySelector previous = ProxySelector.getDefault();
        private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final CountDownLatch decided = new CountDownLatch(1);
        private final String pathPrefix;
        private volatile Answer answer = Answer.DROP;

        Gate() throws IOException {
            this("");
        }

        Gate(String pathPrefix) throws IOException {
            this.pathPrefix = pathPrefix;
            daemon(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        daemon(() -> answer(client));
                    }
                } catch (IOException closed) {
                    // the gate is closed
                }
            });
            ProxySelector.setDefault(this);
        }

        void relay() {
            decide(Answer.RELAY);
        }

        void drop() {
            decide(Answer.DROP);
        }

        void answerNotFound() {
            decide(Answer.NOT_FOUND);
        }

        private void decide(Answer how) {
            answer = how;
            decided.countDown();
        }

        private static void daemon(Runnable work) {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            thread.start();
        }

        private void answer(Socket client) {
            try (Socket app = client) {
                StringBuilder head = new StringBuilder();
                InputStream from = app.getInputStream();
                while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                    int b = from.read();
                    if (b < 0) {
                        return;
                    }
                    head.append((char) b);
                }
                requests.incrementAndGet();
                decided.await();
                OutputStream to = app.getOutputStream();
                if (answer == Answer.NOT_FOUND) {
                    to.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else if (answer == Answer.RELAY) {
                    String request = head.toString().replaceAll("(?im)^(proxy-)?connection:.*\r\n", "")
                            .replaceFirst("\r\n\r\n$", "\r\nConnection: close\r\n\r\n");
                    try (Socket server = new Socket("localhost", 8765)) {
                        server.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
                        InputStream back = server.getInputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = back.read(buffer)) >= 0; ) {
                            to.write(buffer, 0, n);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app gave up on the request, or the gate dropped it
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            return Collections.singletonList(uri.getPath() != null && uri.getPath().startsWith(pathPrefix)
                    ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        @Override
        public void close() throws IOException {
            ProxySelector.setDefault(previous);
            decided.countDown();
            proxy.close();
        }
    }
}
