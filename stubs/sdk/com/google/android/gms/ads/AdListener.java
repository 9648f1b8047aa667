// Stand-in for the Google Play services class com.google.android.gms.ads.AdListener, with only the
// members the app calls. No ad is ever shown, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
