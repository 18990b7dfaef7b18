/*
 * Receives the result of a track-info lookup for an item, fills the activity's track-info fields
 * and shows the dialog. Title and description always come from the original item. Artist, album
 * and year come from the result, or are empty when the result is null.
 */
package com.dalvito.ghalinewsongs;

final class Audio258755TrackInfoCallback implements TrackInfoCallback {
    final Audio275711 activity;
	final AudioItem item;
   Audio258755TrackInfoCallback(Audio275711 audio, AudioItem ai) {
		activity = audio;
		item = ai;
	}

	@Override
	public void onTrackInfoReady(AudioItem infoResult) {
       activity.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
       activity.clearTrackInfo();
       activity.trackInfoTitle = item.title;
       if (infoResult != null) {
           activity.trackInfoArtist = infoResult.artist;
           activity.trackInfoAlbum = infoResult.album;
           activity.trackInfoYear = infoResult.year;
       } else {
           activity.trackInfoArtist = "";
           activity.trackInfoAlbum = "";
           activity.trackInfoYear = "";
       }
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       activity.refreshTrackInfoView();
       activity.showingTrackInfo = true;
       // Unlike the item-only runnable, the dialog is prepared here after the fields are
       // refreshed.
       activity.prepareTrackInfoDialog();
       activity.showDialog(Audio275711.TRACK_INFO_DIALOG);
   }
}
