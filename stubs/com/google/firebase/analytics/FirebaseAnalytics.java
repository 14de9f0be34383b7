// Stand-in for Firebase Analytics, which no registry serves here: nothing is sent anywhere; user properties are only kept in memory.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	private final Map<String, String> userProperties = new HashMap<>();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}
}
