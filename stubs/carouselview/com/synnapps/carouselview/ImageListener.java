/*
 * Stand-in for the carouselview library (not served by any registry): a small working replacement
 * with only the members the app calls, written from those calls.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

/**
 * Fills the image of each carousel page.
 */
public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
