/*
 * Lists the sales stored in the local SQLite database for the signed-in business, narrowed by
 * role, a status or date filter and a search box, and exports the listed sales as a PDF report or
 * a JSON file under Documents/OmniPOS. Session values read from the "omnipos" preferences in
 * onCreate scope every query and fill the report headers. The spinner, the search box and
 * pull-to-refresh all call loadSales, which refills salesList and installs a fresh adapter. The
 * details dialog and both exports read salesList and then query sale_items for each sale, so they
 * reflect the most recent load. The custom range filter keeps its dates in startDate and endDate,
 * which loadSales uses only when both are set.
 */
package com.ixvono.omnipos.activities;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ixvono.omnipos.R;
import com.ixvono.omnipos.data.SQLiteHelper;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields, so the listeners registered in onCreate and setupFilters share
 * the same filter, dates and list.
 */
public class TransactionsActivity extends BaseActivity {
    // --- UI Components ---
    private SwipeRefreshLayout swipeRefresh;
    private EditText etSearch;
    private RecyclerView recyclerView;
    private ExtendedFloatingActionButton btnHome;
    private Spinner spinnerFilter;

    // --- Data & Session Variables ---
    private SQLiteHelper dbHelper;
    /**
     * Holds the rows of the last query in display order; the adapter, showDetails and both exports
     * read it, so it is cleared and refilled in place rather than replaced.
     */
    private List<Sale> salesList = new ArrayList<>();
    private String role, businessName, cashierName, tpin;
    private int cashierId, businessId;

    // --- Date Filtering State ---
    private boolean isCustomRangeActive = false;
    /**
     * Holds the chosen range as zero-padded yyyy-MM-dd text, the same form SQLite DATE() returns,
     * so BETWEEN compares them in date order; both stay null until a full range is picked.
     */
    private String startDate = null;
    private String endDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        dbHelper = new SQLiteHelper(this);

        // 1. Retrieve all session data
        SharedPreferences prefs = getSharedPreferences("omnipos", MODE_PRIVATE);
        // Defaults apply when no session values were saved; a missing userId or businessId becomes
        // -1, and that value is then bound into every query.
        businessName = prefs.getString("businessName", "Business");
        cashierName = prefs.getString("fullName", "User");
        tpin = prefs.getString("businessTpin", "N/A");
        cashierId  = prefs.getInt("userId", -1);
        businessId = prefs.getInt("businessId", -1);
        role       = prefs.getString("role", "cashier");

        Log.d("SESSION", "Cashier ID: " + cashierId + " | Business ID: " + businessId
                + " | Role: " + role);

