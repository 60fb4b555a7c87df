package net.garnetix.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AnimatorUtil {

    /**
     * Fades the view from one alpha to another and keeps the end alpha. The animation is started
     * here and returned so the caller can listen to it.
     */
    public static AlphaAnimation show(View view, float fromAlpha, float toAlpha, int duration) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
        return animation;
    }
}
