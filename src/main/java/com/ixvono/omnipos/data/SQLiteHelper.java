/*
 * Stores the point-of-sale catalogue and sales in a local SQLite database and reads items back as
 * Item objects. onCreate builds the four tables and onUpgrade brings version-1 databases up to
 * date. Every item lookup funnels through mapFullCursorToItem. saveSale writes a sale, its lines
 * and the stock decrements in one transaction, stamping both tables with the business id set
 * through setSessionBusinessId. The sync methods count and then flag the rows whose synced column
 * is still 0.
 */
package com.ixvono.omnipos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvono.omnipos.classes.CartItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "omnipos.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so a version-1
     * database goes through the oldV < 2 branch.
     */
    private static final int DB_VERSION = 2;

    // Business id written into new sales rows
    private int sessionBusinessId = 1;

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Call this before saveSale; until then new sales and sale lines are written with business id
     * 1.
     */
    public void setSessionBusinessId(int businessId) {
        this.sessionBusinessId = businessId;
    }

    // ================= 1. SCHEMA =================
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");

        db.execSQL("CREATE TABLE categories (" +
                "id INTEGER PRIMARY KEY,business_id INTEGER NOT NULL,name TEXT NOT NULL)");

        // A deleted category leaves its items in place with category_id set to NULL instead of
        // removing them.
        db.execSQL("CREATE TABLE items (" +
                "id INTEGER PRIMARY KEY,business_id INTEGER NOT NULL,name TEXT NOT NULL," +
                "sku TEXT,barcode TEXT,category_id INTEGER,description TEXT,price REAL," +
                "order_price REAL,taxable INTEGER DEFAULT 1,supplier_has_vat INTEGER DEFAULT 0," +
                "quantity INTEGER DEFAULT 0,status TEXT DEFAULT 'Available',expiry_date TEXT," +
                "created_at TEXT DEFAULT (datetime('now','localtime'))," +
                "FOREIGN KEY(category_id) REFERENCES categories(id) ON DELETE SET NULL)");

        // sale_uuid is UNIQUE, so saving a second sale with an existing uuid makes the insert in
        // saveSale throw.
        db.execSQL("CREATE TABLE sales (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sale_uuid TEXT UNIQUE," +
                "business_id INTEGER NOT NULL," +
                "cashier_id INTEGER," +
                "payment_method TEXT," +
                "total REAL," +
                "vat_amount REAL," +
                "discount REAL," +
                "created_at TEXT DEFAULT (datetime('now','localtime'))," +
                "synced INTEGER DEFAULT 0)");

        // Deleting a sale or an item removes the matching sale_items rows through the cascades.
        db.execSQL("CREATE TABLE sale_items (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT,business_id INTEGER NOT NULL," +
                "sale_id INTEGER NOT NULL," +
                "item_id INTEGER NOT NULL," +
                "quantity INTEGER NOT NULL," +
                "price REAL," +
                "FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE," +
                "FOREIGN KEY(item_id) REFERENCES items(id) ON DELETE CASCADE)");

        // Speed Indexes
        db.execSQL("CREATE INDEX idx_items_barcode ON items(barcode)");
        db.execSQL("CREATE INDEX idx_items_sku ON items(sku)");
        // Serves the synced=0 filters in getUnsyncedSalesCount and markSalesAsSynced.
        db.execSQL("CREATE INDEX idx_sales_synced ON sales(synced)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Each step runs in order; if the ALTER throws, for example because the column is already
        // there, the fill and the index are skipped together.
        if (oldV < 2) {
            try {
                // Add the sale_uuid column to databases created before version 2. SQLite can't
                // add a UNIQUE column, so a unique index keeps it unique.
                db.execSQL("ALTER TABLE sales ADD COLUMN sale_uuid TEXT");
                // Older sales get their id too, as the screens and exports read one from every row.
                try (Cursor c = db.rawQuery("SELECT id FROM sales", null)) {
                    while (c.moveToNext()) db.execSQL("UPDATE sales SET sale_uuid=? WHERE id=?", new Object[]{UUID.randomUUID().toString(), c.getLong(0)});
                }
                // The index is built only after every row has a random uuid, so no two existing
                // rows share a value when uniqueness starts to apply.
                db.execSQL("CREATE UNIQUE INDEX idx_sales_uuid ON sales(sale_uuid)");
            } catch (Exception e) {
                // The exception is swallowed, so the version still advances.
                Log.e("DB_UPGRADE", "sale_uuid exists already", e);
            }
        }
    }
    // ================= 2. FETCH & SEARCH =================

    public List<Item> getAllItems() {
        List<Item> list = new ArrayList<>();
        // Join categories so we get category names for the UI
        String query = "SELECT i.*, c.name AS categoryName FROM items i " +
                "LEFT JOIN categories c ON i.category_id = c.id " +
                "ORDER BY i.name ASC";

        SQLiteDatabase db = this.getReadableDatabase();

        // Try-with-resources ensures the cursor is closed automatically
        try (Cursor cursor = db.rawQuery(query, null)) {
            // The alias categoryName is the column mapFullCursorToItem looks for, so renaming it
            // here drops category names silently.
            while (cursor.moveToNext()) {
                list.add(mapFullCursorToItem(cursor));
            }
        } catch (Exception e) {
            // A failing query is only logged, and the caller receives whatever rows were read
            // before the error, possibly an empty list.
            Log.e("DB_ERROR", "getAllItems failed", e);
        }
        return list;
    }

    public Item getItemByBarcode(String code) {
        // Matches either the barcode or the SKU
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM items WHERE barcode=? OR sku=? LIMIT 1", new String[]{code, code})) {
            // If several rows match the barcode or sku, LIMIT 1 returns one of them with no stated
            // order.
            if (cursor.moveToFirst()) {
                return mapFullCursorToItem(cursor);
            }
            // Null means no item has this code in either column.
            return null;
        }
    }

    public List<Item> searchItems(String query) {
        List<Item> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The text is wrapped in wildcards, so "cola" becomes "%cola%" and matches anywhere in
        // name or barcode; a % or _ typed by the user acts as a wildcard too.
        String[] args = {"%" + query + "%", "%" + query + "%"};
        // At most 15 rows come back.
        try (Cursor c = db.rawQuery("SELECT * FROM items WHERE name LIKE ? OR barcode LIKE ? LIMIT 15", args)) {
            while (c.moveToNext()) {
                list.add(mapFullCursorToItem(c));
            }
        }
        return list;
    }



    public int getItemStock(int itemId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT quantity FROM items WHERE id=?", new String[]{String.valueOf(itemId)})) {
            if (c.moveToFirst()) return c.getInt(0);
        }
        // An unknown id also yields 0, the same as an item with no stock.
        return 0;
    }

    // ================= 3. SALES PROCESSING =================

    /** Returns false when the sale could not be saved; nothing of it is then kept. */
    public boolean saveSale(List<CartItem> cart, String method, double total, double vat, int cashierId, String saleUuid) {
        SQLiteDatabase db = getWritableDatabase();
        // Everything up to setTransactionSuccessful is kept or discarded together; the finally
        // block ends the transaction either way.
        db.beginTransaction();

        try {
            // Generate UUID if not provided
            String finalUuid = (saleUuid == null || saleUuid.isEmpty()) ? UUID.randomUUID().toString() : saleUuid;

            // discount is not set here, so it stays NULL on the new row.
            ContentValues sv = new ContentValues();
            sv.put("business_id", sessionBusinessId);
            sv.put("cashier_id", cashierId);
            sv.put("payment_method", method);
            sv.put("total", total);
            sv.put("vat_amount", vat);
            sv.put("sale_uuid", finalUuid);
            sv.put("synced", 0); // Start as 0 (false)

            // insertOrThrow is used so a failed insert, such as a duplicate uuid, throws and
            // reaches the catch instead of returning -1.
            long saleId = db.insertOrThrow("sales", null, sv);

            for (CartItem ci : cart) {
                ContentValues si = new ContentValues();
                si.put("business_id", sessionBusinessId);
                si.put("sale_id", saleId);
                si.put("item_id", ci.getItemId());
                si.put("quantity", ci.getQuantity());
                si.put("price", ci.getPrice());
                db.insertOrThrow("sale_items", null, si);

                // The cart quantity is subtracted as given, so stock of 10 with a cart line of 3
                // becomes 7.
                db.execSQL("UPDATE items SET quantity = quantity - ? WHERE id = ?", new Object[]{ci.getQuantity(), ci.getItemId()});
            }

            // Without this call endTransaction rolls back every insert and update made above.
            db.setTransactionSuccessful();
            Log.d("POS_SAVE", "Sale saved successfully");
            return true;

        } catch (Exception e) {
            // The returned false is the caller's only signal, as the exception stops here.
            Log.e("DB_ERROR", "saveSale failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ================= 4. SYNC CHECKING =================

    // Counts sales that are not yet synced (synced = 0)
    public int getUnsyncedSalesCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM sales WHERE synced=0", null)) {
            if (c.moveToFirst()) return c.getInt(0);
        }
        return 0;
    }

    public void markSalesAsSynced() {
        // Flags every row unsynced at the moment of the call, including sales saved after a count
        // was read.
        getWritableDatabase().execSQL("UPDATE sales SET synced=1 WHERE synced=0");
    }

    /**
     * Needs every items column in the cursor; getColumnIndexOrThrow throws
     * IllegalArgumentException for any that is missing.
     */
    private Item mapFullCursorToItem(Cursor c) {
        Item item = new Item();

        item.id = c.getInt(c.getColumnIndexOrThrow("id"));
        item.businessId = c.getInt(c.getColumnIndexOrThrow("business_id"));
        item.name = c.getString(c.getColumnIndexOrThrow("name"));
        item.sku = c.getString(c.getColumnIndexOrThrow("sku"));
        item.barcode = c.getString(c.getColumnIndexOrThrow("barcode"));
        item.categoryId = c.getInt(c.getColumnIndexOrThrow("category_id"));
        item.description = c.getString(c.getColumnIndexOrThrow("description"));
        item.price = c.getDouble(c.getColumnIndexOrThrow("price"));
        item.orderPrice = c.getDouble(c.getColumnIndexOrThrow("order_price"));
        // Only the stored value 1 reads as true; 0 or any other number gives false.
        item.taxable = c.getInt(c.getColumnIndexOrThrow("taxable")) == 1;
        item.supplierHasVat = c.getInt(c.getColumnIndexOrThrow("supplier_has_vat")) == 1;
        item.quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
        item.status = c.getString(c.getColumnIndexOrThrow("status"));
        item.expiryDate = c.getString(c.getColumnIndexOrThrow("expiry_date"));
        item.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));

        // Map the joined category name when the query provides it
        int catNameIndex = c.getColumnIndex("categoryName");
        // getColumnIndex returns -1 when the query did not select the alias, which leaves
        // categoryName null.
        if (catNameIndex != -1) {
            item.categoryName = c.getString(catNameIndex);
        }

        return item;
    }

}
