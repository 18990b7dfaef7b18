/*
 * Closes the activity's getting-info dialog and opens its track-info dialog for one AudioItem,
 * passing the item's own title and description through the activity's shared trackInfo fields.
 */
package com.dalvito.ghalinewsongs;

final class Audio275711ItemInfoRunnable implements Runnable {
    final Audio275711 owner;
    final AudioItem item;

    Audio275711ItemInfoRunnable(Audio275711 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * Opens the dialog with only the item's title and description, and blanks every looked-up
     * field. Dialog 3 is removed first.
     */
    @Override
    public void run() {
        this.owner.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
        this.owner.clearTrackInfo();
        // prepareTrackInfoDialog runs before any field is set, right after clearTrackInfo has
        // emptied them.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The view is refreshed only after every assignment, so it shows this item's values rather
        // than the cleared ones.
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio275711.TRACK_INFO_DIALOG);
    }
}
