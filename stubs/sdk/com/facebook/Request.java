// Stand-in for the Facebook SDK 3 class com.facebook.Request, with only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request() {
	}

	/** Answers on the main thread with the account from facebook.id / facebook.first_name, or null. */
	public static Request executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final String id = System.getProperty("facebook.id");
		final String firstName = System.getProperty("facebook.first_name", "");
		final GraphUser user = session == null || !session.isOpened() || id == null || id.isEmpty() ? null
				: new GraphUser() {
					public String getId() {
						return id;
					}

					public String getFirstName() {
						return firstName;
					}
				};
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(user, new Response()));
		return new Request();
	}
}
