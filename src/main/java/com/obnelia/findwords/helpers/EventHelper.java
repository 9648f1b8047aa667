/*
 * Reports an analytics event. Each call creates a tracker, prints the event to standard output,
 * and sets the screen name to the stored game language. It then sends category, action and label
 * as a single event hit.
 */
package com.obnelia.findwords.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnelia.findwords.game.GameHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EventHelper {

    public static void sendEvent(Context context, String category, String action, String label) {
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXX-XX");
        logEvent(category, action, label);
        // The screen name is set before send, so the hit carries the current language.
        tracker.setScreenName(getLanguage(context));
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
                .build());
    }

    private static String getLanguage(Context context) {
        SharedPreferences gamePrefs = context.getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
        // Reads the same "FindwordsSettings" preferences the game uses, falling back to
        // GameHelper.default_language when no language is stored.
        return gamePrefs.getString("language", GameHelper.default_language);
    }

    private static void logEvent(String category, String action, String label) {
        System.out.println("Log of Google Statistics Event | "+category+" | "+action+" | "+label);
    }
}
