package net.garnetix.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Random;

public class ColorUtils {

    private static final int[] BACKGROUND_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB,
            0xFF4FC3F7, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D
    };

    private static final Random RANDOM = new Random();

    /**
     * A circle behind initials. Its colour depends on the id only, so a user or dialog keeps the
     * same colour on every screen.
     */
    public static Drawable createFixedBackground(int id) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(BACKGROUND_COLORS[Math.abs(id % BACKGROUND_COLORS.length)]);
        return drawable;
    }

    /**
     * A positive id for things made on the device, such as a message not yet sent.
     */
    public static int createRandomID() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
