/*
 * Created for each long click in showTrackInfo and bound to that item, so results and errors reach
 * the activity together with the item that asked for them.
 */
package com.quatelor;

/**
 * Track lookup listener: hands the result to the activity and keeps the message for codes -1 and -3.
 */
final class AudioplayerActivity_TrackLookupListener implements TrackLookup.TrackLookupListener {


        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerActivity_TrackLookupListener(
        		AudioplayerActivity activity,
         AudioItem item) {
             owner = activity;
             this.item = item;
           }

          @Override
          public final void onLookupResult(LookupResult result) {
            // Passes the requesting item to the activity along with the result.
            owner.onTrackLookupResult(item, result);
          }

          /**
           * Errors open no dialog here; a kept message shows later as the extra line that
           * prepareTrackInfo builds.
           */
          @Override
          public final void onLookupError(String message, int code) {
            // Only codes -1 and -3 keep the message; any other error code is dropped.
            if ((code == -3) || (code == -1))
              owner.lookupMessage = message;
          }
        }
