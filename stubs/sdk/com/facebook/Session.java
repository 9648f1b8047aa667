// Stand-in for the Facebook SDK 3 class com.facebook.Session, with only the members the app calls.
// The account comes from the system properties facebook.id and facebook.first_name.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session active;
	/** Callbacks of live UiLifecycleHelpers; a newly created active session takes them all. */
	static final List<StatusCallback> liveCallbacks = new ArrayList<>();
	private final List<StatusCallback> callbacks = new ArrayList<>();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return active;
	}

	static Session activeOrNew() {
		if (active == null) {
			active = new Session();
			active.callbacks.addAll(liveCallbacks);
		}
		return active;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** What LoginButton's click does: opens the active session, creating one if none. */
	public static Session openActiveSession() {
		Session session = activeOrNew();
		session.open();
		return session;
	}

	/** Opened when facebook.id is set, else CLOSED_LOGIN_FAILED with an exception. */
	void open() {
		String id = System.getProperty("facebook.id");
		if (id != null && !id.isEmpty()) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account (facebook.id not set)"));
		}
	}

	public void closeAndClearTokenInformation() {
		if (active == this) {
			active = null;
		}
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
