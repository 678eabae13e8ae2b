/*
 * doInBackground runs off the main thread and stores the stream URL and an error code in fields.
 * onPostExecute reads those fields to choose between reporting the parsed info and reporting an
 * error followed by empty info. The status page is fetched from the same protocol, host and port
 * as the stream. It is read up to a fixed size, and its body is parsed into seven comma-separated
 * values.
 */
package com.lorrerel.fahd_arif2020;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query stream server (SHOUTcast) for now playing data: reads the /7.html status page on the
 * stream's host and port. A failure reports the stream URL with a code, then MediaInfo.empty().
 */
final class StreamInfoTask extends InfoLoaderTask<String, MediaInfo> {

    /** The answer is not a parsable 7.html page. */
    static final int ERROR_BAD_PAGE = -1;
    /** I/O or network failure; may pass, so callers do not remember it. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -3;

    // A SHOUTcast v1 server sends the audio instead of the page to any client that is not a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Both the connect and the read timeout use this value, so a server that does not answer ends
     * in ERROR_IO instead of blocking the task.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Reading stops after this many characters; a longer page is cut off and still parses if its
     * body closes within the limit.
     */
    private static final int MAX_PAGE_CHARS = 4096;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callbacks.TrackCallback callback;
    /**
     * url and errorCode carry the background outcome to onPostExecute; errorCode stays 0 whenever
     * info is returned.
     */
    private String url;
    private int errorCode;

    StreamInfoTask(Callbacks.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL page = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // For any answer other than 200, the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            // A null from parse means no body tag or wrong fields, which is reported as
            // ERROR_BAD_PAGE.
            MediaInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            // Any IOException, including a timeout or a malformed URL, becomes ERROR_IO.
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        if (result != null) {
            callback.onMediaInfo(result);
        } else {
            // onError only records the URL; the empty info then replaces the progress dialog.
            callback.onError(url, errorCode);
            callback.onMediaInfo(MediaInfo.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            char[] buffer = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            // A single read may return fewer characters than asked for, so the loop reads until
            // the buffer is full or the stream ends; for example, reads of 1000 and 3096 fill all
            // 4096.
            while (length < buffer.length && (count = reader.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            return new String(buffer, 0, length);
        } finally {
            reader.close();
        }
    }

    /**
     * The body holds currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle; the song title is the rest and may contain commas.
     */
    private static MediaInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the song title: "5,1,10,100,4,128,Song, Part 2" splits
        // into six numbers and "Song, Part 2".
        String[] values = body.group(1).split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (values.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // parseInt rejects spaces and empty fields, so "5, 1,..." counts as a bad page.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is passed on as it appears in the page, without HTML entity decoding.
        return new MediaInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
    }
}
