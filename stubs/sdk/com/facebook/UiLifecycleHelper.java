// Stand-in for the Facebook SDK 3 class com.facebook.UiLifecycleHelper, with only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		register();
	}

	public void onResume() {
		register();
	}

	public void onPause() {
	}

	public void onDestroy() {
		if (callback == null) {
			return;
		}
		Session.liveCallbacks.remove(callback);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Empty here; the SDK's helper passes the result on to the active session so a login can
	 * finish.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void register() {
		if (callback == null) {
			return;
		}
		if (!Session.liveCallbacks.contains(callback)) {
			Session.liveCallbacks.add(callback);
		}
		Session.activeOrNew().addCallback(callback);
	}
}
