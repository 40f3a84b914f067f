/*
 * Binds promotion images into a RecyclerView, one item per PromoDTO in the list passed in. Each
 * bind loads the promo's own image URL through Glide when one is set; otherwise it requests an
 * image from the backend by promo code. Taps are forwarded through an optional OnItemClickListener
 * that callers register with setOnclickItemListener.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.PromoDTO;
import com.zenlenor.mostaza.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PromosAdapter extends RecyclerView.Adapter<PromosAdapter.ViewHolder>  {

    List<PromoDTO> groupPromos;
    Context context;
    /**
     * May stay null, in which case taps are ignored.
     */
    OnItemClickListener mOnItemClickListener;

    public PromosAdapter(Context context, ArrayList<PromoDTO> groupPromos) {
        this.groupPromos = groupPromos;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        PromoDTO promo = groupPromos.get(position);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.beneficios_vacio);

        String urlImage = promo.getImageUrl();

        // A non-empty URL is loaded with full disk caching, so repeated binds can reuse it.
        // Otherwise the address comes from NetworkUtils.backend plus the promo code, with disk and
        // memory caching both off, so every bind requests the image again.
        if(urlImage != null && !urlImage.isEmpty()){
            Glide.with(context)
                    .load(urlImage)
                    .apply(requestOptions
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.promoImageView);
        }else{
            //get image by promo code
            Glide.with(context)
                    .load(NetworkUtils.backend("http://admin.burger-portal.example/api/promos/image/") + promo.getCode())
                    .apply(requestOptions
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                    ).into(holder.promoImageView);
        }
    }

    @Override
    public int getItemCount() {
        return groupPromos.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * An inner rather than static class, so the click handler can read the adapter's current
     * listener field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView promoImageView;
        public ViewHolder(View itemView) {
            super(itemView);
            promoImageView = itemView.findViewById(R.id.group_promo_image);

            // Set once per holder. The listener is looked up at click time, so a listener
            // registered after holders exist still receives clicks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // getAdapterPosition gives the holder's position at the moment of the
                        // click, which can differ from the position it was bound at if items have
                        // moved.
                        mOnItemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null stops click delivery.
     */
    public void setOnclickItemListener(OnItemClickListener onclickItemListener){
        this.mOnItemClickListener = onclickItemListener;
    }
}
