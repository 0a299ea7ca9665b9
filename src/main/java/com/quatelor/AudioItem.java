/*
 * Plain holder whose fields start empty rather than null.
 */
package com.quatelor;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem {
    public String title = "";
    public String url = "";
    public String description = "";
    public String type = "";
}
