/*
 * Holds one leaderboard entry: a name, a time in milliseconds and a social id.
 */
package com.obnelia.findwords.top;

public class TopElement {
    public String name;
    public int time;
    public String social;

    public TopElement(String name, int time, String social) {
        this.name = name;
        this.time = time;
        this.social = social;
    }

    /**
     * Formats time as mm:ss. For example, 125430 ms gives 125 s, that is 2 min and 5 s. Padding
     * turns these into "002" and "005", and keeping the last two characters gives "02:05".
     */
    public String getTime() {
        int milliseconds, seconds, minutes;
        milliseconds = time;

        seconds = milliseconds / 1000;

        minutes = seconds / 60;
        seconds = seconds % 60;

        String mins = "00" + minutes;
        String secs = "00" + seconds;

        mins = mins.substring(mins.length() - 2);
        secs = secs.substring(secs.length() - 2);

        return mins + ":" + secs;
    }

    public String toString() {
        return name+" : "+time+" : "+social;
    }
}
