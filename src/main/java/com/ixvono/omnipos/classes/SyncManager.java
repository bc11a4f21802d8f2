/*
 * Keeps the local SQLite store and the server in step for one business and cashier.
 * performFullSync runs three stages strictly in order through nested callbacks: push this
 * cashier's unsynced sales, replace the local categories, then replace the local items. Only when
 * all three succeed does it store a last-sync timestamp; the first failure stops the chain and
 * passes its message to the caller. Volley sends the requests, while category and item rows are
 * written on fresh worker threads. The business and user ids are read once in the constructor, so
 * an instance made before those preferences are set keeps using 0.
 */
package com.ixvono.omnipos.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixvono.omnipos.data.SQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {

    private final Context context;
    private final SQLiteHelper dbHelper;
    private final SharedPreferences prefs;
    /**
     * Fixed at construction; later changes to the stored ids are not seen by this instance.
     */
    private final int businessId;
    private final int userId;
    /**
     * Each SyncManager creates its own Volley queue, so creating many instances creates many
     * queues.
     */
    private final RequestQueue queue;
    private final String apiBase = "https://pos-sync.example/api/app/omnipos";

    /**
     * Used for created_at values filled in when the server omits them; it is called from the item
     * worker threads.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public SyncManager(Context context) {
        this.context = context;
        this.dbHelper = new SQLiteHelper(context);
        this.prefs = context.getSharedPreferences("omnipos", Context.MODE_PRIVATE);
        this.businessId = prefs.getInt("businessId", 0);
        this.userId = prefs.getInt("userId", 0);
        this.queue = Volley.newRequestQueue(context);
    }

    // ================================================================
    // 1. MASTER SYNC: SEQUENTIAL WITH STRICT ERROR PROPAGATION
    // ================================================================
    public void performFullSync(final SyncCallback callback) {

        // Sales go up before master data comes down, so a failed push leaves categories and items
        // untouched.
        syncSalesToServer(new SyncCallback() {
            @Override
            public void onSyncComplete() {

                // Reached only after every pending sale was confirmed, or when none were pending.
                syncCategoriesAndItems(new SyncManager.ItemSyncCallback() {
                    @Override
                    public void onComplete() {
                        // Runs only after the items are written, so lastSyncTime marks a fully
                        // completed sync. This and callback.onSyncComplete run on the item worker
                        // thread, not the main thread.
                        updateLastSyncTime();
                        if (callback != null) callback.onSyncComplete();
                    }

                    @Override
                    public void onFailed(String error) {
                        if (callback != null) callback.onSyncFailed(error);
                    }
                });
            }

            @Override
            public void onSyncFailed(String error) {
                if (callback != null) callback.onSyncFailed(error);
            }
        });
    }

    // ================================================================
    // 2. SALES PUSH: BATCH SYNC
    // ================================================================
    private void syncSalesToServer(SyncCallback next) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Only rows with synced=0 for this business and cashier are sent. A row flips to 1
            // only when the server confirms it, so any unconfirmed sale is sent again on the next
            // sync.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM sales WHERE business_id=? AND cashier_id=? AND synced=0",
                    new String[]{String.valueOf(businessId), String.valueOf(userId)}
            );

            // With nothing pending, no request is made and the chain moves straight on to master
            // data.
            if (cursor.getCount() == 0) {
                cursor.close();
                next.onSyncComplete();
                return;
            }

            JSONArray salesArray = new JSONArray();

            while (cursor.moveToNext()) {
                int localSaleId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String saleUuid = cursor.getString(cursor.getColumnIndexOrThrow("sale_uuid"));

                // A missing UUID is generated and saved before sending. A retry after a lost
                // response therefore sends the same UUID, and the success handler finds the row by
                // it.
                if (saleUuid == null || saleUuid.isEmpty()) {
                    saleUuid = UUID.randomUUID().toString();
                    db.execSQL("UPDATE sales SET sale_uuid=? WHERE id=?",
                            new Object[]{saleUuid, localSaleId});
                }

                JSONArray itemsArray = new JSONArray();
                Cursor itemsCursor = db.rawQuery(
                        "SELECT * FROM sale_items WHERE sale_id=?",
                        new String[]{String.valueOf(localSaleId)}
                );

                while (itemsCursor.moveToNext()) {
                    JSONObject item = new JSONObject();
                    item.put("item_id", itemsCursor.getInt(itemsCursor.getColumnIndexOrThrow("item_id")));
                    item.put("quantity", itemsCursor.getInt(itemsCursor.getColumnIndexOrThrow("quantity")));
                    item.put("price", itemsCursor.getDouble(itemsCursor.getColumnIndexOrThrow("price")));
                    itemsArray.put(item);
                }
                itemsCursor.close();

                // Business and cashier come from this instance's ids, matching the query filter
                // above, rather than from the row.
                JSONObject saleObj = new JSONObject();
                saleObj.put("sale_uuid", saleUuid);
                saleObj.put("business_id", businessId);
                saleObj.put("cashier_id", userId);
                saleObj.put("payment_method", cursor.getString(cursor.getColumnIndexOrThrow("payment_method")));
                saleObj.put("total", cursor.getDouble(cursor.getColumnIndexOrThrow("total")));
                saleObj.put("vat_amount", cursor.getDouble(cursor.getColumnIndexOrThrow("vat_amount")));
                saleObj.put("discount", cursor.getDouble(cursor.getColumnIndexOrThrow("discount")));
                saleObj.put("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
                saleObj.put("items", itemsArray);

                salesArray.put(saleObj);
            }
            cursor.close();

            JSONObject payload = new JSONObject();
            payload.put("sales", salesArray);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    apiBase + "/sales/sync",
                    payload,
                    response -> {
                        try {
                            // Each result entry is expected to carry sale_uuid and success, plus a
                            // message when success is false.
                            JSONArray results = response.optJSONArray("results");
                            int processed = 0; // How many were successfully saved on server
                            String lastError = null;

                            if (results != null) {
                                SQLiteDatabase localDb = dbHelper.getWritableDatabase();
                                // All synced flags from one response are set in a single
                                // transaction. If any entry fails to parse, the transaction rolls
                                // back, every row stays unsynced, and the whole batch is resent
                                // next time.
                                localDb.beginTransaction();
                                try {
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject res = results.getJSONObject(i);
                                        String uuid = res.getString("sale_uuid");
                                        boolean success = res.getBoolean("success");

                                        if (success) {
                                            localDb.execSQL("UPDATE sales SET synced=1 WHERE sale_uuid=?", new Object[]{uuid});
                                            processed++;
                                        } else {
                                            // Capture detailed failure message from Server
                                            lastError = res.optString("message", "Unknown error");
                                        }
                                    }
                                    localDb.setTransactionSuccessful();
                                } finally {
                                    localDb.endTransaction();
                                }

                                // Final Check: Did we process all?
                                if (processed == results.length()) {
                                    next.onSyncComplete();
                                } else if (processed > 0) {
                                    next.onSyncFailed("Synced " + processed + "/" + results.length() + ". Last error: " + lastError);
                                } else {
                                    next.onSyncFailed(lastError != null ? lastError : "All items rejected by server.");
                                }
                            } else {
                                // A missing or non-array results field fails the stage without
                                // touching any rows.
                                next.onSyncFailed("Invalid server response format");
                            }
                        } catch (Exception e) {
                            next.onSyncFailed("Sync logic error: " + e.getMessage());
                        }
                    },
                    error -> {
                        String errorMsg = "Network Error";
                        try {
                            // The message prefers the server's "message" field, then "error", then
                            // the raw body. If the body is not JSON, the parse throws and the text
                            // stays "Network Error".
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                String body = new String(error.networkResponse.data, "UTF-8");
                                JSONObject serverErr = new JSONObject(body);
                                errorMsg = serverErr.optString("message", serverErr.optString("error", body));
                            } else if (error.getMessage() != null) {
                                errorMsg = error.getMessage();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        next.onSyncFailed(errorMsg);
                    }
            );

            // The method returns once the request is queued; next is called later from a Volley
            // listener.
            queue.add(request);

        } catch (Exception e) {
            // Any database or JSON error while building the batch fails the stage before anything
            // is sent. UUIDs generated before the error stay saved.
            next.onSyncFailed("Sales Data Error: " + e.getMessage());
        }
    }

    // ================================================================
    // 3. MASTER DATA SYNC: BACKGROUND THREADING
    // ================================================================
    public void syncCategoriesAndItems(ItemSyncCallback callback) {
        // Categories are fetched first; items are requested only after the categories are written,
        // from the same worker thread.
        String catUrl = apiBase + "/categories/" + businessId;

        JsonObjectRequest catRequest = new JsonObjectRequest(
                Request.Method.GET,
                catUrl, null,
                response -> {
                    // Move processing to background thread
                    new Thread(() -> {
                        try {
                            JSONArray catArray = response.getJSONArray("categories");
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.beginTransaction();
                            try {
                                // Every category row is deleted, not only this business's, and
                                // replaced with the server list. Because this happens inside the
                                // transaction, a bad entry rolls the table back to its old rows.
                                db.execSQL("DELETE FROM categories");
                                for (int i = 0; i < catArray.length(); i++) {
                                    JSONObject c = catArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    cv.put("id", c.getInt("id"));
                                    cv.put("business_id", c.getInt("business_id"));
                                    cv.put("name", c.getString("name"));
                                    db.insert("categories", null, cv);
                                }
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            // Called only after the category transaction has ended, so items are
                            // never fetched if category parsing failed.
                            syncItemsOnly(callback);
                        } catch (Exception e) { callback.onFailed(e.getMessage()); }
                    }).start();
                },
                error -> callback.onFailed("Category Sync Failed")
        );
        queue.add(catRequest);
    }

    /**
     * Can be called on its own to refresh items without touching categories; it still replaces the
     * whole items table.
     */
    public void syncItemsOnly(ItemSyncCallback callback) {
        String itemUrl = apiBase + "/items/" + businessId;

        JsonObjectRequest itemRequest = new JsonObjectRequest(
                Request.Method.GET,
                itemUrl, null,
                response -> {
                    // Move processing to background thread
                    new Thread(() -> {
                        try {
                            JSONArray itemArray = response.getJSONArray("items");
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.beginTransaction();
                            try {
                                // A full replacement as with categories: all rows go, and a
                                // failure on any entry rolls the table back.
                                db.execSQL("DELETE FROM items");
                                for (int i = 0; i < itemArray.length(); i++) {
                                    JSONObject obj = itemArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    cv.put("id", obj.getInt("id"));
                                    cv.put("business_id", obj.getInt("business_id"));
                                    cv.put("name", obj.getString("name"));
                                    cv.put("sku", obj.optString("sku"));
                                    cv.put("barcode", obj.optString("barcode"));
                                    // Absent numeric fields become 0 and absent strings become
                                    // empty. The exceptions are status, which defaults to
                                    // "Available", and the two prices, which default to 0
                                    // explicitly.
                                    cv.put("category_id", obj.optInt("category_id"));
                                    cv.put("description", obj.optString("description"));
                                    cv.put("price", obj.optDouble("price", 0));
                                    cv.put("order_price", obj.optDouble("order_price", 0));
                                    cv.put("taxable", obj.optInt("taxable"));
                                    cv.put("supplier_has_vat", obj.optInt("supplier_has_vat"));
                                    cv.put("quantity", obj.optInt("quantity"));
                                    cv.put("status", obj.optString("status", "Available"));
                                    cv.put("expiry_date", obj.optString("expiry_date"));
                                    // A missing created_at is stamped with the local time of this
                                    // sync, in yyyy-MM-dd HH:mm:ss form.
                                    cv.put("created_at", obj.optString("created_at", sdf.format(new Date())));
                                    db.insert("items", null, cv);
                                }
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            // onComplete runs on this worker thread, which the caller must account
                            // for before touching views.
                            callback.onComplete();
                        } catch (Exception e) { callback.onFailed(e.getMessage()); }
                    }).start();
                },
                error -> callback.onFailed("Item Sync Failed")
        );
        queue.add(itemRequest);
    }

    private void updateLastSyncTime() {
        // This is a display string in dd MMM yyyy HH:mm form, unlike the sortable format used for
        // created_at. apply writes it asynchronously.
        String timestamp = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date());
        prefs.edit().putString("lastSyncTime", timestamp).apply();
    }

    /**
     * ItemSyncCallback serves the master-data stages; SyncCallback serves the sales stage and
     * performFullSync.
     */
    public interface ItemSyncCallback { void onComplete(); void onFailed(String error); }
    public interface SyncCallback { void onSyncComplete(); void onSyncFailed(String message); }
}
