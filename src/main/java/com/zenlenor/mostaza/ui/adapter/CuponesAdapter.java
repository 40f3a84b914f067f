/*
 * Binds coupon records to rows inflated from item_cupon. Each row shows the promo image loaded
 * with Glide, the coupon code and an expiry line, and a tap opens CuponDetailActivity with the
 * coupon's fields as extras. The adapter keeps the list given to its constructor, and refreshData
 * and clearData change that same list in place before notifying, so the caller sees the same
 * contents. Colors parsed from Constants are applied once per holder to the containers and the
 * logo tint, and again on each bind to the image background and text. Below Lollipop, colorPrimary
 * is used instead.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.ui.activity.CuponDetailActivity;
import com.zenlenor.mostaza.util.Constants;
import com.zenlenor.mostaza.util.NetworkUtils;

import java.util.List;

public class CuponesAdapter extends RecyclerView.Adapter<CuponesAdapter.CuponItemHolder> {

    /**
     * Both colors are parsed once, when the class loads. Color.parseColor throws
     * IllegalArgumentException for an unparseable string, so a bad constant fails here rather than
     * at bind time.
     */
    private static int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private static int fontColor = Color.parseColor(Constants.FONT_COLOR);
    private final Resources resources;
    private Context context;
    private List<CuponDTO> cuponDTOList;


    public CuponesAdapter(Context context,
                          List<CuponDTO> cuponDTOList) {
        this.resources = context.getResources();
        this.context = context;
        this.cuponDTOList = cuponDTOList;
    }

    /**
     * The held list is emptied and then refilled with cuponList's entries. A full
     * notifyDataSetChanged makes RecyclerView rebind every visible row.
     */
    public void refreshData(List<CuponDTO> cuponList) {
        cuponDTOList.clear();
        cuponDTOList.addAll(cuponList);
        notifyDataSetChanged();

    }

    public void clearData() {
        cuponDTOList.clear();
        notifyDataSetChanged();
    }




    @NonNull
    @Override
    public CuponItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new CuponItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cupon, parent, false));
    }



    @Override
    public void onBindViewHolder(final CuponItemHolder holder, int position) {


        // On API 21 and above the image and both texts take mainColor. Below that, only the image
        // background is set, to colorPrimary, and the text colors stay as the layout defines them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.ivCupon.setBackgroundColor(mainColor);
            holder.tvCode.setTextColor(mainColor);
            holder.tvDate.setTextColor(mainColor);
        } else {
            holder.ivCupon.setBackgroundColor(resources.getColor(R.color.colorPrimary));
        }

        if(holder.ivCupon == null){
            return;
        }
        final CuponDTO cuponDTO = cuponDTOList.get(position);
        // With no promo or no promo code, no image is requested at all and the row shows the
        // placeholder.
        if (cuponDTO.getPromoDTO() != null && cuponDTO.getPromoDTO().getCode() != null) {
            // The placeholder shows while either request below is loading.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.beneficios_vacio);
            String urlImage = cuponDTO.getPromoDTO().getImageUrl();
            if (urlImage != null && !urlImage.isEmpty()) {
                // A load from an explicit URL keeps both the source and the transformed image in
                // Glide's disk cache, so later binds of the same URL can skip the network.
                Glide.with(context)
                        .load(urlImage)
                        .apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(holder.ivCupon);

            } else {
                // No image URL: load the promo image by its code, bypassing caches
                Glide.with(context)
                        .load(NetworkUtils.backend("http://admin.app.example/api/promos/image/") + cuponDTO.getPromoDTO().getCode())
                        .apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(holder.ivCupon);
            }
        } else {
            // Clearing cancels any request still pending on this recycled ImageView. Without it,
            // an image requested for an earlier coupon could arrive after the placeholder is set.
            Glide.with(context).clear(holder.ivCupon);
            holder.ivCupon.setImageResource(R.drawable.beneficios_vacio);
        }

        // A recycled row is cleared when this coupon lacks the code or the date.
        if(cuponDTO.getCode() != null){
            holder.tvCode.setText(cuponDTO.getCode());
        } else {
            holder.tvCode.setText("");
        }

        // The expiry line needs the trade date, the promo and its validity days all present. Its
        // text is the valido_hasta string, a space, then getExpirationDate().
        if (cuponDTO.getTrade_date() != null && cuponDTO.getPromoDTO() != null && cuponDTO.getPromoDTO().getValidity_days() != null) {
            holder.tvDate.setText(context.getString(R.string.valido_hasta) + " "+cuponDTO.getExpirationDate());
        } else {
            holder.tvDate.setText("");
        }

        // Click over item
        if(cuponDTO.getCode() != null && cuponDTO.getPromoDTO() != null){
            // Rows with a null code or no promo open nothing.
            holder.cuponItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent intent = new Intent(context, CuponDetailActivity.class);
                    intent.putExtra("PROMO_CODE", String.valueOf(cuponDTO.getPromoDTO().getCode()));
                    intent.putExtra("COUPON_CODE", cuponDTO.getCode());
                    intent.putExtra("COUPON_URL", cuponDTO.getPromoDTO().getImageUrl());
                    intent.putExtra("COUPON_VENC", cuponDTO.getExpirationDate());
                    intent.putExtra("PROMO_TEXT", cuponDTO.getPromoDTO().getDescription());
                    context.startActivity(intent);

                }
            });
        } else {
            // Removing the listener stops a recycled row from still opening the coupon it showed
            // before.
            holder.cuponItem.setOnClickListener(null);
        }


    }

    @Override
    public int getItemCount() {
        return cuponDTOList.size();
    }



    /**
     * Inner rather than static, so the constructor can read the adapter's resources. The colors it
     * sets stay for as long as the holder is reused.
     */
    class CuponItemHolder extends RecyclerView.ViewHolder {

        TextView tvCode, tvDate;
        View view;
        ImageView ivCupon, ivLogo;
        LinearLayout cuponItem;

        CuponItemHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            cuponItem = itemView.findViewById(R.id.cuponItem);
            tvCode = view.findViewById(R.id.tvCode);
            tvDate = view.findViewById(R.id.tvDate);
            ivCupon = view.findViewById(R.id.ivCupon);
            ivLogo = view.findViewById(R.id.iv_logo);

            // Container backgrounds and the logo tint are set only here, once per holder, and
            // never again in onBindViewHolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cuponItem.setBackgroundColor(mainColor);
                cuponItem.findViewById(R.id.viewItemCupon).setBackgroundColor(mainColor);
                cuponItem.findViewById(R.id.contCuponInfo).setBackgroundColor(fontColor);
                ivLogo.setColorFilter(mainColor);
            } else {
                cuponItem.setBackgroundColor(resources.getColor(R.color.colorPrimary));
            }
        }
    }
}
