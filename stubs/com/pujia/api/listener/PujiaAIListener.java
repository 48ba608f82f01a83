package com.pujia.api.listener;

/**
 * STAND-IN for the Pujia ad SDK's interstitial listener (as Main implements it).
 */
public interface PujiaAIListener {
	void onSuccess();

	void onFailure();

	void onClosed();
}
