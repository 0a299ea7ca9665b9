package com.quatelor;

/**
 * Pairs each lookup result with the item captured at construction.
 */
final class Audioplayer_1609951139_350d5f1627$16 implements TrackLookup.TrackLookupListener {
    final AudioplayerActivity outer;
    final AudioItem item;
 
    @Override
    public void onLookupResult(LookupResult lookupResult) {
        outer.onTrackLookupResult(item, lookupResult);
    }
 
    @Override
    public void onLookupError(String str, int i) {
        // Only codes -3 and -1 record a message; other codes keep the previous one.
        if (i == -3 || i == -1) {
            outer.lookupMessage = str;
        }
    }

    Audioplayer_1609951139_350d5f1627$16(final AudioplayerActivity input_outer, final AudioItem finalItem) {
        super();
        this.outer = input_outer;
        this.item = finalItem;
    }
}
