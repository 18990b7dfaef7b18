/*
 * Closes the track-info progress dialog on the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.dalvito.ghalinewsongs;

import android.widget.Toast;

final class Audio258755InfoErrorRunnable implements Runnable {
    final Audio275711 activity;

   Audio258755InfoErrorRunnable(Audio275711 audio) {
		activity = audio;
	}

	@Override
	public void run() {
       activity.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
