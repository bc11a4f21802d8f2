package com.ixvono.omnipos;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.activities.TransactionsActivity;
import com.ixvono.omnipos.classes.CartItem;
import com.ixvono.omnipos.data.SQLiteHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreStandIn;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    private TransactionsActivity screen;

    /** Signs in, records three sales of business 1 (one synced, one by the other cashier) and one of business 2. */
    private void open(String user, String password) throws Exception {
        // Sales saved here carry whichever business id is set on the helper at that moment, so the
        // order of setSessionBusinessId and saveSale calls decides where each sale belongs.
        DashboardActivity dashboard = signIn(user, password);
        SQLiteHelper db = new SQLiteHelper(dashboard);
        db.setSessionBusinessId(1);
        db.saveSale(List.of(new CartItem(1, "White Bread 700g", 25, 2, true, true, 18)), "cash", 50, 2.09, 2, "aaaa1111-cash");
        db.saveSale(List.of(new CartItem(3, "Fresh Milk 1L", 18.5, 1, false, false, 14)), "airtel", 18.5, 0, 2, "bbbb2222-airtel");
        // The fifth argument shows up as the row's C# number; the cashier account sees only the
        // C#2 rows, so this C#1 sale is visible to admin only.
        db.saveSale(List.of(new CartItem(5, "Cola 500ml", 12, 3, true, false, 8.5)), "card", 36, 5.36, 1, "cccc3333-admin");
        // Marks only the cash sale as synced, which is what filters 2 and 3 and the JSON synced
        // field are checked against.
        db.getWritableDatabase().execSQL("UPDATE sales SET synced=1 WHERE sale_uuid='aaaa1111-cash'");
        db.setSessionBusinessId(2);
        // Saved under business 2, so it must never be listed; its 999 total would otherwise break
        // the PDF grand total of 104.50.
        db.saveSale(List.of(), "cash", 999, 0, 2, "dddd4444-other");
        dashboard.findViewById(R.id.tvTxns).performClick();
        screen = next(dashboard);
    }

    /**
     * Returns the method-and-cashier text of each row, not the sale reference. The list is
     * measured and laid out on a 1000 by 5000 area so RecyclerView creates a child for every row,
     * and the texts are sorted so the checks don't depend on display order.
     */
    private List<String> refs() {
        RecyclerView list = screen.findViewById(R.id.recyclerTransactions);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> methods = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            methods.add(((TextView) list.getChildAt(i).findViewById(R.id.tvMethod)).getText().toString());
        }
        methods.sort(null);
        return methods;
    }

    /** The newest export of the given kind in the MediaStore stand-in's Documents/OmniPOS. */
    private static File newestExport(String extension) {
        // Exports from earlier tests stay under target, so the most recently modified match is
        // taken. The folder must exist and hold at least one match, or this fails before
        // returning.
        File[] files = new File(MediaStoreStandIn.ROOT, "Documents/OmniPOS").listFiles((d, n) -> n.endsWith(extension));
        File newest = files[0];
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    /**
     * Positions as the assertions show them: 0 all, 1 a period holding today's sales, 2 unsynced,
     * 3 synced, 4 opens the date pickers.
     */
    private void filter(int position) {
        ((Spinner) screen.findViewById(R.id.spinnerFilter)).setSelection(position);
        waitFor(() -> true);
    }

    @Test
    public void filtersSearchAndRole() throws Exception {
        open("admin", "admin123");
        // Admin sees the three business 1 sales from both cashiers.
        assertEquals(List.of("airtel | C#2", "card | C#1", "cash | C#2"), refs());
        filter(1);
        assertEquals(3, refs().size());
        filter(2);
        // Filter 2 leaves the two unsynced sales and filter 3 only the cash sale marked synced
        // above.
        assertEquals(List.of("airtel | C#2", "card | C#1"), refs());
        filter(3);
        assertEquals(List.of("cash | C#2"), refs());
        filter(0);
        ((TextView) screen.findViewById(R.id.etSearch)).setText("AIRT");
        // Search matches the method regardless of case, and also matches the sale reference, as
        // the next check shows.
        assertEquals(List.of("airtel | C#2"), refs());
        ((TextView) screen.findViewById(R.id.etSearch)).setText("cccc3333");
        assertEquals(List.of("card | C#1"), refs());
    }

    @Test
    public void cashierSeesOwnSalesAndTheirDetails() throws Exception {
        open("cashier", "cashier123");
        assertEquals(List.of("airtel | C#2", "cash | C#2"), refs());
        RecyclerView list = screen.findViewById(R.id.recyclerTransactions);
        ((TextView) screen.findViewById(R.id.etSearch)).setText("aaaa1111");
        // Lays the list out again so that the filtered row exists as child 0 before it is clicked.
        refs();
        list.getChildAt(0).performClick();
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogInfo);
        assertTrue(info.getText().toString().contains("Ref: aaaa1111-cash"));
        TextView line = (TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.containerItems)).getChildAt(0);
        // The line shows quantity 2 at a unit price of 25.
        assertEquals("White Bread 700g x2 @ MWK 25.00", line.getText().toString());
        String totals = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTotals)).getText().toString();
        // The subtotal is the 50 total less the 2.09 passed to saveSale: 50 - 2.09 = 47.91.
        assertTrue(totals, totals.contains("Subtotal: MWK 47.91") && totals.contains("TOTAL: MWK 50.00"));
    }

    /** Picks the start and end dates in the two pickers; a null end cancels the second one. */
    private void pickRange(int[] from, int[] to) {
        // Months are zero-based as in Calendar, so {2001, 11, 31} means 31 December 2001.
        filter(4);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        start.updateDate(from[0], from[1], from[2]);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The end picker opens only after the start date is confirmed, so this waits until the
        // latest dialog is a different one.
        waitFor(() -> ShadowDialog.getLatestDialog() != start);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (to == null) {
            end.cancel();
        } else {
            end.updateDate(to[0], to[1], to[2]);
            end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> !end.isShowing());
    }

    @Test
    public void customRangePicksTwoDatesAndCancelReturnsToAll() throws Exception {
        open("admin", "admin123");
        pickRange(new int[]{2001, 0, 1}, new int[]{2001, 11, 31});
        // All seeded sales are dated today, so a range in 2001 lists none.
        assertEquals(0, refs().size());
        filter(0);
        java.util.Calendar today = java.util.Calendar.getInstance();
        int[] now = {today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH)};
        // A one-day range of today still lists all three, so the end date takes in that whole day.
        pickRange(now, now);
        assertEquals(3, refs().size());

        filter(0);
        pickRange(new int[]{2001, 0, 1}, null);
        // Cancelling the end picker resets the spinner to position 0 and lists all sales again.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerFilter)).getSelectedItemPosition());
        assertEquals(3, refs().size());
    }

    @Test
    public void jsonExportHoldsTheListedSalesWithTheirLines() throws Exception {
        open("cashier", "cashier123");
        screen.findViewById(R.id.btnExportJsonList).performClick();
        assertEquals("JSON saved to Documents/OmniPOS", toast());
        File newest = newestExport(".json");
        JSONObject report = new JSONObject(Files.readString(newest.toPath()));
        assertEquals("ALL", report.getString("filter_applied"));
        JSONArray sales = report.getJSONArray("sales_data");
        // The cashier export holds only that cashier's two sales; the loop finds the synced cash
        // sale among them and fails if it is absent.
        assertEquals(2, sales.length());
        for (int i = 0; i < 2; i++) {
            JSONObject sale = sales.getJSONObject(i);
            if (!sale.getString("uuid").equals("aaaa1111-cash")) continue;
            JSONObject line = sale.getJSONArray("items_sold").getJSONObject(0);
            assertEquals("White Bread 700g", line.getString("item_name"));
            // The line total is 2 x 25 = 50.
            assertEquals(50.0, line.getDouble("line_total"), 0);
            assertEquals(1, sale.getInt("synced"));
            return;
        }
        fail("sale missing");
    }

    @Test
    public void pdfExportWritesTheReport() throws Exception {
        open("admin", "admin123");
        screen.findViewById(R.id.btnExportPdfList).performClick();
        assertEquals("PDF saved to Documents", toast());
        File newest = newestExport(".pdf");
        // ISO-8859-1 maps each byte to one char, so text in the PDF can be searched as a string.
        String pdf = Files.readString(newest.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("(Green Valley Mart)"));
        assertTrue(pdf.contains("(Report Type: ALL)"));
        assertTrue(pdf.contains("(  - Cola 500ml \\(x3\\) @ MWK 12.00)"));
        // The grand total is 50 + 18.5 + 36 = 104.50 over business 1 only.
        assertTrue(pdf.contains("(GRAND TOTAL: MWK 104.50)"));
    }
}
