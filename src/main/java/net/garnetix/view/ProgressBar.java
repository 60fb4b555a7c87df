/*
 * package net.garnetix.view; Draws a single stroked arc whose sweep is set by setProgress, which
 * stores it and asks for a redraw.
 */
package net.garnetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * Circular download progress: an arc from the top, clockwise, of 0 to 360 degrees.
 */
public class ProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke of 4 dp in pixels.
        paint.setStrokeWidth(4 * Garnetix.getDensity());
        paint.setColor(Garnetix.getClr(R.color.white));
    }

    /**
     * Called from the download thread, so the view is redrawn through postInvalidate.
     */
    public void setProgress(int degrees) {
        progress = degrees;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        // Insetting by half the stroke keeps the line inside the view: an 8 px stroke in a 100 px
        // view gives bounds from 4 to 96.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is twelve o'clock, and progress is the sweep, so 180 draws the right half.
        canvas.drawArc(bounds, -90, progress, false, paint);
    }
}
