package com.quatelor;

/**
 * The tags {@link TrackLookup} read from a track; a tag that is not present stays null.
 */
public class LookupResult {
    public String title;
    public String artist;
    public String album;
    public String genre;

    public boolean hasTags() {
        return title != null || artist != null || album != null || genre != null;
    }
}
