package com.dalvito.ghalinewsongs;

/**
 * Passes stream metadata for the given item to the activity and keeps the message of certain
 * errors.
 */
final class Audio258755StreamInfoCallback implements RemoteInfoTask.Callback {
    final Audio275711 activity;
	final AudioItem item;
    
   Audio258755StreamInfoCallback(Audio275711 audio, AudioItem ai) {
		activity = audio;
		item = ai;
	}

	@Override
	public void onTrackInfoLoaded(ShoutcastMetadata metadata) {
       activity.showTrackInfo(item, metadata);
   }

   @Override
   public void onLoadError(String message, int resultCode) {
       switch (resultCode) {
           // Only result codes -3 and NO_STATS store the message in lastBadHtml; other codes are
           // dropped.
           case -3:
           case RemoteInfoTask.NO_STATS:
               activity.lastBadHtml = message;
               break;
       }
   }
}
