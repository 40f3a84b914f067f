package com.zenlenor.mostaza.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text with a font from the app's assets, such as the toolbar titles.
 */
public class TypefaceSpanCustom extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpanCustom(Context context, String fontAsset) {
        // The font file is read once per span, and a missing asset fails here, at construction.
        typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
    }

    /**
     * The typeface is set for measuring as well as drawing, so text is laid out in the same font
     * it is drawn with.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
