/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched,
 * like AudioplayerActivity_ShowTrackInfoError.
 */
package com.quatelor;

import android.widget.Toast;

final class Audioplayer_1609951139_350d5f1627_ShowTrackInfoError implements Runnable {
    final AudioplayerActivity outer;
 
    @Override
    public void run() {
        outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        // Only dismisses the dialog and shows a long toast; the track fields are left unchanged.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 
   Audioplayer_1609951139_350d5f1627_ShowTrackInfoError(final AudioplayerActivity activity) {
        super();
        this.outer = activity;
    }
}
