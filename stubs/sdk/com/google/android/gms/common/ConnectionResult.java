// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
// with only the members the app calls. It never has a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public boolean hasResolution() {
		return false;
	}

	/** Nothing to resolve, so this does nothing. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
