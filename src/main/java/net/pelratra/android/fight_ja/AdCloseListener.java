/*
 * Handles a tap on the ad close button. It clears Main's ad layout, hides the button, sets bann
 * back to true, and starts a timer that later calls Main.showBanner.
 */
package net.pelratra.android.fight_ja;

import android.view.View;
import android.widget.ImageView;

class AdCloseListener implements View.OnClickListener {

    private final ImageView imageView;
    final AdBannerListener listener;

    AdCloseListener(AdBannerListener myListener, ImageView img) {
        listener = myListener;
        imageView = img;
    }

    @Override
    public void onClick(View arg0) {
        listener.main.adlayout.removeAllViews();
        imageView.setVisibility(View.INVISIBLE);
        listener.main.bann = true;
        // 1000 * 60 * 5 = 300000 ms, which is five minutes, with a one-second tick interval.
        new BannerResetTimer(this, 1000 * 60 * 5, 1000).start();
    }
}
