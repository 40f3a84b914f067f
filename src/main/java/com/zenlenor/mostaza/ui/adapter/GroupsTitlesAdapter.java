/*
 * Renders group titles as uppercase text chips built in code with no layout file: fixed padding, a
 * background drawable and the constructor's font color. A tap reports the adapter position to the
 * listener installed with setOnclickItemListener, if one is set. On bind, every item except the
 * last gets a right margin so the chips are spaced.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenor.mostaza.R;

import java.util.List;

public class GroupsTitlesAdapter extends RecyclerView.Adapter<GroupsTitlesAdapter.ViewHolder> {

    List<String> groupsTitlesList;
    Context context;

    OnItemClickListener mOnItemClickListener;
    int fontColor;


    public GroupsTitlesAdapter(Context context, List<String> groupsTitlesList, int fontColor) {

        this.groupsTitlesList = groupsTitlesList;
        this.fontColor = fontColor;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view is built in code, so no layout params come from XML. onBindViewHolder sets them
        // on every bind.
        TextView view = new TextView(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        // toUpperCase() without an argument uses the device's default locale.
        holder.textView.setText(groupsTitlesList.get(position).toUpperCase());


        // Only non-last items get the 10px right margin.
        if (position != getItemCount() - 1) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 10, 0);
            holder.textView.setLayoutParams(params);
        } else {
            // The last item gets new params with no margin. This is needed because a recycled view
            // may still carry the 10px margin from an earlier position.
            holder.textView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }

    }

    @Override
    public int getItemCount() {
        return groupsTitlesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(final View itemView) {
            super(itemView);

            textView = (TextView) itemView;


            textView.setTextColor(fontColor);
            textView.setBackgroundResource(R.drawable.bg_beneficios_groups_titles);
            // Padding and margins are in raw pixels, not dp, so their visible size varies with
            // screen density.
            textView.setPadding(50, 20, 50, 20);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional and may be installed after holders exist, so it is
                    // read at tap time. getAdapterPosition can return NO_POSITION (-1) for an item
                    // removed before layout.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

        }
    }

    public void setOnclickItemListener(OnItemClickListener onclickItemListener) {

        mOnItemClickListener = onclickItemListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
