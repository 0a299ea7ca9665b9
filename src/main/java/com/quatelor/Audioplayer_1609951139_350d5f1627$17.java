package com.quatelor;

final class Audioplayer_1609951139_350d5f1627$17 implements MetadataCallback {
    final Audioplayer_1609951139_350d5f1627 outer;
    final AudioItem item;
 
    @Override
    public void onTrackInfo(TrackInfo metadata) {
        outer.removeDialog(3);
        outer.cancelTrackLookup();
        outer.trackTitle = item.title;
        // A null metadata result blanks artist, album and genre, so values from an earlier track
        // never carry over.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackGenre = metadata.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        outer.prepareTrackInfo();
        // The flag is set before updateControls, so the controls see the dialog as already shown.
        outer.trackInfoDialogShown = true;
        outer.updateControls();
        outer.showDialog(2);
    }

    Audioplayer_1609951139_350d5f1627$17(final Audioplayer_1609951139_350d5f1627 input_outer, final AudioItem finalItem1) {
        super();
        this.outer = input_outer;
        this.item = finalItem1;
    }
}
