package com.quatelor;

/**
 * Fallback that shows the info dialog with the item's title and URL, plus any kept lookup
 * message; artist, album and genre are blank.
 */
final class Audioplayer_1609951139_350d5f1627$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void run() {
        outer.removeDialog(3);
        outer.cancelTrackLookup();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoExtra = "";
        outer.infoUrl = item.url;
        outer.prepareTrackInfo();
        outer.infoReady = true;
        outer.updateControls();
        outer.showDialog(2);
    }

    Audioplayer_1609951139_350d5f1627$18(final AudioplayerActivity input_outer, final AudioItem finalItem) {
        super();
        this.outer = input_outer;
        this.item = finalItem;
    }
}
