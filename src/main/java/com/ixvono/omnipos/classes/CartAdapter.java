/*
 * Shows the cart in a RecyclerView, one row per CartItem with its name, quantity and line total,
 * plus a remove button. The adapter keeps the list it was given and reads it on every bind, so the
 * owner must call the adapter's notify methods after changing that list. Removal is only reported
 * through OnCartChangeListener, with the row's current position; the listener does the actual
 * removing.
 */
package com.ixvono.omnipos.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvono.omnipos.R;

import java.util.List;
import java.util.Locale;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private List<CartItem> cartList;
    private OnCartChangeListener listener;

    /**
     * Implemented by the screen that owns the list, which removes the entry and refreshes the
     * adapter.
     */
    public interface OnCartChangeListener {
        void onRemove(int position);
    }

    public CartAdapter(List<CartItem> cartList, OnCartChangeListener listener) {
        this.cartList = cartList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartItem item = cartList.get(position);

        double unitPrice = item.getPrice();
        int qty = item.getQuantity();

        holder.tvItemName.setText(String.format(Locale.getDefault(), "%s (x%d)",
                item.getName(), qty));

        // The line total is unit price times quantity, e.g. 1500.0 x 3 shows "MWK 4,500.00", with
        // digit grouping from the default locale.
        holder.tvPrice.setText(String.format(Locale.getDefault(), "MWK %,.2f", unitPrice * qty));

        holder.btnRemove.setOnClickListener(v -> {
            // The position is read at click time rather than captured from onBindViewHolder,
            // because rows shift after earlier removals. NO_POSITION means the row is being
            // removed, so the click is ignored.
            int currentPos = holder.getBindingAdapterPosition();
            if (currentPos != RecyclerView.NO_POSITION && listener != null) {
                listener.onRemove(currentPos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty cart instead of throwing.
        return cartList != null ? cartList.size() : 0;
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
