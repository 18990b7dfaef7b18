package com.dalvito.ghalinewsongs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's server into a ShoutcastMetadata. The status pages at the
 * stream's host are tried in turn: Shoutcast's 7.html (a comma list in its body), Shoutcast v2's
 * XML stats and Icecast's JSON status. When none of them holds the stats, the listener gets an
 * error.
 */
public class RemoteInfoTask extends InfoTask<String> {

    /** The server answered, but none of its pages holds the stats. */
    public static final int NO_STATS = -1;
    /** The server did not answer. */
    public static final int NOT_REACHED = -2;

    private static final String[] STATUS_PAGES = {"/7.html", "/stats?sid=1", "/status-json.xsl"};
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // AsyncTasks run one at a time, so a server that never answers must not hold the others up.
    private static final int TIMEOUT_MSECS = 10000;

    /**
     * A listener that takes the metadata as it is, and an error with the stream's URL and
     * NO_STATS or NOT_REACHED.
     */
    public interface Callback extends InfoTask.Listener {

        void onTrackInfoLoaded(ShoutcastMetadata info);

        void onLoadError(String url, int code);

        @Override
        default void onInfoReady(Object result) {
            onTrackInfoLoaded((ShoutcastMetadata) result);
        }

        /** An error without its code counts as a server that did not answer. */
        @Override
        default void onInfoError(String error) {
            onLoadError(error, NOT_REACHED);
        }
    }

    private String url;
    private int code;

    public RemoteInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    Object read(String url) throws Exception {
        this.url = url;
        code = NOT_REACHED;
        for (String page : STATUS_PAGES) {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), page).openConnection();
            // Shoutcast v1 sends the stream instead of the page to other agents than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MSECS);
            connection.setReadTimeout(TIMEOUT_MSECS);
            try {
                int answer = connection.getResponseCode();
                code = NO_STATS;
                if (answer == HttpURLConnection.HTTP_OK) {
                    Scanner text = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    ShoutcastMetadata info = parse(text.hasNext() ? text.next() : "");
                    if (info != null) {
                        return info;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("No status page at " + url);
    }

    /** The stats on a status page, or null when it holds none. */
    private ShoutcastMetadata parse(String page) throws Exception {
        if (page.contains("<SHOUTCASTSERVER>")) {
            return new ShoutcastMetadata(tag(page, "SONGTITLE"), number(tag(page, "STREAMSTATUS")),
                    number(tag(page, "CURRENTLISTENERS")), number(tag(page, "UNIQUELISTENERS")),
                    number(tag(page, "PEAKLISTENERS")), number(tag(page, "MAXLISTENERS")),
                    number(tag(page, "BITRATE")));
        }
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            // currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
            String[] f = body.group(1).split(",", 7);
            return f.length < 7 ? null : new ShoutcastMetadata(f[6], number(f[1]), number(f[0]),
                    number(f[4]), number(f[2]), number(f[3]), number(f[5]));
        }
        if (!page.trim().startsWith("{")) {
            return null;
        }
        JSONObject stats = new JSONObject(page).optJSONObject("icestats");
        if (stats == null) {
            return null;
        }
        // One source per mount, as an array when there are several: take the stream's own.
        Object sources = stats.opt("source");
        JSONObject source = sources instanceof JSONObject ? (JSONObject) sources : null;
        if (sources instanceof JSONArray) {
            String mount = new URL(url).getPath();
            for (int i = 0; i < ((JSONArray) sources).length(); i++) {
                JSONObject s = ((JSONArray) sources).getJSONObject(i);
                if (source == null || s.optString("listenurl").endsWith(mount)) {
                    source = s;
                }
            }
        }
        // Icecast counts no unique listeners and shows no maximum; no source is a stream that is off.
        return source == null ? new ShoutcastMetadata("", 0, 0, 0, 0, 0, 0)
                : new ShoutcastMetadata(source.optString("title"), 1, source.optInt("listeners"), 0,
                        source.optInt("listener_peak"), 0, source.optInt("bitrate"));
    }

    private static String tag(String page, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(page);
        return m.find() ? m.group(1) : "";
    }

    private static int number(String s) {
        return s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /** A Callback gets the stream's URL and the code of the error. */
    @Override
    protected void onPostExecute(Object result) {
        if (error != null && listener instanceof Callback) {
            ((Callback) listener).onLoadError(url, code);
        } else {
            super.onPostExecute(result);
        }
    }
}
