package com.quatelor;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
        final AudioplayerActivity owner;

        AudioplayerActivity$19(
        		AudioplayerActivity activity) {
            this.owner = activity;
           }

          @Override
          public final void run() {
            owner.removeDialog(3);
            // Dialog 3 is removed first; the duration argument 1 is a long toast.
            Toast.makeText(owner,R.string.unable_to_get_track_info, 1).show();
          }
        }
