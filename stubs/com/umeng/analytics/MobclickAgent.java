package com.umeng.analytics;

import android.content.Context;

import java.util.Vector;

/**
 * STAND-IN for the Umeng analytics SDK's agent, with the calls Main and Game make. It sends
 * nothing: each call is kept in calls ("onResume", "onPause", "onEvent:" + the event id).
 */
public final class MobclickAgent {
	public static final Vector<String> calls = new Vector<String>();

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
		calls.addElement("onResume");
	}

	public static void onPause(Context context) {
		calls.addElement("onPause");
	}

	public static void onEvent(Context context, String eventId) {
		calls.addElement("onEvent:" + eventId);
	}
}
