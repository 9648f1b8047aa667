// Stand-in for the Facebook SDK 3 class com.facebook.SessionState, with only the members the app calls.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
