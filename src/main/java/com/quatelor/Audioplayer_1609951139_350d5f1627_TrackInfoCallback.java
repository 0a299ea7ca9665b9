/*
 * Like AudioplayerActivity_TrackInfoCallback, fills the activity's info fields when fetched track
 * info arrives. The title and URL come from the item and the artist, album and genre from the
 * metadata. It then builds the text, marks it ready, refreshes the rows and shows the info dialog.
 */
package com.quatelor;

final class Audioplayer_1609951139_350d5f1627_TrackInfoCallback implements MetadataCallback {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void onTrackInfo(TrackInfo metadata) {
        outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        outer.cancelTrackLookup();
        outer.infoTitle = item.title;
        // A null metadata result blanks artist, album and genre, so values from an earlier track
        // never carry over.
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // Blanked here, but prepareTrackInfo still swaps in any kept lookup message.
        outer.infoExtra = "";
        outer.infoUrl = item.url;
        outer.prepareTrackInfo();
        // The flag is set only after every info field is assigned, before updateControls.
        outer.infoReady = true;
        outer.updateControls();
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1609951139_350d5f1627_TrackInfoCallback(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
}
