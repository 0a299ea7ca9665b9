package com.quatelor;

/**
 * Shows the info dialog with only the item's own fields filled in.
 */
final class AudioplayerActivity$18 implements Runnable {



        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerActivity$18(
        		AudioplayerActivity activity,
        		AudioItem item) {
            owner = activity;
            this.item = item;
          }

          @Override
          public final void run() {
            // Same steps as the track-info path, but artist, album, genre and extra are always
            // blank here.
            owner.removeDialog(3);
            owner.cancelTrackLookup();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoExtra = "";
            owner.infoUrl = item.url;
            owner.prepareTrackInfo();
            // infoReady is set only after all fields are assigned, before updateControls and dialog 2.
            owner.infoReady = true;
            owner.updateControls();
            owner.showDialog(2);
          }
        }
