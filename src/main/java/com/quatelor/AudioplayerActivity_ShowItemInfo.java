/*
 * Runs on the UI thread when a lookup result carries no tags. It closes the progress dialog, drops
 * the lookup, fills the info fields from the item alone and shows the info dialog.
 */
package com.quatelor;

/**
 * Shows the info dialog with only the item's own fields filled in.
 */
final class AudioplayerActivity_ShowItemInfo implements Runnable {



        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerActivity_ShowItemInfo(
        		AudioplayerActivity activity,
        		AudioItem item) {
            owner = activity;
            this.item = item;
          }

          @Override
          public final void run() {
            // Same steps as the track-info path, but artist, album, genre and extra are always
            // blank here.
            owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            // This clears the activity's lookup, so later results are ignored.
            owner.cancelTrackLookup();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            // prepareTrackInfo then puts any kept lookup message in place of this blank extra.
            owner.infoExtra = "";
            owner.infoUrl = item.url;
            owner.prepareTrackInfo();
            // infoReady is set only after all fields are assigned, before updateControls and the info dialog.
            owner.infoReady = true;
            owner.updateControls();
            owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
          }
        }
