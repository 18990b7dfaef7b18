package com.dalvito.ghalinewsongs;

/**
 * A listener of AssetInfoTask and FileInfoTask that takes the tags as an AudioItem, or null when
 * they could not be read.
 */
public interface TrackInfoCallback extends InfoTask.Listener {

    void onTrackInfoReady(AudioItem tags);

    @Override
    default void onInfoReady(Object result) {
        onTrackInfoReady((AudioItem) result);
    }

    @Override
    default void onInfoError(String error) {
        onTrackInfoReady(null);
    }
}
