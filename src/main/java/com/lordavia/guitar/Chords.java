/*
 * A plain holder filled from JSON through its private fields. It has no setters, and the getters
 * return the stored arrays themselves, so a caller that changes one changes the chord.
 */
package com.lordavia.guitar;

/**
 * One chord of a chord list, as read from its JSON.
 */
public class Chords {
    private String name;
    /** One fret per string, string 1 first: -1 muted, 0 open. */
    private int[] capo;
    /** The finger on each string, string 1 first: 0 for none. */
    private int[] fingers;

    public String getName() {
        return name;
    }

    public int[] getCapo() {
        return capo;
    }

    public int[] getFingers() {
        return fingers;
    }
}
