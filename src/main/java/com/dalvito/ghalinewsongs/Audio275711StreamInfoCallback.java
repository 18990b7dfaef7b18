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
    public void onLoadError(String message, int resultCode) {
        // Only codes -3 and NO_STATS keep the text in lastBadHtml; any other error code is ignored.
        if (resultCode == -3) {
            this.owner.lastBadHtml = message;
        } else if (resultCode == RemoteInfoTask.NO_STATS) {
            this.owner.lastBadHtml = message;
        }
    }
}
