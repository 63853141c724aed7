/*
 * An EditText that applies the bundled ALGER_0.TTF asset font as soon as any of its three
 * constructors finishes. Views built in code and views inflated from layouts therefore look the
 * same.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextAlgerianFont extends EditText {

    public EditTextAlgerianFont(Context context) {
        super(context);

        applyFont();
    }

    public EditTextAlgerianFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    public EditTextAlgerianFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFont();
    }

    /**
     * Runs after the super constructor, because the view needs its context to reach the assets. A
     * fresh Typeface is loaded from the asset file on each call, and Typeface.NORMAL keeps the
     * style plain.
     */
    private void applyFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "ALGER_0.TTF"), Typeface.NORMAL);
    }
}
