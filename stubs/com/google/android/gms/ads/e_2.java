package com.google.android.gms.ads;

import android.content.Context;

/**
 * STAND-IN for the interstitial ad of Google's ads SDK, under the name BootForm uses (a
 * renamed build: e_2, a(String) sets the ad unit). It loads and shows nothing.
 */
public final class e_2 {
	private final Context context;
	private String adUnitId;

	public e_2(Context context) {
		this.context = context;
	}

	/** Sets the ad unit; no ad is requested. */
	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}
}
