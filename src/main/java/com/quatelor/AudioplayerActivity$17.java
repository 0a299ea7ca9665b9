package com.quatelor;

/**
 * Fills the info dialog fields from the item and the fetched track info, then shows the dialog.
 */
final class AudioplayerActivity$17 implements MetadataCallback {



        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerActivity$17(
        		AudioplayerActivity activity,
        		AudioItem item) {
         owner = activity;
         this.item = item;
           }

          @Override
          public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is dismissed before the fields are refilled and dialog 2 is shown.
            owner.removeDialog(3);
            owner.cancelTrackLookup();
            owner.infoTitle = item.title;
            if (trackInfo != null) {
              owner.infoArtist = trackInfo.artist;
              owner.infoAlbum = trackInfo.album;
              owner.infoGenre = trackInfo.genre;
            } else {
              owner.infoArtist = "";
              owner.infoAlbum = "";
              owner.infoGenre = "";
            }
            owner.infoExtra = "";
            owner.infoUrl = item.url;
            owner.prepareTrackInfo();
            // infoReady is set only after every info field is assigned.
            owner.infoReady = true;
            owner.updateControls();
            owner.showDialog(2);
          }
        }
