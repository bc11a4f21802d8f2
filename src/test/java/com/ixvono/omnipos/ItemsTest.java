/*
 * Drives the items screen opened from the dashboard. The list fills from the screen's own refresh
 * in name order. The search box narrows it by SKU prefix, barcode or name, and a tapped row opens
 * the details screen. Rows are read from the laid-out RecyclerView, so only rows that get a view
 * are counted.
 */
package com.ixvono.omnipos;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.activities.ItemDetailsActivity;
import com.ixvono.omnipos.activities.ItemsActivity;
import com.ixvono.omnipos.data.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    private static List<String> names(RecyclerView list) {
        // A 1000 by 5000 layout gives every one of the seven rows room, since RecyclerView creates
        // child views only for rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvItemName)).getText().toString());
        }
        return names;
    }

    /**
     * Signs in as admin, opens the screen, and waits until it has loaded all seven items from the
     * server and its refresh has ended.
     */
    private static ItemsActivity openItems() throws Exception {
        DashboardActivity dashboard = signIn("admin", "admin123");
        // Only the items screen's own refresh can fill the list now.
        new SQLiteHelper(dashboard).getWritableDatabase().execSQL("DELETE FROM items");
        dashboard.findViewById(R.id.openItems).performClick();
        ItemsActivity items = next(dashboard);
        RecyclerView list = items.findViewById(R.id.recyclerCustomers);
        // Both conditions matter, because the count alone can be met before the refresh indicator
        // clears.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) items.findViewById(R.id.swipeRefresh)).isRefreshing());
        return items;
    }

    @Test
    public void itemsListInNameOrderAndSearchNarrowsThem() throws Exception {
        ItemsActivity items = openItems();
        RecyclerView list = items.findViewById(R.id.recyclerCustomers);
        assertEquals(List.of("Cheddar 250g", "Cola 500ml", "Croissant", "Fresh Milk 1L", "Gift Wrap",
                "Mineral Water 750ml", "White Bread 700g"), names(list));
        TextView search = items.findViewById(R.id.etSearch);
        // "bev-" finds both drinks by their upper-case SKU prefix. The barcode finds a single
        // item, and the padded upper-case " CHEDDAR " still finds Cheddar, so the search trims the
        // text and ignores case.
        search.setText("bev-");
        assertEquals(List.of("Cola 500ml", "Mineral Water 750ml"), names(list));
        search.setText("6001000000032");
        assertEquals(List.of("Fresh Milk 1L"), names(list));
        search.setText(" CHEDDAR ");
        assertEquals(List.of("Cheddar 250g"), names(list));
        // Coming back to the screen reloads the list under the same search.
        items.loadLocalItems();
        waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) items.findViewById(R.id.swipeRefresh)).isRefreshing());
        // The search text survives the reload and is applied again to the fresh list.
        assertEquals(List.of("Cheddar 250g"), names(list));
        search.setText("");
        // Clearing the box brings back all seven items.
        assertEquals(7, names(list).size());
    }

    @Test
    public void tappedItemShowsItsDetails() throws Exception {
        ItemsActivity items = openItems();
        RecyclerView list = items.findViewById(R.id.recyclerCustomers);
        // Called only so the rows are laid out and the children clicked below exist.
        names(list);
        // In name order, child 4 is Gift Wrap.
        list.getChildAt(4).performClick();
        ItemDetailsActivity details = next(items);
        assertEquals("Gift Wrap", text(details, R.id.tvItemName));
        assertEquals("GFT-001", text(details, R.id.tvSku));
        // Gift Wrap has no category, which the screen shows as N/A, and its price prints as a
        // plain double, 5.0.
        assertEquals("N/A", text(details, R.id.tvCategory));
        assertEquals("20", text(details, R.id.tvQuantity));
        assertEquals("MWK 5.0", text(details, R.id.tvPrice));
        assertEquals("Yes", text(details, R.id.tvTaxable));
        assertEquals("No", text(details, R.id.tvSupplierHasVat));

        list.getChildAt(0).performClick();
        ItemDetailsActivity cheddar = next(items);
        assertEquals("Dairy", text(cheddar, R.id.tvCategory));
        assertEquals("6001000000049", text(cheddar, R.id.tvBarcode));

        cheddar.findViewById(R.id.btnHome).performClick();
        // Home starts the dashboard and closes the details screen.
        assertEquals(DashboardActivity.class.getName(), shadowOf(cheddar).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cheddar.isFinishing());
        // The first details screen is still open, and its back button only finishes it.
        details.findViewById(R.id.btnBack).performClick();
        assertTrue(details.isFinishing());
    }
}
