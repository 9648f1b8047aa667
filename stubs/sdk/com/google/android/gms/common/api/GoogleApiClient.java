// Stand-in for the Google Play services class com.google.android.gms.common.api.GoogleApiClient,
// with only the members the app calls. connect() answers on the main thread: connected when the
// system property google.id is set, else failed with a ConnectionResult that has no resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		/**
		 * The context is ignored here, so the client has no tie to any activity.
		 */
		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListeners.add(listener);
			return this;
		}

		/**
		 * Ignored in this stub. The real builder records the API, and its build() fails when no
		 * API was added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient() {
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!connecting) {
				return; // disconnected before the answer
			}
			connecting = false;
			String id = System.getProperty("google.id");
			if (id != null && !id.isEmpty()) {
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
					c.onConnected(null);
				}
			} else {
				for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
					l.onConnectionFailed(new ConnectionResult());
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return connected;
	}
}
