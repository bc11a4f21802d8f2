/*
 * Drives the point-of-sale screen as the signed-in cashier. It covers lookup by barcode, SKU or
 * partial name, the cart's quantity and stock rules, and the VAT totals. It also covers checkout
 * with its receipt and background push, an upgrade from a version 1 database, pull-to-refresh and
 * camera scanning. Private fields of the screen are read through reflection where a view id is
 * shared or no view exposes the state.
 */
package com.ixvono.omnipos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.activities.pointOfSaleActivity;
import com.ixvono.omnipos.classes.CartItem;
import com.ixvono.omnipos.data.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CameraStandIn;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointOfSaleTest {

    /**
     * Both fields are set by openPos, which each test calls before using them.
     */
    private pointOfSaleActivity pos;
    private SQLiteHelper db;

    private void openPos() throws Exception {
        DashboardActivity dashboard = signIn("cashier", "cashier123");
        dashboard.findViewById(R.id.openPos).performClick();
        pos = next(dashboard);
        // Built on the screen's context, which reaches the same app database.
        db = new SQLiteHelper(pos);
    }

    private void type(int id, String value) {
        ((TextView) pos.findViewById(id)).setText(value);
    }

    private void add(String code, String quantity) {
        // An empty quantity is allowed, and the first cart check shows the screen counts it as 1.
        type(R.id.etBarcode, code);
        type(R.id.etQuantity, quantity);
        pos.findViewById(R.id.btnAddToCart).performClick();
    }

    /**
     * Lays the list out large enough for every row to get a view, then returns the children in
     * display order.
     */
    private List<View> rows(int id) {
        RecyclerView list = pos.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Reads a private field of the screen by name; a renamed field fails with
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = pointOfSaleActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(pos);
    }

    /** The screen's own item label: the rows of its search results hold the same id. */
    private String itemName() throws Exception {
        return ((TextView) field("tvItemName")).getText().toString();
    }

    private String name(View row) {
        return ((TextView) row.findViewById(R.id.tvItemName)).getText().toString();
    }

    @Test
    public void lookupShowsTheItemOrItsMatches() throws Exception {
        openPos();
        // A full barcode or a SKU selects one item directly and shows its price and stock.
        type(R.id.etBarcode, "6001000000032");
        assertEquals("Fresh Milk 1L", itemName());
        assertEquals("MWK 18.50 | Stock: 24", text(pos, R.id.tvItemPrice));
        type(R.id.etBarcode, "DAI-002");
        assertEquals("MWK 65.00 | Stock: 3", text(pos, R.id.tvItemPrice));

        // A partial text lists each matching name. "re" matches both White Bread and Fresh Milk,
        // in that order.
        type(R.id.etBarcode, "re");
        assertEquals(View.VISIBLE, pos.findViewById(R.id.rvSearchResults).getVisibility());
        List<View> matches = rows(R.id.rvSearchResults);
        assertEquals(List.of("White Bread 700g", "Fresh Milk 1L"), List.of(name(matches.get(0)), name(matches.get(1))));
        // Choosing a match puts its barcode in the box and hides the results.
        matches.get(1).performClick();
        assertEquals("6001000000032", text(pos, R.id.etBarcode));
        assertEquals("Fresh Milk 1L", itemName());
        assertEquals(View.GONE, pos.findViewById(R.id.rvSearchResults).getVisibility());

        // Text that matches nothing shows "No match" and a dash for the price.
        type(R.id.etBarcode, "zzz");
        assertEquals("No match", itemName());
        assertEquals("-", text(pos, R.id.tvItemPrice));
    }

    @Test
    public void cartQuantityAndStockRulesAndTotals() throws Exception {
        openPos();
        // The first add, with no quantity, puts one bread in the first row.
        add("BAK-001", "");
        assertEquals("White Bread 700g (x1)", name(rows(R.id.rvCart).get(0)));
        // Zero, a negative and a non-number are each refused with the same dialog. Each dialog is
        // dismissed so the next title read comes from a fresh dialog.
        for (String bad : new String[]{"0", "-2", "two"}) {
            add("BAK-001", bad);
            assertEquals("Invalid Quantity", dialogTitle());
            dialog().dismiss();
        }
        // An item with no stock is refused outright.
        add("6001000000063", "1");
        assertEquals("Out of Stock", dialogTitle());
        // Asking for more than the 3 in stock names the count available. Adding 2 + 1 then uses up
        // the stock, and the next add is refused with Stock Alert, leaving one Cheddar row at x3.
        add("DAI-002", "5");
        assertEquals("Only 3 units of Cheddar 250g available.", dialogMessage());
        dialog().dismiss();
        add("DAI-002", "2");
        add("DAI-002", "1");
        add("DAI-002", "1");
        assertEquals("Stock Alert", dialogTitle());
        assertEquals("Cheddar 250g (x3)", name(rows(R.id.rvCart).get(1)));
        // The cart now holds three rows: bread, Cheddar and DAI-001.
        add("DAI-001", "2");
        assertEquals("Current Cart (3)", text(pos, R.id.tvCartCount));
        // 25 + 195 taxable at 17.5% included, 37 untaxed.
        assertEquals("Subtotal: MWK 224.23", text(pos, R.id.tvSubTotal));
        // The VAT included in the 220 taxable is 220 × 0.175 / 1.175 = 32.77. The subtotal is then
        // 257 − 32.77 = 224.23, where 257 = 25 + 195 + 37.
        assertEquals("VAT (Included): MWK 32.77", text(pos, R.id.tvVAT));
        assertEquals("Total: MWK 257.00", text(pos, R.id.tvTotal));

        // Removing the bread row drops the total by 25, from 257 to 232, and Cheddar moves up to
        // the first row.
        rows(R.id.rvCart).get(0).findViewById(R.id.btnRemove).performClick();
        assertEquals("Total: MWK 232.00", text(pos, R.id.tvTotal));
        assertEquals("Cheddar 250g (x3)", name(rows(R.id.rvCart).get(0)));

        pos.findViewById(R.id.btnClearCart).performClick();
        assertEquals("Clear Cart", dialogTitle());
        // Clearing needs the dialog's confirmation, and the count is waited on rather than read at
        // once.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Current Cart (0)".equals(text(pos, R.id.tvCartCount)));
        assertEquals("Total: MWK 0.00", text(pos, R.id.tvTotal));
    }

    @Test
    public void checkoutSavesTheSaleShowsTheReceiptAndPushesIt() throws Exception {
        openPos();
        pos.findViewById(R.id.btnCheckout).performClick();
        assertEquals("Cart is empty", toast());
        add("BAK-001", "2");
        add("DAI-002", "1");
        pos.findViewById(R.id.btnCheckout).performClick();
        assertEquals("Select Payment Method", dialogTitle());
        // Picks the second payment method, which the query below finds stored with the sale.
        shadowOf(dialog().getListView()).performItemClick(1);
        waitFor(() -> "Receipt Generated".equals(dialogTitle()));

        // The total is 2 × 25 bread + 65 Cheddar = 115. The VAT checked next equals 31 × 0.175 /
        // 1.175 at the same 17.5% included rate.
        assertEquals(115, query("SELECT total FROM sales WHERE payment_method='airtel' AND cashier_id=2 AND business_id=1"), 0.001);
        // VAT pushed: output VAT less the supplier's input VAT, per line.
        assertEquals(4.617, query("SELECT vat_amount FROM sales"), 0.001);
        // There is one sale_items row for each cart line, and the cart is empty after the receipt.
        assertEquals(2, query("SELECT COUNT(*) FROM sale_items"), 0);
        assertEquals("Current Cart (0)", text(pos, R.id.tvCartCount));
        // Pushed in the background, then the server's reduced stock pulled back.
        waitFor(() -> query("SELECT synced FROM sales") == 1 && db.getItemStock(1) == 38 && db.getItemStock(4) == 2);
    }

    @Test
    public void salesSaveInADatabaseFromVersion1AndAFailedSaveSaysSo() throws Exception {
        SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase v1 = helper.getWritableDatabase();
        // Rebuilds sales in its version 1 shape, without sale_uuid, with one old synced row. It
        // then marks the file as version 1 and closes the helper, so the next open runs the
        // upgrade.
        v1.execSQL("DROP TABLE sales");
        v1.execSQL("CREATE TABLE sales (id INTEGER PRIMARY KEY AUTOINCREMENT,business_id INTEGER NOT NULL," +
                "cashier_id INTEGER,payment_method TEXT,total REAL,vat_amount REAL,discount REAL," +
                "created_at TEXT DEFAULT (datetime('now','localtime')),synced INTEGER DEFAULT 0)");
        v1.execSQL("INSERT INTO sales (business_id,cashier_id,total,synced) VALUES (1,2,10,1)");
        v1.setVersion(1);
        helper.close();

        openPos();
        add("BAK-001", "1");
        pos.findViewById(R.id.btnCheckout).performClick();
        shadowOf(dialog().getListView()).performItemClick(0);
        waitFor(() -> "Receipt Generated".equals(dialogTitle()));
        // COUNT of a column skips nulls, so 2 means the upgrade gave the old row an id as well as
        // the new sale.
        assertEquals(2, query("SELECT COUNT(sale_uuid) FROM sales"), 0);
        // A repeated sale id is refused: the first save succeeds, and the second returns false and
        // adds no row, which leaves 3 rows.
        assertTrue(db.saveSale(List.of(), "cash", 1, 0, 2, "same-id"));
        assertFalse(db.saveSale(List.of(), "cash", 1, 0, 2, "same-id"));
        assertEquals(3, query("SELECT COUNT(*) FROM sales"), 0);
    }

    @Test
    public void pullToRefreshSyncsThenEmptiesTheCart() throws Exception {
        openPos();
        // The session business is set first because saveSale takes it from there. This unsynced
        // sale is the one the refresh must push.
        db.setSessionBusinessId(1);
        db.saveSale(List.of(new CartItem(2, "Croissant", 15, 2, false, false, 10)), "cash", 30, 0, 2, null);
        add("BAK-001", "1");
        SwipeRefreshLayout swipe = pos.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private mListener, and calling it runs the
        // same code a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> "POS Synced & Refreshed".equals(toast()));
        // The refresh also empties the cart that held the bread added above.
        assertEquals("Current Cart (0)", text(pos, R.id.tvCartCount));
        assertEquals("Total: MWK 0.00", text(pos, R.id.tvTotal));
        assertEquals(1, query("SELECT synced FROM sales"), 0);
        assertEquals(10, db.getItemStock(2));
    }

    @Test
    public void scanAddsAKnownItemWithABeepOrSaysWhyNot() throws Exception {
        openPos();
        // Opening the screen asks for the camera with request code 100. Granting the permission
        // and replaying the result starts scanning.
        assertEquals(100, shadowOf(pos).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(pos).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(pos.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pos.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Hands a scanned code to the screen; this code is the White Bread barcode.
        CameraStandIn.show("6001000000018");
        waitFor(() -> "Current Cart (1)".equals(text(pos, R.id.tvCartCount)));
        assertEquals("White Bread 700g (x1)", name(rows(R.id.rvCart).get(0)));
        // The beep is a private MediaPlayer, read through reflection.
        assertTrue(((MediaPlayer) field("barcodeBeep")).isPlaying());

        // Scanning pauses for 1.5 s after a find, so the bread is not added again.
        CameraStandIn.show("BEV-002");
        // Moves the main looper's clock past the 1.5 s pause so that the next code is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> "Out of Stock".equals(dialogTitle()));
        assertEquals("Mineral Water 750ml is currently out of stock.", dialogMessage());
        dialog().dismiss();
        // A code that matches no item shows the not-found dialog, and the cart still holds only
        // the bread.
        CameraStandIn.show("UNKNOWN-42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> "Item Not Found".equals(dialogTitle()));
        assertEquals("No product found for barcode:\n\nUNKNOWN-42", dialogMessage());
        assertEquals("White Bread 700g (x1)", name(rows(R.id.rvCart).get(0)));
    }
}
