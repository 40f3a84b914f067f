package com.zenlenor.mostaza.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import com.zenlenor.mostaza.R;

public class ColorUtils {

    /**
     * Fills a shape background and draws its 1dp border in the given colours. The context may be
     * null: the border width comes from the system's display metrics.
     */
    public static void changeSolidAndStrokeColorDrawable(GradientDrawable drawable, int solidColor, int strokeColor, Context context) {
        // The context argument is never read, so a null context is accepted.
        drawable.setColor(solidColor);
        // One dp rounded to whole pixels: a density of 2.75 gives a 3px border, and 0.75 gives
        // 1px.
        drawable.setStroke(Math.round(Resources.getSystem().getDisplayMetrics().density), strokeColor);
    }

    /**
     * Tints the text cursor and the selection handle, which can be set on their own from API 29.
     */
    public static void setCursorBubbleColor(EditText editText, int color) {
        // Below API 29 the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate() keeps the tint on this field's drawable instead of on other views
                // sharing the same resource state.
                cursor.mutate().setTint(color);
            }
            editText.getTextSelectHandle().mutate().setTint(color);
        }
    }

    /**
     * Shows the app in the recent-apps list with its name on the main colour.
     */
    public static void setTaskDescriptionVisuality(Activity activity) {
        // The colour is parsed at call time, so it follows whatever MAIN_COLOR holds by then; a
        // text that is not a colour throws here.
        activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getString(R.string.app_name), null,
                Color.parseColor(Constants.MAIN_COLOR)));
    }
}
