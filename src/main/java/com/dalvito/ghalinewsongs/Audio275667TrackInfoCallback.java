/*
 * Receives the tag lookup for one AudioItem and shows the track-info dialog: it closes the
 * getting-info dialog, fills the activity's shared trackInfo fields from the item and the result,
 * refreshes the view, then opens the dialog.
 */
package com.dalvito.ghalinewsongs;

final class Audio275667TrackInfoCallback implements TrackInfoCallback {
    final Audio275711 owner;
    final AudioItem item;

    Audio275667TrackInfoCallback(Audio275711 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoReady(AudioItem track_info) {
        this.owner.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
        this.owner.clearTrackInfo();
        // Title and description come from the playlist item; only artist, album and year come from
        // the looked-up result.
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings rather
        // than null. The Shoutcast field is cleared either way.
        if (track_info != null) {
            this.owner.trackInfoArtist = track_info.artist;
            this.owner.trackInfoAlbum = track_info.album;
            this.owner.trackInfoYear = track_info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are filled and showingTrackInfo is
        // set, just before showDialog.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio275711.TRACK_INFO_DIALOG);
    }
}
