/*
 * Stand-in for the carouselview library (not served by any registry): a small working replacement
 * with only the members the app calls, written from those calls.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * An image carousel: a ViewPager whose pages the ImageListener fills, an "n / count" page
 * indicator, and a slide to the next page (wrapping round) every slide interval. A new page count
 * puts it back on its first page.
 */
public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private final TextView indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pageCount;
    private ImageListener imageListener;
    private long slideInterval = 3500;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (pageCount > 0) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pageCount);
            }
            handler.postDelayed(this, slideInterval);
        }
    };

    /**
     * The XML attributes reach only the FrameLayout here, so custom carousel attributes such as
     * pageCount or slideInterval have no effect in this stub, unlike the library, which reads them
     * from the layout.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (imageListener != null) {
                    imageListener.setImageForPosition(position, image);
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        showIndicator();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        pager.getAdapter().notifyDataSetChanged();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
    }

    public void setSlideInterval(long slideInterval) {
        this.slideInterval = slideInterval;
        handler.removeCallbacks(slide);
        if (isAttachedToWindow()) {
            handler.postDelayed(slide, slideInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.postDelayed(slide, slideInterval);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(slide);
        super.onDetachedFromWindow();
    }

    private void showIndicator() {
        // The indicator is plain "n / count" text in this stub, unlike the library, which draws a
        // row of circles.
        indicator.setText(pageCount == 0 ? "" : (pager.getCurrentItem() + 1) + " / " + pageCount);
    }
}
