/*
 * Pairs an id with a list of track strings.
 */
package com.lannodor.watch_user;

import java.util.ArrayList;

public class TrackGroup {
    private String id;
    private ArrayList<String> tracks;

    // Constructor
    public TrackGroup(String id, ArrayList<String> tracks) {
        this.id = id;
        // Keeps the caller's list itself, and getTracks returns that same list, so changes made
        // through either are shared.
        this.tracks = tracks;
    }

    // Getter for ID
    public String getId() {
        return id;
    }

    // Getter for Tracks
    public ArrayList<String> getTracks() {
        return tracks;
    }
}
