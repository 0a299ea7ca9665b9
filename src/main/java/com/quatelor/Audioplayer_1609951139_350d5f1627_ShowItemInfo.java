/*
 * Takes the same steps as AudioplayerActivity_ShowItemInfo. It closes the progress dialog, cancels
 * the lookup, blanks artist, album, genre and extra, and takes the title and URL from the item.
 * Then it builds the text, sets infoReady, refreshes the rows and shows the info dialog.
 */
package com.quatelor;

/**
 * Fallback that shows the info dialog with the item's title and URL, plus any kept lookup
 * message; artist, album and genre are blank.
 */
final class Audioplayer_1609951139_350d5f1627_ShowItemInfo implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void run() {
        outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        outer.cancelTrackLookup();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoExtra = "";
        outer.infoUrl = item.url;
        outer.prepareTrackInfo();
        // Set after prepareTrackInfo, so onCreateDialog never builds the dialog from old text.
        outer.infoReady = true;
        outer.updateControls();
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1609951139_350d5f1627_ShowItemInfo(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
}
