/*
 * Lists store locations in rows from item_local, showing name, address and distance in kilometres
 * with one decimal. A tap opens LocalDetailActivity with the location's name, address, coordinates
 * and opening time as extras. Null fields become an empty string, or 0.0 for coordinates.
 * refreshData and clearData change the constructor's list in place and then notify. The name and
 * arrow are tinted with mainColor on API 21 and above.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.LocalDTO;
import com.zenlenor.mostaza.ui.activity.LocalDetailActivity;
import com.zenlenor.mostaza.util.Constants;

import java.text.DecimalFormat;
import java.util.List;

public class LocalesAdapter extends RecyclerView.Adapter<LocalesAdapter.LocalItemHolder> {

    /**
     * Formats distances with at least one integer digit and exactly one decimal. For example, 2.34
     * becomes "2.3" and 12 becomes "12.0", using the default locale's decimal separator.
     */
    private static final DecimalFormat df = new DecimalFormat("0.0");
    private static final int mainColor = Color.parseColor(Constants.MAIN_COLOR);
    private Context context;
    private List<LocalDTO> localDTOList;


    public LocalesAdapter(Context context,
                          List<LocalDTO> localDTOList) {
        this.context = context;
        this.localDTOList = localDTOList;
    }

    /**
     * The held list is emptied and refilled from localList, then every visible row is rebound.
     */
    public void refreshData(List<LocalDTO> localList) {
        localDTOList.clear();
        localDTOList.addAll(localList);
        notifyDataSetChanged();

    }

    public void clearData() {
        localDTOList.clear();
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public LocalItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new LocalItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_local, parent, false));
    }


    @Override
    public void onBindViewHolder(LocalItemHolder holder, int position) {

        final LocalDTO localDTO = localDTOList.get(position);

        // Empty or null fields clear the text, so recycled rows don't show the previous local's
        // values.
        if (localDTO.getName() != null && !localDTO.getName().equals("")) {
            holder.local_name.setText(localDTO.getName());
        } else {
            holder.local_name.setText("");
        }

        if (localDTO.getAddress() != null && !localDTO.getAddress().equals("")) {
            holder.local_address.setText(localDTO.getAddress());
        } else {
            holder.local_address.setText("");
        }
        if (localDTO.getDistanceInKm() != null) {
            // The formatted number is followed directly by the km string. For example, 2.34 gives
            // "2.3" followed by that string.
            holder.local_distance.setText(df.format(localDTO.getDistanceInKm()) + context.getString(R.string.km));
        } else {
            holder.local_distance.setText("");
        }

        // The listener is replaced on every bind and captures this row's localDTO, so a recycled
        // row opens the location it currently shows.
        holder.elementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, LocalDetailActivity.class);
                intent.putExtra("LOCAL_NAME", localDTO.getName() != null ? localDTO.getName() : "");
                intent.putExtra("LOCAL_ADDRESS", localDTO.getAddress() != null ? localDTO.getAddress() : "");
                // Missing coordinates are sent as 0.0 so the extra always holds a double.
                intent.putExtra("LOCAL_LAT", localDTO.getLat() != null ? localDTO.getLat().doubleValue() : 0.0);
                intent.putExtra("LOCAL_LNG", localDTO.getLng() != null ? localDTO.getLng().doubleValue() : 0.0);
                intent.putExtra("LOCAL_OPEN", localDTO.getTime() != null ? localDTO.getTime() : "");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return localDTOList.size();
    }

    /**
     * Caches view lookups for a row. The tint applied here lasts as long as the holder is reused.
     */
    class LocalItemHolder extends RecyclerView.ViewHolder {
        View view;
        RelativeLayout elementItem;
        TextView local_name, local_address, local_distance;
        ImageView btn_arrow_right;

        LocalItemHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            elementItem = itemView.findViewById(R.id.elementItem);
            local_name = view.findViewById(R.id.local_name);
            local_address = view.findViewById(R.id.local_address);
            local_distance = view.findViewById(R.id.local_distance);
            btn_arrow_right = view.findViewById(R.id.btn_arrow_right);

            // Below Lollipop, the name and arrow keep the layout's colors.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                local_name.setTextColor(mainColor);
                btn_arrow_right.setColorFilter(mainColor);
            }
        }
    }
}
