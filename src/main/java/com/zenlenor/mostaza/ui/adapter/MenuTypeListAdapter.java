/*
 * Feeds a list view of menu categories: each row shows the category name in the main colour and an
 * image, and tapping it opens MenuItemActivity for that category. getView builds a row the first
 * time a position is requested and stores it in a per-position map. Later requests for that
 * position return the stored row, and convertView is not used. The row image comes from a bundled
 * drawable when one matches the category id, otherwise from the category's remote URL via Glide.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.MenuTypeDTO;
import com.zenlenor.mostaza.ui.activity.MenuItemActivity;
import com.zenlenor.mostaza.util.Constants;

import java.util.HashMap;
import java.util.List;

public class MenuTypeListAdapter extends BaseAdapter {

    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);

    private Context context;
    private List<MenuTypeDTO> menuTypeList;
    /**
     * Holds one row per position for the adapter's lifetime. A stored row keeps the data bound
     * when it was built, even if the list entry at that position changes later.
     */
    private HashMap<Integer, ViewGroup> viewsListCache;

    public MenuTypeListAdapter(Context context, List<MenuTypeDTO> menuTypeList) {
        this.context = context;
        this.menuTypeList = menuTypeList;
        this.viewsListCache = new HashMap<>();
    }

    @Override
    public int getCount() {
        return menuTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the category's own id, so ids follow the data rather than the position.
        return menuTypeList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup collection) {
        View menuTypeView;

        if (!viewsListCache.containsKey(position)) {

            final MenuTypeDTO menuTypeDTO = menuTypeList.get(position);
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_menu, collection, false);

            TextView textView = layout.findViewById(R.id.menutype_name);
            textView.setTextColor(Color.parseColor(Constants.MAIN_COLOR));
            textView.setText(menuTypeDTO.getName());

            ImageView imageView = layout.findViewById(R.id.menutype_imageurl);
            // Looks up a drawable named "m" plus the id; for example, id 12 gives "m12".
            // getIdentifier returns 0 when no such resource exists in the app package.
            int res = context.getResources().getIdentifier("m" + menuTypeDTO.getId(), "drawable", context.getPackageName());
            if (res != 0) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, res));
            } else {
                // Reached only when there is no bundled drawable. If the URL is also null, the
                // image view keeps the layout's default.
                if (menuTypeDTO.getImage1Url() != null) {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.beneficios_vacio);

                    Glide.with(context)
                            .load(menuTypeDTO.getImage1Url())
                            .apply(requestOptions
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .skipMemoryCache(true)
                            ).into(imageView);
                }
            }

            // The listener captures the DTO for this position, so each cached row keeps opening
            // its own category.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MenuItemActivity.class);
                    // Both extras are sent as strings. The id is converted, and String.valueOf
                    // turns a null name into "null".
                    intent.putExtra("MENU_TYPE", String.valueOf(menuTypeDTO.getId()));
                    intent.putExtra("MENU_TYPE_NAME", String.valueOf(menuTypeDTO.getName()));
                    context.startActivity(intent);
                }
            });

            menuTypeView = layout;
            viewsListCache.put(position, layout);
        } else {
            menuTypeView = viewsListCache.get(position);
        }

        return menuTypeView;
    }
}
