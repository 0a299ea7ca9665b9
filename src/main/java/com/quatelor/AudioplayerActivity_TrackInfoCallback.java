/*
 * Handed to TrackLookup.fetchTrackInfo when a lookup result has tags. It drops the lookup, takes
 * the title and URL from the item and the artist, album and genre from the fetched info, then
 * builds the text and shows the info dialog.
 */
package com.quatelor;

/**
 * Fills the info dialog fields from the item and the fetched track info, then shows the dialog.
 */
final class AudioplayerActivity_TrackInfoCallback implements MetadataCallback {



        final AudioplayerActivity owner;
        final AudioItem item;

        AudioplayerActivity_TrackInfoCallback(
        		AudioplayerActivity activity,
        		AudioItem item) {
         owner = activity;
         this.item = item;
           }

          @Override
          public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog closes before the fields are refilled and the info dialog shows.
            owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            owner.cancelTrackLookup();
            owner.infoTitle = item.title;
            // A null trackInfo blanks the three fields, so an earlier track's values cannot
            // remain.
            if (trackInfo != null) {
              owner.infoArtist = trackInfo.artist;
              owner.infoAlbum = trackInfo.album;
              owner.infoGenre = trackInfo.genre;
            } else {
              owner.infoArtist = "";
              owner.infoAlbum = "";
              owner.infoGenre = "";
            }
            // Any kept lookup message still replaces this blank extra in prepareTrackInfo.
            owner.infoExtra = "";
            owner.infoUrl = item.url;
            owner.prepareTrackInfo();
            // infoReady is set only after every info field is assigned.
            owner.infoReady = true;
            owner.updateControls();
            owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
          }
        }
