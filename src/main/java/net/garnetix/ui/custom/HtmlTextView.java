/*
 * Shows HTML-formatted text and makes its link spans respond to taps. setHtmlText turns markup
 * into a Spanned. onTouchEvent maps each down or up touch to a character offset and fires the
 * first ClickableSpan found there when the finger is released.
 */
package net.garnetix.ui.custom;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends androidx.appcompat.widget.AppCompatTextView {
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtmlText(String text) {
        if (text != null) {
            // Html.fromHtml returns a Spanned, which is what lets onTouchEvent find ClickableSpans
            // in the text later.
            setText(Html.fromHtml(text));
        } else {
            setText("");
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            CharSequence text = getText();
            if (text instanceof Spanned) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Touch coordinates are relative to the view; removing padding and adding scroll
                // puts them in layout coordinates, e.g. a tap at x=50 with 16px total left padding
                // and no scroll becomes x=34.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

                Spanned buffer = (Spanned) text;
                ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);

                // Down is consumed too, and only up fires the click; every other touch returns
                // false without reaching the TextView default handling.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(this);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
