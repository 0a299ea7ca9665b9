/*
 * Posted to the UI thread when the lookup returns a null result. The info fields and infoReady are
 * left as they were, so no info dialog opens.
 */
package com.quatelor;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class AudioplayerActivity_ShowTrackInfoError implements Runnable {
        final AudioplayerActivity owner;

        AudioplayerActivity_ShowTrackInfoError(
        		AudioplayerActivity activity) {
            this.owner = activity;
           }

          @Override
          public final void run() {
            owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            // The progress dialog is removed first, then a long toast is shown.
            Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        }
