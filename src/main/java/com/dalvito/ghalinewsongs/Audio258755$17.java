package com.dalvito.ghalinewsongs;

/**
 * Fills the activity's track-info fields for the item and shows dialog 2 when the lookup returns.
 */
final class Audio258755$17 implements InfoCallback {
    final Audio258755 activity;
	final AudioItem val$item;
   Audio258755$17(Audio258755 audio, AudioItem ai) {
		activity = audio;
		val$item = ai;
	}

	@Override
	public void onResult(InfoResult infoResult) {
       // Dialog 3 is removed before dialog 2 is shown at the end.
       activity.removeDialog(3);
       Audio258755.access$5300(activity);
       activity.trackInfoTitle = val$item.title;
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
       activity.trackInfoDescription = val$item.description;
       Audio258755.access$5100(activity);
       // The flag is set before dialog 2 is shown.
       activity.showingTrackInfo = true;
       Audio258755.access$5500(activity);
       activity.showDialog(2);
   }
}
