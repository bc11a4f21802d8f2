/*
 * Binds a list of items to item rows in a RecyclerView and hands each tapped row's item to a
 * listener. The search box swaps in a narrower list through filterList, which redraws every row.
 */
package com.ixvono.omnipos.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvono.omnipos.R;
import com.ixvono.omnipos.data.Item;

import java.util.List;
import java.util.Locale;

/**
 * Shows each item with its name, SKU (or barcode when it has none), price and stock. A tap hands
 * the item to the listener.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {

    /**
     * Kept by reference and replaced whole by filterList; it may be null, which getItemCount shows
     * as zero rows.
     */
    private List<Item> itemList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }

    public ItemsAdapter(List<Item> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    /**
     * Shows only the given items, for the search box.
     */
    public void filterList(List<Item> filtered) {
        this.itemList = filtered;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item item = itemList.get(position);

        holder.tvItemName.setText(item.name);
        // A null or empty SKU falls back to the barcode, so an item whose SKU is "" shows its
        // barcode here.
        holder.tvSku.setText(item.sku != null && !item.sku.isEmpty() ? item.sku : item.barcode);
        // Groups thousands and keeps two decimals in the device locale, so a price of 1234.5 reads
        // "MWK 1,234.50" under an English locale.
        holder.tvPrice.setText(String.format(Locale.getDefault(), "MWK %,.2f", item.price));
        holder.tvQuantity.setText(String.format(Locale.getDefault(), "Stock: %d", item.quantity));

        // The lambda captures the item bound at this position, so a recycled row reports the item
        // it was last bound to; with no listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return itemList != null ? itemList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemName, tvSku, tvPrice, tvQuantity;

        ViewHolder(View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvSku = itemView.findViewById(R.id.tvSku);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
        }
    }
}
