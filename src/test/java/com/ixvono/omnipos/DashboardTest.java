/*
 * Exercises the dashboard after sign-in: its sales figures for each role, the items and sales sync
 * buttons, the links to other screens, and logout. Sales are written straight into the app
 * database through the helper, so the figures can be checked without the point-of-sale screen.
 */
package com.ixvono.omnipos;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkDispatcher;
import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.activities.ItemsActivity;
import com.ixvono.omnipos.activities.Login;
import com.ixvono.omnipos.activities.TransactionsActivity;
import com.ixvono.omnipos.activities.pointOfSaleActivity;
import com.ixvono.omnipos.classes.CartItem;
import com.ixvono.omnipos.data.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Opens the same database the app uses, so rows written here are the ones the screens read.
     */
    private final SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());

    private void sale(int business, int cashier, double total, CartItem... lines) {
        // The session business is set before saveSale, because saveSale takes no business
        // argument. The null last argument is the sale id, where a repeated id makes the save
        // fail.
        db.setSessionBusinessId(business);
        db.saveSale(List.of(lines), "cash", total, 0, cashier, null);
    }

    /**
     * Counts live Volley network dispatcher threads. Starting a request queue adds dispatchers, so
     * an unchanged count shows the requests went through a queue that already existed.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void figuresFollowTheRoleAndReload() throws Exception {
        DashboardActivity dashboard = signIn("cashier", "cashier123");
        // Only the first of these three sales is the cashier's in business 1, so the cashier sees
        // 100 and one transaction. The admin below sees 100 + 50 = 150 over two transactions, and
        // the 999 in business 2 shows for neither.
        sale(1, 2, 100);
        sale(1, 1, 50);
        sale(2, 2, 999);
        // These sales were written after the dashboard opened, so only the refresh brings them
        // into the figures.
        dashboard.findViewById(R.id.btnrefresh).performClick();
        assertEquals("MWK 100.00", text(dashboard, R.id.tvSales));
        assertEquals("Transactions: 1", text(dashboard, R.id.tvTxns));
        assertEquals("Not synced: 1", text(dashboard, R.id.tvTxnsnotsynced));

        DashboardActivity admin = signIn("admin", "admin123");
        assertEquals("MWK 150.00", text(admin, R.id.tvSales));
        assertEquals("Transactions: 2", text(admin, R.id.tvTxns));
    }

    @Test
    public void itemsSyncReplacesItemsFromTheServer() throws Exception {
        DashboardActivity dashboard = signIn("admin", "admin123");
        // With the table emptied, the later count of 7 can come only from this sync.
        db.getWritableDatabase().execSQL("DELETE FROM items");
        dashboard.findViewById(R.id.itemsSync).performClick();
        assertEquals("Syncing Data", dialogTitle());
        waitFor(() -> "Sync Successful".equals(toast()));
        // The progress dialog must be closed by the time the success toast shows.
        assertFalse(dialog().isShowing());
        assertEquals(7, query("SELECT COUNT(*) FROM items WHERE business_id=1"), 0);
        assertEquals(3, query("SELECT COUNT(*) FROM categories"), 0);
    }

    @Test
    public void salesSyncPushesUnsyncedSalesAndPullsStock() throws Exception {
        DashboardActivity dashboard = signIn("cashier", "cashier123");
        sale(1, 2, 50, new CartItem(1, "White Bread 700g", 25, 2, true, true, 18));
        sale(1, 1, 25, new CartItem(1, "White Bread 700g", 25, 1, true, true, 18));
        // Counted after sign-in, whose own syncs have already started any queue the app uses.
        long dispatchers = volleyDispatchers();
        dashboard.findViewById(R.id.syncSales).performClick();
        waitFor(() -> "Sync Successful".equals(toast()));
        // The sync's three requests start no new request threads.
        assertEquals(dispatchers, volleyDispatchers());
        // Only the signed-in cashier's sale is pushed, and the other cashier's sale stays
        // unsynced.
        assertEquals(1, query("SELECT COUNT(*) FROM sales WHERE synced=1 AND cashier_id=2"), 0);
        assertEquals(1, query("SELECT COUNT(*) FROM sales WHERE synced=0 AND cashier_id=1"), 0);
        // The server's stock after the cashier's sale only (the other cashier's sale stays local).
        assertEquals(38, db.getItemStock(1));
        assertTrue(text(dashboard, R.id.tvLastSync).startsWith("Last Sync: ")
                && !text(dashboard, R.id.tvLastSync).endsWith("Never"));
        assertEquals("Not synced: 0", text(dashboard, R.id.tvTxnsnotsynced));
    }

    @Test
    public void salesSyncShowsTheServersRejection() throws Exception {
        DashboardActivity dashboard = signIn("cashier", "cashier123");
        // The second sale asks for 5 Cheddar, which the server rejects. So one sale of the two
        // goes through, and the rejected one stays unsynced.
        sale(1, 2, 25, new CartItem(1, "White Bread 700g", 25, 1, true, true, 18));
        sale(1, 2, 325, new CartItem(4, "Cheddar 250g", 65, 5, true, true, 48));
        dashboard.findViewById(R.id.syncSales).performClick();
        waitFor(() -> "Sync Rejected".equals(dialogTitle()));
        assertTrue(dialogMessage(), dialogMessage().startsWith("Synced 1/2. Last error: ")
                && dialogMessage().contains("Cheddar"));
        assertEquals(1, query("SELECT COUNT(*) FROM sales WHERE synced=0 AND total=325"), 0);
    }

    @Test
    public void cardsAndLinksOpenTheirScreens() throws Exception {
        DashboardActivity dashboard = signIn("admin", "admin123");
        dashboard.findViewById(R.id.openItems).performClick();
        assertTrue(next(dashboard) instanceof ItemsActivity);
        dashboard.findViewById(R.id.openPos).performClick();
        assertTrue(next(dashboard) instanceof pointOfSaleActivity);
        dashboard.findViewById(R.id.tvTxns).performClick();
        assertTrue(next(dashboard) instanceof TransactionsActivity);
        dashboard.findViewById(R.id.tvWebsite).performClick();
        Intent site = shadowOf(dashboard).getNextStartedActivity();
        // A web link starts only a view intent, so it is read without opening a screen.
        assertEquals("https://pos-vendor.example", site.getDataString());
    }

    @Test
    public void logoutClearsTheSessionAfterConfirmation() throws Exception {
        DashboardActivity dashboard = signIn("admin", "admin123");
        dashboard.findViewById(R.id.btnLogout).performClick();
        assertEquals("Logout", dialogTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(dashboard) instanceof Login);
        assertTrue(dashboard.isFinishing());
        // Logout must remove every stored preference, not only the token.
        assertTrue(prefs().getAll().isEmpty());
    }
}
