package com.quatelor;

/**
 * Receives the result of {@link TrackLookup#fetchTrackInfo} on the main thread.
 */
public interface MetadataCallback {
    /** trackInfo is null when the track has no artist, album or genre. */
    void onTrackInfo(TrackInfo trackInfo);
}