        // 2. Initialize Views
        btnHome = findViewById(R.id.btnHome);
        swipeRefresh = findViewById(R.id.swipeRefreshTransactions);
        recyclerView = findViewById(R.id.recyclerTransactions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        etSearch = findViewById(R.id.etSearch);
        spinnerFilter = findViewById(R.id.spinnerFilter);
        ImageButton btnJson = findViewById(R.id.btnExportJsonList);
        ImageButton btnPdf = findViewById(R.id.btnExportPdfList);

        setupFilters();
        // A pull re-runs the query with the current spinner text and search text rather than
        // resetting to ALL; with CUSTOM RANGE selected it reuses the stored dates.
        swipeRefresh.setOnRefreshListener(() -> loadSales(spinnerFilter.getSelectedItem().toString(), etSearch.getText().toString()));

        loadSales("ALL", "");

        btnJson.setOnClickListener(v -> exportFilteredJSON());
        btnPdf.setOnClickListener(v -> exportFilteredPDF());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The button is looked up again on each callback; a downward scroll of more than
                // 10 pixels in one callback collapses it and an upward one of more than 10
                // restores its label, so small movements leave it as it is.
                btnHome = findViewById(R.id.btnHome);
                if (dy > 10 && btnHome.isExtended()) {
                    // Scrolling down: Shrink
                    btnHome.shrink();
                } else if (dy < -10 && !btnHome.isExtended()) {
                    // Scrolling up: Extend
                    btnHome.extend();
                }
            }
        });
        btnHome.setOnClickListener(view -> {
            // If a DashboardActivity is already in the task, CLEAR_TOP removes the activities
            // above it instead of stacking a new copy; finishing this screen as well keeps it from
            // staying behind.
            Intent intent = new Intent(this, DashboardActivity.class);
            // FLAG_ACTIVITY_NEW_TASK + FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish(); // Close Transactions
        });
    }

    private void setupFilters() {
        // The order of this array fixes the spinner positions: position 0 is ALL, which the picker
        // cancel handlers rely on when they reset the selection, and the labels are the exact
        // strings loadSales compares against.
        final String[] filters = {"ALL", "TODAY", "UNSYNCED", "SYNCED", "CUSTOM RANGE"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, filters);
        spinnerFilter.setAdapter(adapter);

        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the array directly because the adapter was built from the same
                // array.
                String selection = filters[pos];
                if (selection.equals("CUSTOM RANGE")) {
                    // Only show picker if we aren't already in the middle of it
                    if (!isCustomRangeActive) {
                        // The flag keeps a second start picker from opening while one is pending;
                        // it is cleared when another filter is chosen or a picker is cancelled.
                        isCustomRangeActive = true;
                        pickDateRange();
                    }
                } else {
                    // Leaving the custom range drops the stored dates, so a later export label or
                    // reload does not reuse them.
                    isCustomRangeActive = false;
                    startDate = null;
                    endDate = null;
                    loadSales(selection, etSearch.getText().toString());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the full query with the current spinner item, so the search
                // narrows the status or date filter rather than replacing it.
                loadSales(spinnerFilter.getSelectedItem().toString(), s.toString());
            }
        });
    }

    /**
     * Opens a start date picker at today's date and, only after a start date is chosen, an end
     * date picker; the query runs only from the end picker.
     */
    private void pickDateRange() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog startPicker = new DatePickerDialog(this, (view, year, month, day) -> {
            // DatePicker months are zero-based, hence month + 1: month index 2 and day 5 become
            // "03" and "05" after padding, matching the text DATE(created_at) yields.
            startDate = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);

            // The end picker opens on the chosen start date; since loadSales runs only after
            // endDate is set, both dates are non-null when it sees CUSTOM RANGE.
            DatePickerDialog endPicker = new DatePickerDialog(this, (v, y, m, d) -> {
                endDate = String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d);
                isCustomRangeActive = true;
                loadSales("CUSTOM RANGE", etSearch.getText().toString());
            }, year, month, day);

            // IMPORTANT: If they cancel the second picker, reset everything!
            endPicker.setOnCancelListener(dialog -> {
                isCustomRangeActive = false;
                // Moving the spinner back to position 0 fires onItemSelected for ALL, which clears
                // the dates and reloads the unfiltered list.
                spinnerFilter.setSelection(0);
            });
            endPicker.show();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        // IMPORTANT: If they cancel the first picker, reset everything!
        startPicker.setOnCancelListener(dialog -> {
            // Cancelling before any start date is picked resets the same way.
            isCustomRangeActive = false;
            spinnerFilter.setSelection(0);
        });
        startPicker.show();
    }

    /**
     * Builds one SELECT from the fixed business scope, the role, the chosen filter and the search
     * text, runs it, copies each row into a Sale and redraws the list; the refresh spinner is
     * shown for the duration.
     */
    private void loadSales(String filter, String search) {
        swipeRefresh.setRefreshing(true);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // 1. Start building the SQL
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM sales WHERE 1=1");
        // The WHERE 1=1 lets every condition start with AND; argsList grows in step with each ?
        // appended, so placeholders and values stay in order and user text reaches SQL only as
        // bound arguments.
        List<String> argsList = new ArrayList<>();

        // 2. ALWAYS filter by the specific Business first
        queryBuilder.append(" AND business_id = ?");
        argsList.add(String.valueOf(businessId));

        // 3. Admins see every sale in the business; cashiers only see their own ID
        if (!"admin".equalsIgnoreCase(role)) {
            // Any role other than "admin" (compared ignoring case), including the default
            // "cashier", is limited to its own cashier_id.
            queryBuilder.append(" AND cashier_id = ?");
            argsList.add(String.valueOf(cashierId));
        }

        // TODAY compares the date part of created_at with the device's local date; ALL, and CUSTOM
        // RANGE while a date is still missing, add no condition here.
        if (filter.equals("TODAY")) {
            queryBuilder.append(" AND DATE(created_at) = DATE('now','localtime')");
        } else if (filter.equals("UNSYNCED")) {
            queryBuilder.append(" AND synced = 0");
        } else if (filter.equals("SYNCED")) {
            queryBuilder.append(" AND synced = 1");
        } else if (filter.equals("CUSTOM RANGE") && startDate != null && endDate != null) {
            // Filter between selected dates
            queryBuilder.append(" AND DATE(created_at) BETWEEN ? AND ?");
            argsList.add(startDate);
            argsList.add(endDate);
        }

        // Typing "mob" binds "%mob%" to both LIKE placeholders, matching any sale whose uuid or
        // payment method contains that text; an empty search adds no clause.
        if (!search.isEmpty()) {
            queryBuilder.append(" AND (sale_uuid LIKE ? OR payment_method LIKE ?)");
            argsList.add("%" + search + "%");
            argsList.add("%" + search + "%");
        }

        // Newest sales come first, which also sets the order of both exports.
        queryBuilder.append(" ORDER BY created_at DESC");

        Log.d("SQL_DEBUG", queryBuilder.toString());
        Log.d("SQL_ARGS", argsList.toString());

        // Execute Query
        Cursor c = db.rawQuery(queryBuilder.toString(), argsList.toArray(new String[0]));

        // Clearing and refilling keeps the list object the adapter and exports read.
        salesList.clear();
        while (c.moveToNext()) {
            Sale s = new Sale();
            s.id = c.getInt(c.getColumnIndexOrThrow("id"));
            s.uuid = c.getString(c.getColumnIndexOrThrow("sale_uuid"));
            s.total = c.getDouble(c.getColumnIndexOrThrow("total"));
            s.vat = c.getDouble(c.getColumnIndexOrThrow("vat_amount"));
            s.discount = c.getDouble(c.getColumnIndexOrThrow("discount"));
            s.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            s.paymentMethod = c.getString(c.getColumnIndexOrThrow("payment_method"));
            s.synced = c.getInt(c.getColumnIndexOrThrow("synced"));
            // getColumnIndex returns -1 instead of throwing when the column is absent, so
            // cashierId then stays 0; the other columns use getColumnIndexOrThrow and stop the
            // load if missing.
            int cIdx = c.getColumnIndex("cashier_id");
            if (cIdx != -1) {
                s.cashierId = c.getInt(cIdx);
            }
            salesList.add(s);
        }
        c.close();
        // A new adapter on every load redraws all rows from salesList without separate change
        // notifications.
        recyclerView.setAdapter(new TransactionsAdapter());
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Shows one sale in a dialog: header facts from the Sale itself, one text line per sold item
     * read fresh from the database, and totals derived from the stored amounts.
     */
    private void showDetails(Sale s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 1. Inflate the details layout
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sale_details, null);

        // 2. Reference the IDs from the layout
        TextView tvInfo = dialogView.findViewById(R.id.tvDialogInfo);
        LinearLayout container = dialogView.findViewById(R.id.containerItems);
        TextView tvTotals = dialogView.findViewById(R.id.tvDialogTotals);

        // 3. Fill Header
        tvInfo.setText(businessName + "\n" +
                "Ref: " + s.uuid + "\n" +
                "Date: " + s.createdAt + "\n" +
                "Cashier: C#" + s.cashierId);

        // 4. Fill Items (Dynamically)
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // sale_id matches Sale.id, the primary key read in loadSales; the inner join leaves out
        // line items whose item_id has no row in items.
        Cursor itemsC = db.rawQuery("SELECT i.name, si.quantity, si.price FROM sale_items si " +
                "JOIN items i ON si.item_id=i.id " +
                "WHERE sale_id=?", new String[]{String.valueOf(s.id)});

        container.removeAllViews(); // Clear previous if any
        while (itemsC.moveToNext()) {
            TextView tv = new TextView(this);
            String name = itemsC.getString(0);
            int qty = itemsC.getInt(1);
            double price = itemsC.getDouble(2);

            tv.setText(name + " x" + qty + " @ MWK " + String.format("%,.2f", price));
            container.addView(tv);
        }
        itemsC.close();

        // 5. Fill Totals
        double subtotal = s.total + s.discount - s.vat;
        // The subtotal is derived by undoing the discount and VAT on the stored total: a total of
        // 1,100.00 with discount 50.00 and VAT 150.00 shows a subtotal of 1,000.00.
        String totalsMsg = "\n" +
                "Subtotal: MWK " + String.format("%,.2f", subtotal) + "\n" +
                "VAT: MWK " + String.format("%,.2f", s.vat) + "\n" +
                "Discount: MWK " + String.format("%,.2f", s.discount) + "\n" +
                "TOTAL: MWK " + String.format("%,.2f", s.total) ;
        tvTotals.setText(totalsMsg);

        // 6. Build the dialog
        builder.setView(dialogView)
                .setPositiveButton("Close", null)
                .show();
    }

    /* --- EXPORT LOGIC --- */

    private void exportFilteredPDF() {
        // Draws the sales in salesList onto A4 pages, each with a header, a row per sale, its item
        // lines and a sub-total, then a grand total, and hands the document to saveFile.
        PdfDocument doc = new PdfDocument();
        Paint p = new Paint();

        // Setup page dimensions (A4 size in points)
        int pageWidth = 595;
        // A4 is 595 by 842 points; every page uses this same PageInfo.
        int pageHeight = 842;
        int pageNumber = 1;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        PdfDocument.Page page = doc.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        // The label comes from the spinner at export time; for CUSTOM RANGE the stored dates are
        // appended.
        String currentFilter = spinnerFilter.getSelectedItem().toString();
        String dateLabel = "Report Type: " + currentFilter;
        if (currentFilter.equals("CUSTOM RANGE")) {
            dateLabel += " (" + startDate + " to " + endDate + ")";
        }

        // Drawing starts at the position the header returns, 145.
        int yPos = drawReportHeader(canvas, p, dateLabel);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        double grandTotal = 0;

        for (Sale sale : salesList) {
            // The grand total sums the totals of the sales currently listed, so it follows the
            // active filter and search.
            grandTotal += sale.total;

            // Check if we need a new page
            if (yPos > 750) {
                // Before each sale, a position past 750 starts a new page with its own header,
                // leaving room for the sale row and some items before the 800 limit below.
                doc.finishPage(page);
                page = doc.startPage(pageInfo);
                canvas = page.getCanvas();
                yPos = drawReportHeader(canvas, p, dateLabel);
            }

            // Sale Row
            p.setFakeBoldText(true);
            p.setTextSize(11);
            // Only the first eight characters of the uuid are printed.
            canvas.drawText(sale.createdAt + " | Ref: " + sale.uuid.substring(0,8) + " | C#" + sale.cashierId, 50, yPos, p);
            // With the header ending at 145, a sale with three items puts its row at 145, items at
            // 163, 178 and 193, its sub-total at 208, and the next sale at 238.
            yPos += 18;

            p.setFakeBoldText(false);
            p.setTextSize(10);
            Cursor items = db.rawQuery("SELECT i.name, si.quantity, si.price FROM sale_items si " +
                    "JOIN items i ON si.item_id=i.id " +
                    "WHERE sale_id=?", new String[]{String.valueOf(sale.id)});

            while (items.moveToNext()) {
                String line = "  - " + items.getString(0) + " (x" + items.getInt(1) + ") @ MWK " +
                        String.format("%,.2f", items.getDouble(2));
                canvas.drawText(line, 70, yPos, p);
                yPos += 15;

                // Within the item loop a position past 800 breaks the page mid-receipt; remaining
                // items continue under a fresh header at 145.
                if (yPos > 800) { // Handle multiple pages for long receipts
                    doc.finishPage(page);
                    page = doc.startPage(pageInfo);
                    canvas = page.getCanvas();
                    yPos = drawReportHeader(canvas, p, dateLabel);
                }
            }
            items.close();

            // Sale Subtotal in PDF
            p.setFakeBoldText(true);
            canvas.drawText("Sub-Total: MWK " + String.format("%,.2f", sale.total), 380, yPos, p);
            yPos += 30;
        }

        // Final Grand Total Section
        if (yPos > 780) { doc.finishPage(page); page = doc.startPage(pageInfo); canvas = page.getCanvas(); yPos = drawReportHeader(canvas, p, dateLabel); }
        // Past 780 the grand total moves to a new page first; the rule is drawn 10 below the last
        // content and the total 25 below the rule, in red, which the shared Paint keeps until
        // drawReportHeader sets black again.
        yPos += 10;
        p.setColor(Color.RED);
        p.setStrokeWidth(2);
        canvas.drawLine(50, yPos, 545, yPos, p);
        p.setTextSize(14);
        canvas.drawText("GRAND TOTAL: MWK " + String.format("%,.2f", grandTotal), 50, yPos + 25, p);

        // The last page must be finished before saveFile writes the document; the millisecond
        // timestamp gives each export its own file name.
        doc.finishPage(page);
        saveFile(doc, "Omnipos_Report_" + System.currentTimeMillis() + ".pdf");
    }

    /**
     * The same Paint carries settings from earlier drawing, so the header sets color, weight and
     * size itself; it draws business name, contact line, TPIN with cashier and the filter label,
     * and returns 145, 95 below its top line at 50.
     */
    private int drawReportHeader(Canvas canvas, Paint p, String dateRangeLabel) {
        SharedPreferences prefs = getSharedPreferences("omnipos", MODE_PRIVATE);
        int y = 50;

        // Header
        p.setColor(Color.BLACK);
        p.setFakeBoldText(true);
        p.setTextSize(16);
        canvas.drawText(businessName, 50, y, p);

        p.setFakeBoldText(false);
        p.setTextSize(10);
        // Address and phone fall back to empty text, leaving only the " | Phone: " separator when
        // neither is saved.
        String address = prefs.getString("businessAddress", "");
        String phone = prefs.getString("businessPhone", "");
        canvas.drawText(address + " | Phone: " + phone, 50, y + 20, p);
        canvas.drawText("TPIN: " + tpin + " | Cashier: " + cashierName, 50, y + 35, p);

        p.setFakeBoldText(true);
        p.setColor(Color.BLUE); // Highlight the filter label
        canvas.drawText(dateRangeLabel, 50, y + 55, p);

        p.setColor(Color.BLACK);
        p.setStrokeWidth(1);
        canvas.drawLine(50, y + 65, 545, y + 65, p);

        return y + 95; // Return the starting Y for content
    }

    /**
     * Creates a PDF entry in the shared Documents/OmniPOS collection through MediaStore and writes
     * the document into it.
     */
    private void saveFile(PdfDocument doc, String fileName) {
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/OmniPOS");
            // insert returns the content Uri of the new entry; when it returns null nothing is
            // written and no message is shown, but the finally block still closes the document.
            Uri u = getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
            if (u != null) {
                // try-with-resources closes the stream before the success message appears.
                try (OutputStream o = getContentResolver().openOutputStream(u)) { doc.writeTo(o); }
                Toast.makeText(this, "PDF saved to Documents", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("PDF_EXPORT", "Error: " + e.getMessage());
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally { doc.close(); }
    }

    /**
     * Builds one JSON object holding business metadata, the filter in use and every listed sale
     * with its item lines, then writes it to Documents/OmniPOS the same way the PDF is saved.
     */
    private void exportFilteredJSON() {
        try {
            JSONObject root = new JSONObject();

            // Root Metadata
            root.put("business_name", businessName);
            root.put("business_id", businessId);
            root.put("tpin", tpin);
            root.put("generated_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            root.put("filter_applied", spinnerFilter.getSelectedItem().toString());
            // org.json removes a key put with a null value, so start_date and end_date appear only
            // after a range is picked.
            root.put("start_date", startDate);
            root.put("end_date", endDate);

            JSONArray salesArray = new JSONArray();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            for (Sale sale : salesList) {
                JSONObject saleObj = new JSONObject();

                saleObj.put("uuid", sale.uuid);
                saleObj.put("date", sale.createdAt);
                saleObj.put("total", sale.total);
                saleObj.put("vat", sale.vat);
                saleObj.put("discount", sale.discount);
                saleObj.put("payment_method", sale.paymentMethod);
                saleObj.put("cashier_id", sale.cashierId);
                saleObj.put("synced", sale.synced);

                // Get Items for THIS specific sale
                JSONArray itemsArray = new JSONArray();
                Cursor c = db.rawQuery("SELECT i.name, si.quantity, si.price FROM sale_items si " +
                        "JOIN items i ON si.item_id=i.id " +
                        "WHERE sale_id=?", new String[]{String.valueOf(sale.id)});

                while (c.moveToNext()) {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("item_name", c.getString(0));
                    itemObj.put("qty", c.getInt(1));
                    itemObj.put("unit_price", c.getDouble(2));
                    // line_total is computed here rather than read from the database: quantity 3
                    // at 250.00 gives 750.0.
                    itemObj.put("line_total", c.getInt(1) * c.getDouble(2));
                    itemsArray.put(itemObj);
                }
                c.close();

                saleObj.put("items_sold", itemsArray);
                salesArray.put(saleObj);
            }

            root.put("sales_data", salesArray);

            // Save as File
            String fileName = "Omnipos_Data_" + System.currentTimeMillis() + ".json";
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/OmniPOS");

            Uri u = getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
            if (u != null) {
                OutputStream o = getContentResolver().openOutputStream(u);
                // Indented with 4 spaces for readability
                String jsonString = root.toString(4);
                o.write(jsonString.getBytes());
                o.close();
                Toast.makeText(this, "JSON saved to Documents/OmniPOS", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("JSON_EXPORT", "Error: " + e.getMessage());
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /* --- ADAPTER --- */

    class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.VH> {
        /**
         * Each row is inflated from item_transaction and attached to the parent only by the
         * RecyclerView.
         */
        public VH onCreateViewHolder(ViewGroup p, int t) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_transaction, p, false)); }
        public void onBindViewHolder(VH h, int pos) {
            Sale s = salesList.get(pos);
            h.tvTotal.setText("MWK " + String.format("%,.2f", s.total));
            h.tvDate.setText(s.createdAt);
            h.tvPayment.setText(s.paymentMethod + " | C#" + s.cashierId);
            // A synced value of 1 shows green "Synced"; any other value shows orange "Pending".
            h.tvStatus.setText(s.synced == 1 ? "Synced" : "Pending");
            h.tvStatus.setTextColor(s.synced == 1 ? Color.GREEN : Color.parseColor("#FF9800"));
            // The lambda captures this row's Sale, so a tap opens the details of the sale bound at
            // that moment.
            h.itemView.setOnClickListener(v -> showDetails(s));
        }
        /**
         * The count reads salesList directly, so it changes only when loadSales refills the list
         * and sets a new adapter.
         */
        public int getItemCount() { return salesList.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvTotal, tvDate, tvStatus, tvPayment;
            VH(View v) {
                super(v);
                tvTotal = v.findViewById(R.id.tvTotal);
                tvDate = v.findViewById(R.id.tvDate);
                tvStatus = v.findViewById(R.id.tvStatus);
                tvPayment = v.findViewById(R.id.tvMethod);
            }
        }
    }

    /**
     * Plain holder filled by loadSales; cashierId keeps 0 when the cashier_id column is absent.
     */
    class Sale {
        int id, cashierId; String uuid, createdAt, paymentMethod, cashierName; double total, vat, discount; int synced;
    }
}
