/*
 * Shows the track-info dialog for an item using only the item's own title and description. The
 * artist, album, year and shoutcast fields are set to empty strings before the view is refreshed
 * and the dialog is shown.
 */
package com.dalvito.ghalinewsongs;

final class Audio258755ItemInfoRunnable implements Runnable {
    final Audio275711 activity;
    final AudioItem item;

   Audio258755ItemInfoRunnable(Audio275711 audio, AudioItem ai) {
		activity = audio;
		item = ai;
	}

	@Override
	public void run() {
       activity.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
       activity.clearTrackInfo();
       // Here the dialog is prepared before the fields are set and refreshed, and showingTrackInfo
       // is set just before showDialog.
       activity.prepareTrackInfoDialog();
       activity.trackInfoTitle = item.title;
       activity.trackInfoArtist = "";
       activity.trackInfoAlbum = "";
       activity.trackInfoYear = "";
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       activity.refreshTrackInfoView();
       activity.showingTrackInfo = true;
       activity.showDialog(Audio275711.TRACK_INFO_DIALOG);
   }
}
