package com.pujia.api;

import android.content.Context;

import com.pujia.api.listener.PujiaAIListener;

/**
 * STAND-IN for the Pujia ad SDK's interstitial manager, with the calls Main makes. It shows
 * nothing: every show reports that no ad could be had (onFailure).
 */
public final class PujiaAIManager {
	private static final PujiaAIManager INSTANCE = new PujiaAIManager();
	private String appKey;

	private PujiaAIManager() {
	}

	public static PujiaAIManager getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appKey) {
		this.appKey = appKey;
	}

	/** No ad: the listener is told onFailure. */
	public void show(Context context, PujiaAIListener listener) {
		if (listener != null) {
			listener.onFailure();
		}
	}
}
