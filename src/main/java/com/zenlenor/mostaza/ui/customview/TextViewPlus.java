/*
 * A text view that can load a custom font from the app's assets and can shrink its text to fit its
 * width. Typefaces are cached in a static map shared by all instances, so each asset path is read
 * once per process. When the autoScale attribute is set, the constructor records the current text
 * size as the upper bound and minTextSize as the lower bound. Later width or text changes then run
 * a binary search between the two to pick the size used.
 */
package com.zenlenor.mostaza.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenlenor.mostaza.R;

import java.util.HashMap;
import java.util.Map;

public class TextViewPlus extends AppCompatTextView {
    private static final String TAG = "TextViewPlus";
    /**
     * Keyed by asset path. A failed load is not stored, so it is retried on the next request.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>(3);

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }

    /**
     * Reached from the two-argument constructor with autoScaleTextViewStyle as the default style.
     * The one-argument constructor skips font and autoscale setup entirely.
     */
    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0);

        // autoscale text size related
        if (a.getBoolean(R.styleable.TextViewPlus_autoScale, false)) {
            // When the attribute is off, the autoscale fields stay at their defaults (false, null
            // and 0), and the adjustText guards rely on that.
            adjustText = a.getBoolean(R.styleable.TextViewPlus_autoScale, false);
            textPaint = new Paint();
            // The fallback of 10 is in pixels, the same unit as getTextSize, so the two bounds
            // compare directly.
            minTextSize = a.getDimension(R.styleable.TextViewPlus_minTextSize, 10);
            preferredTextSize = getTextSize();
        }
        a.recycle();
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        if (typefaces == null) {
            typefaces = new HashMap<String, Typeface>(3);
        }

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String customFont = a.getString(R.styleable.TextViewPlus_customFont);
        setCustomFont(ctx, customFont);
        a.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        // check in map if typeface has already been loaded
        if (typefaces.containsKey(asset)) {
            tf = typefaces.get(asset);
        } else {
            try {
                // Any failure, such as a missing asset, is logged and reported as false, and the
                // current typeface stays in place.
                tf = Typeface.createFromAsset(ctx.getAssets(), asset);
                // store reference to typeface
                typefaces.put(asset, tf);
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: " + e.getMessage());
                return false;
            }
        }
        setTypeface(tf);
        return true;
    }

    // ============================================
    // auto scale text size code
    // ============================================

    // Attributes
    private Paint textPaint;
    private boolean adjustText;

    private float preferredTextSize;
    private float minTextSize;

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    private void refitText(String text, int textWidth) {
        if (!adjustText) {
            return;
        }
        if (textWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        // Padding is subtracted because only the content area can hold text.
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        textPaint.set(this.getPaint());
        // binary search for the largest size that fits the available width, between the bounds
        // kept for the next fit
        float hi = preferredTextSize;
        float lo = minTextSize;
        // Example: bounds of 40 and 10 halve the gap 30 → 15 → 7.5 → 3.75 → 1.875 → 0.94 → 0.47,
        // so six measurements are made. A width equal to the target counts as too big. Text that
        // does not fit even near the minimum ends at the minimum, because lo never moves.
        while ((hi - lo) > 0.5f) {
            float size = (hi + lo) / 2;
            textPaint.setTextSize(size);
            if (textPaint.measureText(text) >= targetWidth) {
                hi = size; // too big
            } else {
                lo = size; // too small
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        try {
            // This also runs while the superclass constructor sets the initial text, before the
            // autoscale fields are read. adjustText is still false at that point, so the method
            // returns early. Exceptions from refitting are caught and dropped here.
            if (!adjustText) {
                return;
            }
            refitText(text.toString(), this.getWidth());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        if (!adjustText) {
            return;
        }
        // Only a width change refits; a height change keeps the current size.
        if (width != oldwidth) {
            refitText(this.getText().toString(), width);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }
}
