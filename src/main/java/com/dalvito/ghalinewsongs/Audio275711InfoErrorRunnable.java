/*
 * Runnable that removes the owner's track-info progress dialog and shows a long toast saying the
 * track information could not be fetched.
 */
package com.dalvito.ghalinewsongs;

import android.widget.Toast;

final class Audio275711InfoErrorRunnable implements Runnable {
    final Audio275711 owner;

    Audio275711InfoErrorRunnable(Audio275711 audio) {
        this.owner = audio;
    }

    @Override
    public void run() {
        this.owner.removeDialog(Audio275711.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
