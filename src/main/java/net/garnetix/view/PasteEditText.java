/*
 * package net.garnetix.view; Intercepts the paste and paste-as-plain-text menu actions. When a
 * listener is set and the clipboard holds an item, the text of the first item goes to the listener
 * and the field is left untouched; otherwise the normal EditText handling runs.
 */
package net.garnetix.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import net.garnetix.listener.PasteListener;

/**
 * Hands pasted text to its PasteListener, which decides what goes into the field (PhoneField splits
 * a pasted number into country and local part).
 */
public class PasteEditText extends AppCompatEditText {

    private PasteListener pasteListener;

    public PasteEditText(Context context) {
        super(context);
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (pasteListener != null && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard service can be null, and so can the clip when the clipboard is empty.
            ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
            if (clip != null && clip.getItemCount() > 0) {
                // coerceToText turns an item that holds a URI or an intent into text. Returning
                // true marks the action as handled, so the default paste does not also insert the
                // text.
                pasteListener.onPaste(clip.getItemAt(0).coerceToText(getContext()).toString());
                return true;
            }
        }
        // With no listener, another menu action or an empty clip, the default behaviour runs.
        return super.onTextContextMenuItem(id);
    }
}
