/*
 * Runs as a started service in which each start intent either queues a download or, with the
 * cancel action, cancels requests for a URI. One worker thread, created on demand, polls the queue
 * under the lock and downloads into a sibling .part file, which is renamed onto the target only
 * after a complete, uncancelled read. Cancellation crosses threads through the request's volatile
 * flag and by disconnecting its live connection. Replies go out through LocalBroadcastManager, and
 * when the queue empties the worker clears itself and stops the service.
 */
package com.lorrerel.fahd_arif2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Downloads files over HTTP, one at a time and in arrival order, on a worker thread. A CANCEL
 * stops the running download or drops a queued one for the same URI. Every request ends with
 * exactly one DOWNLOADED, CANCELLED or ERROR reply, which echoes the request's extras.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.lorrerel.fahd_arif2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.lorrerel.fahd_arif2020.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.lorrerel.fahd_arif2020.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.lorrerel.fahd_arif2020.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.lorrerel.fahd_arif2020.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.lorrerel.fahd_arif2020.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.lorrerel.fahd_arif2020.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrerel.fahd_arif2020.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.lorrerel.fahd_arif2020.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lorrerel.fahd_arif2020.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One queued download. The intent is kept whole so every reply can echo its extras; fromUri is
     * the key that cancel matches on.
     */
    private static class Request {
        final Intent intent;
        final String fromUri;
        /**
         * Set by cancel on the main thread and polled by the worker between reads, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Published by the worker once opened, so that cancel can disconnect it from the other
         * thread.
         */
        volatile URLConnection connection;
        Request(Intent intent) {
            this.intent = intent;
            this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
    }
    /**
     * Guards queue, running, worker and lastStartId, which both the main thread and the worker
     * touch.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * The request being downloaded, or null when idle; it is set in the same locked step as the
     * poll, so cancel always finds a request either queued or running.
     */
    private Request running;
    /**
     * Non-null while a worker thread exists; at most one exists, which keeps downloads strictly
     * one at a time.
     */
    private Thread worker;
    /**
     * The newest start id, so stopSelf(int) from the worker stops the service only if no start
     * arrived after it.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent.getStringExtra(EXTRA_FROM_URI));
                // A cancel with no worker has nothing in flight, so the service may stop at once
                // for this start id.
                if (worker == null) stopSelf(startId);
            } else {
                queue.add(new Request(intent));
                // Only the first request after idle starts a thread; later requests just join the
                // queue that the running worker drains.
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        return START_NOT_STICKY;
    }
    // Called with the lock held.
    private void cancel(String fromUri) {
        // Queued requests for the URI are removed and each gets its CANCELLED reply here, so every
        // request still receives exactly one reply.
        Iterator<Request> it = queue.iterator();
        while (it.hasNext()) {
            Request request = it.next();
            if (fromUri.equals(request.fromUri)) {
                it.remove();
                reply(request, BROADCAST_CANCELLED);
            }
        }
        // The running request is only flagged here; the worker sends its CANCELLED reply when it
        // sees the flag or when the disconnect makes its I/O fail.
        if (running != null && fromUri.equals(running.fromUri)) {
            running.cancelled = true;
            URLConnection connection = running.connection;
            // If the connection is not yet published, or is not HTTP, nothing is disconnected; the
            // flag checks after openConnection and in the read loop cover that case.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
    private void work() {
        while (true) {
            Request request;
            synchronized (lock) {
                // Polling and setting running happen in one locked step, so a cancel never falls
                // between the queue and the download.
                request = queue.poll();
                running = request;
                // Clearing worker and stopping inside the lock means a request queued at the same
                // moment is either polled by this thread or starts a fresh worker.
                if (request == null) {
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
            }
            // Runs outside the lock so that cancels and new requests are accepted while bytes are
            // transferred.
            download(request);
        }
    }
    private void download(Request request) {
        Intent intent = request.intent;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            // Without overwrite an existing target is an error, and nothing is fetched.
            if (target.exists() && !overwrite) {
                replyError(request, "File exists: " + toPath);
                return;
            }
            // from API 30 only the system may create the app's external folder.
            getExternalFilesDir(null);
            // Failure to create the folders is not checked here; it surfaces later as an
            // IOException when the part file is opened.
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            connection = new URL(request.fromUri).openConnection();
            request.connection = connection;
            // Checked after the connection is published, because a cancel that arrived before then
            // set the flag with no connection to disconnect.
            if (request.cancelled) {
                reply(request, BROADCAST_CANCELLED);
                return;
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                // getResponseCode sends the request, following redirects; any status outside
                // 200–299, such as 404 or 304, ends in an error reply.
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    replyError(request, "HTTP " + code);
                    return;
                }
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters after ';' are dropped, the rest is trimmed and lower-cased, so
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg"; the list entries must be
                // lower-case base types to match.
                int semicolon = type.indexOf(';');
                String baseType = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                if (unacceptable.contains(baseType)) {
                    replyError(request, "Unacceptable content type " + baseType);
                    return;
                }
            }
            // An unknown length, reported as -1, becomes 0 in the progress extras.
            long total = Math.max(0L, connection.getContentLengthLong());
            // DOWNLOADING is sent only after the status and type are accepted, just before the
            // body is read.
            reply(request, BROADCAST_DOWNLOADING);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // The flag is tested before each read, so a cancel stops the copy after at most
                // the current 16 KiB chunk, or sooner if the disconnect breaks the read.
                while (!request.cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that
                    // there is at most one PROGRESS per 500 ms, so chunks 200 ms and 600 ms after
                    // the first report yield only the second.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = newReply(request, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled copy leaves a partial .part file, which is removed before the CANCELLED
            // reply.
            if (request.cancelled) {
                part.delete();
                reply(request, BROADCAST_CANCELLED);
                return;
            }
            // With overwrite the old target is deleted first, since File.renameTo may fail onto an
            // existing file.
            if (overwrite) target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                replyError(request, "Cannot rename " + part.getPath());
                return;
            }
            reply(request, BROADCAST_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            // Any failure, including one caused by the disconnect in cancel, removes the part
            // file; the flag decides between CANCELLED and an ERROR carrying the exception
            // message, or its toString when the message is null.
            part.delete();
            if (request.cancelled) {
                reply(request, BROADCAST_CANCELLED);
            } else {
                replyError(request, (e.getMessage() != null) ? e.getMessage() : e.toString());
            }
        } finally {
            // Disconnecting on every exit path releases the connection, whether or not cancel
            // already did.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
    private Intent newReply(Request request, String action) {
        // putExtras copies all the request's extras, so a reply carries the source URI and target
        // path back to the receiver.
        Intent reply = new Intent(action).putExtras(request.intent);
        // A receiver's IntentFilter must list this category for the reply to match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }
    private void reply(Request request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newReply(request, action));
    }
    /**
     * Same as reply, plus the human-readable reason in the error-message extra.
     */
    private void replyError(Request request, String message) {
        Intent reply = newReply(request, BROADCAST_ERROR);
        reply.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
