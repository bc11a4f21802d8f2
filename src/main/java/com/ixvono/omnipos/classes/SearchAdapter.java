/*
 * Shows item matches in a RecyclerView using the cart's row layout and hands each tapped row's
 * item to a listener. update swaps in a new result list and redraws every row.
 */
package com.ixvono.omnipos.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvono.omnipos.R;
import com.ixvono.omnipos.data.Item;

import java.util.List;
import java.util.Locale;

/**
 * Lists the point-of-sale search matches in the cart's row layout, without its remove button. A
 * tap hands the item to the listener.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Replaced whole by update; it may be null, which getItemCount treats as zero rows.
     */
    private List<Item> results;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(Item item);
    }

    public SearchAdapter(List<Item> results, OnItemSelectedListener listener) {
        this.results = results;
        this.listener = listener;
    }

    public void update(List<Item> newResults) {
        this.results = newResults;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cart row layout is reused here, so its remove button exists in every row and must be
        // hidden when the row is bound.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item item = results.get(position);

        holder.tvItemName.setText(item.name);
        holder.tvBarcode.setText(item.barcode);
        holder.tvPrice.setText(String.format(Locale.getDefault(), "MWK %,.2f", item.price));
        // Set on every bind, so a recycled holder never shows the button.
        holder.btnRemove.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(v -> {
            // With no listener a tap is ignored.
            if (listener != null) listener.onItemSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return results != null ? results.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemName, tvPrice, tvBarcode;
        ImageButton btnRemove;

        ViewHolder(View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvBarcode = itemView.findViewById(R.id.tvBarcode);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            btnRemove = itemView.findViewById(R.id.btnRemove);
        }
    }
}
