// Stand-in for the Google Play services interface com.google.android.gms.plus.model.people.Person,
// with only the members the app calls.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getDisplayName();

	String getId();
}
