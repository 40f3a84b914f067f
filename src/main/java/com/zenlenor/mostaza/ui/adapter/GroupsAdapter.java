/*
 * Shows one row per group: the group name as a title and a horizontal nested RecyclerView backed
 * by a PromosAdapter over that group's promos. Taps in the nested list are mapped back to the
 * promo at that index and forwarded through OnPromoClickListener.passPromo as code, description,
 * image URL and name. The title color comes from the fontColor passed to the constructor and is
 * set once per holder.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.GroupDTO;
import com.zenlenor.mostaza.dto.PromoDTO;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

    private static final String TAG = GroupsAdapter.class.getName();

    List<GroupDTO> groups;
    Context context;
    OnPromoClickListener onPromoClickListener;
    int fontColor;



    /**
     * Receives the tapped promo's fields as plain values. The code arrives as text via
     * String.valueOf.
     */
    public interface OnPromoClickListener {
        public void passPromo(String code, String Description, String image, String name);
    }

    public GroupsAdapter(Context context, List<GroupDTO> groups,int fontColor,
                         OnPromoClickListener onPromoClickListener) {
        this.onPromoClickListener = onPromoClickListener;
        this.context = context;
        this.groups = groups;
        this.fontColor = fontColor;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GroupDTO group = groups.get(position);

        holder.groupTitle.setText(group.getName());
        final ArrayList<PromoDTO> groupPromos = group.getPromos();

        // A new layout manager and a new PromosAdapter are built on every bind. A recycled row's
        // nested list is therefore fully replaced, and its scroll position is not kept between
        // groups.
        LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Declares that the nested list's own size does not depend on its adapter's contents,
        // which lets RecyclerView skip relayout of the row when that content changes.
        holder.groupPromosRecyclerview.setHasFixedSize(true);
        holder.groupPromosRecyclerview.setLayoutManager(lm);

        final PromosAdapter groupPromosAdapter = new PromosAdapter(context, groupPromos);
        holder.groupPromosRecyclerview.setAdapter(groupPromosAdapter);

        // The position here is an index into this group's groupPromos, not the outer group
        // position it shadows.
        groupPromosAdapter.setOnclickItemListener(new PromosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onPromoClickListener.passPromo(String.valueOf(groupPromos.get(position).getCode()),
                        groupPromos.get(position).getDescription(), groupPromos.get(position).getImageUrl(), groupPromos.get(position).getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView groupTitle;
        RecyclerView groupPromosRecyclerview;


        public ViewHolder(View itemView) {
            super(itemView);
            groupTitle = itemView.findViewById(R.id.group_title);
            groupPromosRecyclerview = itemView.findViewById(R.id.group_promos_recyclerview);

            groupTitle.setTextColor(fontColor);
        }
    }
}
