/*
 * Reacts to the result of a banner ad request. On success it lays a 60×60 close button over the
 * bottom-right corner of the activity that Main holds, and hands the button to an AdCloseListener.
 * A failed request does nothing.
 */
package net.pelratra.android.fight_ja;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;

class AdBannerListener implements com.pujia.api.listener.PujiaABListener {
    final Main main;
    AdBannerListener(Main m){
        main = m;
    }

    @Override
    public void onSuccess() {
        ImageView close = new ImageView(main.me);
        close.setClickable(true);
        InputStream in = getClass().getResourceAsStream("/assets/adclose_btn.png");
        // The stream is closed right after this line, so the drawable must be built from it first.
        Drawable drawable = new BitmapDrawable(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        close.setBackgroundDrawable(drawable);
        // Size and margins are raw pixel values and are not scaled for screen density.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(60, 60);
        layoutParams.bottomMargin = 40;
        layoutParams.rightMargin = 40;
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        main.me.addContentView(close, layoutParams);
        // The listener gets this object so it can reach main, and gets the view so it can hide it
        // after a tap.
        close.setOnClickListener(new AdCloseListener(this, close));
        
    }

    @Override
    public void onFailure() {
        
    }

}
