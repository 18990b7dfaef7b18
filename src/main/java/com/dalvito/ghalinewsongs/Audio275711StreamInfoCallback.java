package com.dalvito.ghalinewsongs;

final class Audio275711StreamInfoCallback implements RemoteInfoTask.Callback {
    final Audio275711 owner;
    final AudioItem item;

    Audio275711StreamInfoCallback(Audio275711 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(ShoutcastMetadata trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onLoadError(String str, int i) {
        // Only codes -3 and NO_STATS keep the text in lastBadHtml; any other error code is ignored.
        if (i == -3) {
            this.owner.lastBadHtml = str;
        } else if (i == RemoteInfoTask.NO_STATS) {
            this.owner.lastBadHtml = str;
        }
    }
}
