package com.pujia.api.listener;

/**
 * STAND-IN for the Pujia ad SDK's banner listener (as AdBannerListener implements it).
 */
public interface PujiaABListener {
	void onSuccess();

	void onFailure();
}
