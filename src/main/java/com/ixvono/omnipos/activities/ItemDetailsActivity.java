/*
 * Shows the read-only details of one stored item, chosen by the integer passed in the intent extra
 * itemId. onCreate reads that id before calling loadItemDetails, which scans the full item list
 * from SQLiteHelper and copies the matching item's fields into the text views. Back closes the
 * screen, and Home returns to the dashboard.
 */
package com.ixvono.omnipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ixvono.omnipos.R;
import com.ixvono.omnipos.data.Item;
import com.ixvono.omnipos.data.SQLiteHelper;

public class ItemDetailsActivity extends BaseActivity {

    private SQLiteHelper dbHelper;

    private TextView tvItemName, tvSku, tvBarcode, tvCategory,
            tvQuantity, tvPrice,
            tvOrderPrice, tvTaxable, tvSupplierHasVat,
            tvExpiry, tvStatus, tvCreatedAt;

    /**
     * Defaults to 0 when the extra is missing; if no item has that id, the views keep their layout
     * text.
     */
    private int itemId;
    private ExtendedFloatingActionButton btnHome;
    private ImageButton btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);

        tvItemName = findViewById(R.id.tvItemName);
        tvSku = findViewById(R.id.tvSku);
        tvBarcode = findViewById(R.id.tvBarcode);
        tvCategory = findViewById(R.id.tvCategory);
        tvQuantity = findViewById(R.id.tvQuantity);
        tvPrice = findViewById(R.id.tvPrice);
        tvOrderPrice = findViewById(R.id.tvOrderPrice);
        tvTaxable = findViewById(R.id.tvTaxable);
        tvSupplierHasVat = findViewById(R.id.tvSupplierHasVat);
        tvExpiry = findViewById(R.id.tvExpiry);
        tvStatus = findViewById(R.id.tvStatus);
        tvCreatedAt = findViewById(R.id.tvCreatedAt);
        btnBack = findViewById(R.id.btnBack);
        btnHome = findViewById(R.id.btnHome);

        dbHelper = new SQLiteHelper(this);

        itemId = getIntent().getIntExtra("itemId", 0);


        btnBack.setOnClickListener(v-> finish());

        loadItemDetails();

        // CLEAR_TOP brings an existing dashboard to the front and closes the screens above it in
        // the task; this screen is also finished explicitly.
        btnHome.setOnClickListener(v ->{
            Intent dashboardIntent = new Intent(this, DashboardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashboardIntent);
            finish();
        });
    }

    /**
     * Loads every item and stops at the first one whose id matches, so the cost grows with the
     * size of the item table. Nullable text fields fall back to N/A, the name is shown as stored,
     * and both prices get the same currency prefix the dashboard uses.
     */
    private void loadItemDetails() {
        for (Item item : dbHelper.getAllItems()) {
            if (item.id == itemId) {
                tvItemName.setText(item.name);
                tvSku.setText(item.sku != null ? item.sku : "N/A");
                tvBarcode.setText(item.barcode != null ? item.barcode : "N/A");
                tvCategory.setText(item.categoryName != null ? item.categoryName : "N/A");
                tvQuantity.setText(String.valueOf(item.quantity));
                tvPrice.setText("MWK " + item.price);
                tvOrderPrice.setText("MWK " + item.orderPrice);
                tvTaxable.setText(item.taxable ? "Yes" : "No");
                tvSupplierHasVat.setText(item.supplierHasVat ? "Yes" : "No");
                tvExpiry.setText(item.expiryDate != null ? item.expiryDate : "N/A");
                tvStatus.setText(item.status != null ? item.status : "N/A");
                tvCreatedAt.setText(item.createdAt != null ? item.createdAt : "N/A");
                break;
            }
        }
    }
}
