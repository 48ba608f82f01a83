/*
 * A countdown that does nothing on each tick. When the given delay ends, it calls showBanner on
 * the Main it reaches through the close listener and then the banner listener.
 */
package net.pelratra.android.fight_ja;

import android.os.CountDownTimer;

class BannerResetTimer extends CountDownTimer {

    private final AdCloseListener closeListener;

    BannerResetTimer(AdCloseListener listener, long millisInFuture, long countDownInterval){
        super(millisInFuture, countDownInterval);
        this.closeListener = listener;
    }

    @Override
    public void onTick(long arg0) {

    }

    @Override
    public void onFinish() {
        closeListener.listener.main.showBanner();
    }

}
