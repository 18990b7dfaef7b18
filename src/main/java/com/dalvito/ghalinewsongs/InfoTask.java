package com.dalvito.ghalinewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/**
 * Reads a track's details in the background and hands them to its listener on the main thread.
 * A task that is cancelled before it finishes calls no listener.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        void onInfoReady(Object result);

        void onInfoError(String error);
    }

    final Listener listener;

    /** Why the read failed, or null when it did not. */
    String error;

    InfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Reads the details of the source; any exception ends in onInfoError. */
    abstract Object read(Params source) throws Exception;

    @Override
    protected Object doInBackground(Params... sources) {
        try {
            return read(sources[0]);
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null) {
            listener.onInfoError(error);
        } else {
            listener.onInfoReady(result);
        }
    }

    /**
     * Returns the title, album, artist and year of the data source that setSource gives a
     * retriever, as an AudioItem.
     */
    static AudioItem readTags(Consumer<MediaMetadataRetriever> setSource, String url,
            AudioItem.Source source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            AudioItem tags = new AudioItem(url,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, source);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } finally {
            retriever.release();
        }
    }
}
