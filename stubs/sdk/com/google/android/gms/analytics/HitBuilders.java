// Stand-in for the Google Play services class com.google.android.gms.analytics.HitBuilders, with
// only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	private HitBuilders() {
	}

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<>();

		public EventBuilder() {
			params.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}
}
