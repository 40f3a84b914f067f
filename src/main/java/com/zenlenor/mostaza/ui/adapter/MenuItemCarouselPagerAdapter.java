/*
 * Supplies the pages of a ViewPager carousel, one per menu item in the list given to the
 * constructor. instantiateItem inflates a page, sets the name and description in the font colour,
 * starts an asynchronous Glide image load and tints the bottom panel, then adds the page to the
 * pager. destroyItem removes the page again. The page view itself is the key object for each
 * position, which is why isViewFromObject compares by identity.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuItemDTO;
import com.zenlenor.mostaza.ui.customview.TextViewPlus;
import com.zenlenor.mostaza.util.Constants;

import java.util.HashMap;
import java.util.List;

public class MenuItemCarouselPagerAdapter extends PagerAdapter {

    /**
     * Both colours are parsed once, when the class is loaded, and shared by all instances.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);

    private Context context;
    private List<MenuItemDTO> menuItemList;
    /**
     * Keyed by page position; a layout found here is added back to the pager instead of inflating
     * a new one.
     */
    private HashMap<Integer, ViewGroup> viewsListCache;

    public MenuItemCarouselPagerAdapter(Context context, List<MenuItemDTO> menuItemList) {
        this.context = context;
        this.menuItemList = menuItemList;

        viewsListCache = new HashMap<>();
    }

    @Override
    public int getCount() {
        return menuItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page layout itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        ViewGroup layout;

        if (!viewsListCache.containsKey(position)) {
            MenuItemDTO menuItemDTO = menuItemList.get(position);
            // attachToRoot is false, so the parent only supplies layout params; the page is
            // attached by the explicit addView further down.
            layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_menuitem, collection, false);

            TextViewPlus textViewName = layout.findViewById(R.id.menuitem_name);
            textViewName.setTextColor(fontColor);
            textViewName.setText(menuItemDTO.getName());

            TextView textViewDescription = layout.findViewById(R.id.menuitem_description);
            textViewDescription.setTextColor(fontColor);
            textViewDescription.setText(menuItemDTO.getDescription());

            // With no URL, no load is started and the image view keeps what the layout gives it.
            // skipMemoryCache makes each load come from Glide's disk cache or the network rather
            // than memory.
            if (menuItemDTO.getImage1Url() != null) {
                RequestOptions requestOptions = new RequestOptions();
                ImageView imageView = layout.findViewById(R.id.menuitem_imageurl);
                requestOptions.placeholder(R.drawable.beneficios_vacio);

                Glide.with(context)
                        .load(menuItemDTO.getImage1Url())
                        .apply(requestOptions
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(true)
                        ).into(imageView);
            }

            View container = layout.findViewById(R.id.bottomPanel);
            container.setBackgroundColor(mainColor);
        } else {
            layout = viewsListCache.get(position);
        }

        // PagerAdapter expects instantiateItem to add the view to the container itself;
        // destroyItem undoes this.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }
}
