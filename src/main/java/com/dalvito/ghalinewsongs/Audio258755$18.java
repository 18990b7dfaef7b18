package com.dalvito.ghalinewsongs;

/**
 * Shows dialog 2 for the item using only its own title and description. Every other track-info
 * field is cleared so nothing from a previous track remains.
 */
final class Audio258755$18 implements Runnable {
    final Audio258755 activity;
    final AudioItem val$item;

   Audio258755$18(Audio258755 audio, AudioItem ai) {
		activity = audio;
		val$item = ai;
	}

	@Override
	public void run() {
       activity.removeDialog(3);
       Audio258755.access$5300(activity);
       Audio258755.access$5500(activity);
       activity.trackInfoTitle = val$item.title;
       activity.trackInfoArtist = "";
       activity.trackInfoAlbum = "";
       activity.trackInfoYear = "";
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = val$item.description;
       Audio258755.access$5100(activity);
       activity.showingTrackInfo = true;
       activity.showDialog(2);
   }
}
