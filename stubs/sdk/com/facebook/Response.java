// Stand-in for the Facebook SDK 3 class com.facebook.Response; the app only passes it along.
package com.facebook;

public class Response {
	Response() {
	}
}
