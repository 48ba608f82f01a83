package com.umeng.analytics;

/**
 * STAND-IN for the Umeng analytics SDK's settings, with the calls Main makes. It keeps what it
 * is given and sends nothing.
 */
public final class AnalyticsConfig {
	public static String appKey;
	public static String channel;
	public static boolean encrypt;

	private AnalyticsConfig() {
	}

	public static void setAppkey(String key) {
		appKey = key;
	}

	public static void setChannel(String name) {
		channel = name;
	}

	public static void enableEncrypt(boolean on) {
		encrypt = on;
	}
}
