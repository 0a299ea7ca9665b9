/*
 * Forwards track lookup callbacks for one audio item to the activity: a result goes to
 * onTrackLookupResult together with the item, an error with code -3 or -1 stores its message in
 * the activity's lookupMessage, and any other error code is dropped.
 */
package com.quatelor;

final class Audioplayer_1609951139_350d5f1627_TrackLookupListener implements TrackLookup.TrackLookupListener {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void onLookupResult(LookupResult lookupResult) {
        outer.onTrackLookupResult(item, lookupResult);
    }
 
    @Override
    public void onLookupError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.lookupMessage = message;
        }
    }

    Audioplayer_1609951139_350d5f1627_TrackLookupListener(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
}
