/*
 * Shows the business's items in a searchable list, refreshing a local SQLite copy from the server
 * before showing it. A refresh runs as a chain: syncCategoriesAndItems replaces the categories
 * table on a background thread, then hands off to syncItemsOnly, which replaces the items table
 * and then calls loadLocalItems. A network error or parse exception at either stage jumps straight
 * to loadLocalItems, so the list falls back to what is already stored. loadLocalItems reads items
 * off the UI thread, rebuilds the adapter and reapplies the search text through filterItems;
 * allItems and adapter are the state these two share.
 */
package com.ixvono.omnipos.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ixvono.omnipos.R;
import com.ixvono.omnipos.classes.ItemsAdapter;
import com.ixvono.omnipos.data.Item;
import com.ixvono.omnipos.data.SQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsActivity extends BaseActivity {

    private RecyclerView recycler;
    private EditText etSearch;
    private ImageButton btnBack;

    private SwipeRefreshLayout swipeRefresh;
    private ExtendedFloatingActionButton btnHome;

    private SQLiteHelper dbHelper;
    private RequestQueue queue;

    /**
     * Read from preferences in onCreate and appended to both request paths; it is 0 when nothing
     * was stored under "businessId".
     */
    private int businessId;

    /**
     * Full, unfiltered list that filterItems searches; each loadLocalItems replaces it from a
     * background thread rather than editing it.
     */
    private List<Item> allItems = new ArrayList<>();
    private ItemsAdapter adapter;

    /**
     * Used only to supply a created_at value for items whose JSON lacks one.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private String apiBase = "https://vendor.example/api/app/omnipos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        dbHelper = new SQLiteHelper(this);
        queue = Volley.newRequestQueue(this);

        SharedPreferences prefs =
                getSharedPreferences("omnipos", MODE_PRIVATE);

        businessId = prefs.getInt("businessId", 0);

        recycler = findViewById(R.id.recyclerCustomers);
        etSearch = findViewById(R.id.etSearch);
        btnBack = findViewById(R.id.btnBack);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnHome = findViewById(R.id.btnHome);

        recycler.setLayoutManager(new LinearLayoutManager(this));

        btnBack.setOnClickListener(v -> finish());

        swipeRefresh.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_blue_dark
        );

        // A pull-down runs the whole chain (categories, then items, then local reload), not just a
        // local reload.
        swipeRefresh.setOnRefreshListener(this::syncCategoriesAndItems);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke, not when editing ends.
                filterItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // onResume runs right after onCreate and calls loadLocalItems, so stored items appear
        // while this sync is still in flight, and the list reloads again when the sync finishes.
        syncCategoriesAndItems();

        btnHome.setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP returns to an existing dashboard in the task and drops the activities
            // above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        });

        //shrink and expand on scroll
                recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        btnHome = findViewById(R.id.btnHome);
                        // The 10-pixel threshold ignores small movements: dy of 4 leaves the
                        // button as it is, dy of 25 shrinks it, dy of -25 expands it.
                        if (dy > 10 && btnHome.isExtended()) {
                            btnHome.shrink();   // Scrolling down → shrink
                        } else if (dy < -10 && !btnHome.isExtended()) {
                            btnHome.extend();   // Scrolling up → expand
                        }
                    }
                });
    }

    // =======================================
    // 🔥 Sync Categories
    // =======================================
    public void syncCategoriesAndItems() {
        // The spinner stays on through both network calls; only loadLocalItems turns it off.
        if (!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);

        String url = apiBase + "/categories/" + businessId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> new Thread(() -> {
                    try {
                        JSONArray array = response.getJSONArray("categories");
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // The delete and every insert commit together; if any record fails to
                        // parse, endTransaction runs without setTransactionSuccessful and the old
                        // categories remain.
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM categories");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                cv.put("id", obj.getInt("id"));
                                cv.put("business_id", obj.getInt("business_id"));
                                cv.put("name", obj.getString("name"));
                                db.insert("categories", null, cv);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // Items are fetched only after categories are committed, and the call
                        // returns to the UI thread before queuing the next request.
                        runOnUiThread(this::syncItemsOnly);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing "categories" array or a bad record ends the chain here,
                        // showing stored items without fetching new ones.
                        runOnUiThread(this::loadLocalItems);
                    }
                }).start(),
                error -> loadLocalItems()
        );

        queue.add(request);
    }

    // =======================================
    // 🔥 Sync Items
    // =======================================
    public void syncItemsOnly() {
        // No spinner call here: when reached from syncCategoriesAndItems the spinner is already
        // on, and loadLocalItems at the end of this chain turns it off.
        String url = apiBase + "/items/" + businessId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> new Thread(() -> {
                    try {
                        JSONArray array = response.getJSONArray("items");
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            // As with categories, the table is emptied and refilled inside one
                            // transaction, so a failure part-way leaves the previous items intact.
                            db.execSQL("DELETE FROM items");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                // id, business_id and name are required; getInt or getString
                                // throws when one is missing, which aborts the whole batch and
                                // rolls it back.
                                cv.put("id", obj.getInt("id"));
                                cv.put("business_id", obj.getInt("business_id"));
                                cv.put("name", obj.getString("name"));
                                // Optional fields take org.json defaults when absent: "" for
                                // strings, 0 for numbers.
                                cv.put("sku", obj.optString("sku"));
                                cv.put("barcode", obj.optString("barcode"));
                                cv.put("category_id", obj.optInt("category_id"));
                                cv.put("price", obj.optDouble("price", 0));
                                cv.put("order_price", obj.optDouble("order_price", 0));
                                cv.put("taxable", obj.optInt("taxable"));
                                cv.put("supplier_has_vat", obj.optInt("supplier_has_vat"));
                                cv.put("status", obj.optString("status"));
                                cv.put("expiry_date", obj.optString("expiry_date"));
                                cv.put("quantity", obj.optInt("quantity"));
                                // When created_at is absent the device's current local time is
                                // stored in yyyy-MM-dd HH:mm:ss form.
                                cv.put("created_at", obj.optString("created_at", sdf.format(new Date())));
                                db.insert("items", null, cv);
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // The success path also ends in a local reload, which repopulates the list
                        // from the table just written.
                        runOnUiThread(this::loadLocalItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(this::loadLocalItems);
                    }
                }).start(),
                error -> loadLocalItems()
        );

        queue.add(request);
    }

    // =======================================
    // 🔥 Load Local Items
    // =======================================
    public void loadLocalItems() {
        // Called on its own from onResume, so the spinner also shows during a plain local reload.
        if (!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);

        // Database read runs on a background thread. The adapter is rebuilt with the full list
        // each time, then the search box's query is applied again.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        reader.execute(() -> {
            allItems = dbHelper.getAllItems();
            runOnUiThread(() -> {
                // A fresh adapter over the whole list; tapping a row opens ItemDetailsActivity
                // with the item's id as "itemId".
                adapter = new ItemsAdapter(allItems, item -> {
                    Intent intent = new Intent(ItemsActivity.this, ItemDetailsActivity.class);
                    intent.putExtra("itemId", item.id);
                    startActivity(intent);
                });
                recycler.setAdapter(adapter);
                // Reapplies whatever is in the search box, so a query typed before or during a
                // reload survives it.
                filterItems(etSearch.getText().toString());
                swipeRefresh.setRefreshing(false);
            });
        });
        // Its thread ends once the read is done.
        reader.shutdown();
    }

    private void filterItems(String query) {
        // Until the first load completes the adapter is null and typing has no effect; the text is
        // applied when the load finishes.
        if (allItems == null || adapter == null) return;

        List<Item> filtered = new ArrayList<>();
        // Only the query is trimmed. An empty or blank query matches every item because
        // contains("") is true; "Ab " becomes "ab" and matches a name like "Cabbage".
        String lower = query.toLowerCase().trim();

        for (Item item : allItems) {
            // A match in any one of name, SKU or barcode is enough; null fields are skipped rather
            // than compared.
            boolean match = (item.name != null && item.name.toLowerCase().contains(lower)) ||
                    (item.sku != null && item.sku.toLowerCase().contains(lower)) ||
                    (item.barcode != null && item.barcode.toLowerCase().contains(lower));

            if (match) filtered.add(item);
        }

        // Only the adapter's list changes; allItems keeps every item so a later, shorter query can
        // widen the results again.
        adapter.filterList(filtered);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the local database each time the screen returns to the foreground, without
        // a network sync.
        loadLocalItems();
    }
}
