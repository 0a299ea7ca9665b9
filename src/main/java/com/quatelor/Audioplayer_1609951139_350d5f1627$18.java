package com.quatelor;

/**
 * Fallback that shows the info dialog with only the item's title and description; every other
 * track field is blanked.
 */
final class Audioplayer_1609951139_350d5f1627$18 implements Runnable {
    final Audioplayer_1609951139_350d5f1627 outer;
    final AudioItem item;
 
    @Override
    public void run() {
        outer.removeDialog(3);
        outer.cancelTrackLookup();
        outer.updateControls();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        outer.prepareTrackInfo();
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }

    Audioplayer_1609951139_350d5f1627$18(final Audioplayer_1609951139_350d5f1627 input_outer, final AudioItem finalItem) {
        super();
        this.outer = input_outer;
        this.item = finalItem;
    }
}
