// Stand-in for the Facebook SDK 3 interface com.facebook.model.GraphUser, with only the members the app calls.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getFirstName();
}
