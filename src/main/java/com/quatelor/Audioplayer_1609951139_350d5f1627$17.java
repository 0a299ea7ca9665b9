package com.quatelor;

final class Audioplayer_1609951139_350d5f1627$17 implements MetadataCallback {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void onTrackInfo(TrackInfo metadata) {
        outer.removeDialog(3);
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
        outer.infoExtra = "";
        outer.infoUrl = item.url;
        outer.prepareTrackInfo();
        // The flag is set only after every info field is assigned, before updateControls.
        outer.infoReady = true;
        outer.updateControls();
        outer.showDialog(2);
    }

    Audioplayer_1609951139_350d5f1627$17(final AudioplayerActivity input_outer, final AudioItem finalItem1) {
        super();
        this.outer = input_outer;
        this.item = finalItem1;
    }
}
