// Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker, with only
// the members the app calls. It sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
