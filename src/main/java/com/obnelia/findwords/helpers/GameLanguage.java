/*
 * Pairs a display name with a value. equals and compareTo look only at value, while toString
 * returns the display name.
 */
package com.obnelia.findwords.helpers;

public class GameLanguage implements Comparable<GameLanguage>{
    private String display;
    private String value;

    public GameLanguage(String display, String value){
        this.display = display;
        this.value = value;
    }

    public String getValue() {
         return value;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GameLanguage))
            return false;
        if (obj == this)
            return true;

        GameLanguage gl = (GameLanguage)obj;
        // Two languages with the same value are equal even when their display names differ.
        return this.value.equals(gl.value);
    }

    @Override
    public int compareTo(GameLanguage obj) {
        if (!(obj instanceof GameLanguage))
            return 0;

        // Orders languages by the natural String order of their values.
        return this.value.compareTo(obj.value);
    }
}
