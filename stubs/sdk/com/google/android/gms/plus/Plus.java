// Stand-in for the Google Play services class com.google.android.gms.plus.Plus, with only the
// members the app calls. The person comes from the system properties google.id and google.display_name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class People {
		private People() {
		}

		/** The account's person when the client is connected, else null. */
		public Person getCurrentPerson(GoogleApiClient client) {
			final String id = System.getProperty("google.id");
			if (client == null || !client.isConnected() || id == null || id.isEmpty()) {
				return null;
			}
			final String name = System.getProperty("google.display_name", "");
			return new Person() {
				public String getDisplayName() {
					return name;
				}

				public String getId() {
					return id;
				}
			};
		}
	}
}
