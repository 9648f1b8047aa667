// Stand-in for the Facebook SDK 3 class com.facebook.widget.LoginButton, with only the members the app calls.
// A click opens the active Session (creating one if none), then runs any listener the app set.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
	private OnClickListener userListener;

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnClickListener(v -> {
			Session.openActiveSession();
			if (userListener != null) {
				userListener.onClick(v);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		userListener = listener;
	}
}
