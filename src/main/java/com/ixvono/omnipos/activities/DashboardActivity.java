/*
 * Shows the home screen of the point-of-sale app. It reads the session (business, user and role)
 * from the private preferences file, queries the local SQLite sales table for summary figures, and
 * opens the item, selling and transaction screens. Two syncs run through SyncManager: an inventory
 * download and a full sales sync. Each reports back by callback and moves its view work onto the
 * UI thread. Manual syncs sit behind one shared non-cancelable dialog held in progressDialog,
 * while the swipe, onCreate and onResume paths sync silently, and the figures are rebuilt from the
 * database after each successful sync.
 */
package com.ixvono.omnipos.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.ixvono.omnipos.R;
import com.ixvono.omnipos.classes.SyncManager;
import com.ixvono.omnipos.data.SQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DashboardActivity extends BaseActivity {

    /**
     * Name of the private preferences file that holds the session keys, the last sync time and any
     * pending crash report; logout clears the whole file.
     */
    private static final String PREFS_NAME = "omnipos";
    /**
     * Session values are loaded once in onCreate; both default to 0 when the keys are absent, and
     * the queries then filter on 0.
     */
    private int businessId;
    private int loggedInUserId;
    /**
     * Only the value "admin", in any letter case, widens the dashboard totals to the whole
     * business; every other value, including the default "cashier", limits them to the logged-in
     * user's own sales.
     */
    private String role;

    private TextView tvBusinessName, tvUserName, tvSales, tvTxns, tvTxnsNotSynced, tvLastSync;
    private SQLiteHelper dbHelper;
    private SyncManager syncManager;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * A single loading dialog reused by showLoading, so a second manual sync updates the open
     * dialog instead of stacking another one.
     */
    private AlertDialog progressDialog;

    private final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // 1. Immediate Crash Reporting Check
        checkAndSendCrashReport();

        // 2. Initialize regular components
        dbHelper = new SQLiteHelper(this);
        syncManager = new SyncManager(this);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        businessId = prefs.getInt("businessId", 0);
        loggedInUserId = prefs.getInt("userId", 0);
        role = prefs.getString("role", "cashier");

        // Hands the stored business id to the helper before any query in this screen runs.
        dbHelper.setSessionBusinessId(businessId);

        String userName = prefs.getString("fullName", "User");
        String businessName = prefs.getString("businessName", "Business");

        tvBusinessName = findViewById(R.id.tvBusinessName);
        tvUserName = findViewById(R.id.tvUserName);
        tvSales = findViewById(R.id.tvSales);
        tvTxns = findViewById(R.id.tvTxns);
        tvTxnsNotSynced = findViewById(R.id.tvTxnsnotsynced);
        tvLastSync = findViewById(R.id.tvLastSync);
        swipeRefresh = findViewById(R.id.swipeRefreshDashboard);

        tvBusinessName.setText(businessName + ",");
        tvUserName.setText(userName);

        MaterialCardView itemsCard = findViewById(R.id.openItems);
        MaterialCardView sellCard = findViewById(R.id.openPos);
        MaterialCardView syncCard = findViewById(R.id.itemsSync);
        MaterialCardView syncSalesCard = findViewById(R.id.syncSales);
        ImageButton btnLogout = findViewById(R.id.btnLogout);
        Button btnRefresh = findViewById(R.id.btnrefresh);

        // First fill comes from local data only; the syncs started below refresh it again when
        // they succeed.
        loadDashboardData();

        // A swipe reloads the figures at once and starts both syncs; the spinner is cleared
        // immediately rather than when the syncs end, and the silent sales sync reloads the
        // figures again on success.
        swipeRefresh.setOnRefreshListener(() -> {
            loadDashboardData();
            silentSyncSales();
            syncCategories();
            swipeRefresh.setRefreshing(false);
        });

        // This button only re-reads the database and starts no sync.
        btnRefresh.setOnClickListener(v -> loadDashboardData());

        itemsCard.setOnClickListener(v ->
                startActivity(new Intent(this, ItemsActivity.class)));

        sellCard.setOnClickListener(v ->
                startActivity(new Intent(this, pointOfSaleActivity.class)));

        // --- Items sync behind a non-cancelable loading dialog ---
        syncCard.setOnClickListener(v -> {
            // The dialog opens before the asynchronous call, so the user cannot interact until a
            // callback hides it.
            showLoading("Syncing Data", "Downloading latest inventory...");
            syncManager.syncCategoriesAndItems(new SyncManager.ItemSyncCallback() {
                @Override
                public void onComplete() {
                    // View and dialog changes are posted with runOnUiThread, which also runs them
                    // at once if the callback is already on the main thread.
                    runOnUiThread(() -> {
                        updateLastSync();
                        loadDashboardData();
                        hideLoading();
                        Toast.makeText(DashboardActivity.this, "Sync Successful", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onFailed(String message) {
                    runOnUiThread(() -> {
                        hideLoading();
                        // Retry calls performClick on the card, so its own listener runs again:
                        // the loading dialog reappears and the whole download repeats.
                        new AlertDialog.Builder(DashboardActivity.this)
                                .setTitle("Sync Error")
                                .setMessage(message)
                                .setPositiveButton("Retry", (d, w) -> syncCard.performClick())
                                .setNegativeButton("Dismiss", null)
                                .show();
                    });
                }
            });
        });

        syncSalesCard.setOnClickListener(v -> {
            // Only exceptions thrown while starting the sync land here; a rejected sync comes back
            // through onSyncFailed instead.
            try {
                syncSales();
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Error syncing sales", Toast.LENGTH_SHORT).show();
            }
        });

        btnLogout.setOnClickListener(v -> confirmLogout());

        // Support / Link
        findViewById(R.id.tvWebsite).setOnClickListener(v -> {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pos-vendor.example"));
            startActivity(myIntent);
        });

        // Starts an inventory download on creation without a dialog; its result appears only as a
        // toast.
        syncCategories();

        tvTxns.setOnClickListener(v -> {
            Intent getTransactions = new Intent(DashboardActivity.this, TransactionsActivity.class);
            startActivity(getTransactions);
        });
    }

    /**
     * If the dialog is already open, only its title and text change; otherwise a new
     * non-cancelable one is built, so Back presses and outside taps cannot close it and only
     * hideLoading can.
     */
    private void showLoading(String title, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        } else {
            progressDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .create();
            progressDialog.show();
        }
    }

    /**
     * Posts the message change to the main thread, but only when the dialog is open at the time of
     * the call.
     */
    private void updateLoadingMessage(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(() -> progressDialog.setMessage(msg));
        }
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so both the success and the
     * failure paths can call it.
     */
    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs three aggregate queries on the sales table and writes the results straight into text
     * views, so it has to run on the main thread.
     */
    private void loadDashboardData() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Calculate Total Sales
        Cursor cSales;
        // All three queries use the same role test to choose between a business-wide filter and a
        // per-cashier filter, so the three figures always cover the same set of sales.
        if ("admin".equalsIgnoreCase(role)) {
            cSales = db.rawQuery("SELECT IFNULL(SUM(total),0) FROM sales WHERE business_id=?",
                    new String[]{String.valueOf(businessId)});
        } else {
            cSales = db.rawQuery("SELECT IFNULL(SUM(total),0) FROM sales WHERE business_id=? AND cashier_id=?",
                    new String[]{String.valueOf(businessId), String.valueOf(loggedInUserId)});
        }
        // IFNULL turns the NULL that SUM returns when no rows match into 0, and the moveToFirst
        // check guards the cursor, so an empty table shows 0.
        double totalSales = cSales.moveToFirst() ? cSales.getDouble(0) : 0;
        cSales.close();

        // Total Transactions
        Cursor cTxns;
        if ("admin".equalsIgnoreCase(role)) {
            cTxns = db.rawQuery("SELECT COUNT(*) FROM sales WHERE business_id=?",
                    new String[]{String.valueOf(businessId)});
        } else {
            cTxns = db.rawQuery("SELECT COUNT(*) FROM sales WHERE business_id=? AND cashier_id=?",
                    new String[]{String.valueOf(businessId), String.valueOf(loggedInUserId)});
        }
        int totalTxns = cTxns.moveToFirst() ? cTxns.getInt(0) : 0;
        cTxns.close();

        // Unsynced Transactions
        Cursor cUnsynced;
        if ("admin".equalsIgnoreCase(role)) {
            cUnsynced = db.rawQuery("SELECT COUNT(*) FROM sales WHERE business_id=? AND synced=0",
                    new String[]{String.valueOf(businessId)});
        } else {
            cUnsynced = db.rawQuery("SELECT COUNT(*) FROM sales WHERE business_id=? AND cashier_id=? AND synced=0",
                    new String[]{String.valueOf(businessId), String.valueOf(loggedInUserId)});
        }
        int unsyncedTxns = cUnsynced.moveToFirst() ? cUnsynced.getInt(0) : 0;
        cUnsynced.close();

        // The figure gets thousands grouping and two decimals in the device locale; for example,
        // 1234567.5 becomes 1,234,567.50 in a locale that uses commas and dots.
        tvSales.setText("MWK " + String.format(Locale.getDefault(), "%,.2f", totalSales));
        tvTxns.setText("Transactions: " + totalTxns);
        tvTxnsNotSynced.setText("Not synced: " + unsyncedTxns);
    }

    /**
     * Downloads categories and items without a dialog; success and failure are each reported only
     * as a short toast, and failures are also logged.
     */
    private void syncCategories() {
        syncManager.syncCategoriesAndItems(new SyncManager.ItemSyncCallback() {
            @Override public void onComplete() {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, "POS Items Synced", Toast.LENGTH_SHORT).show());
            }
            @Override public void onFailed(String message) {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, "Sync failed: " + message, Toast.LENGTH_SHORT).show());
                Log.e("SyncError", message);
            }
        });
    }

    /**
     * Manual full sync behind the loading dialog; success refreshes the figures and the last-sync
     * label, and failure shows the returned message in a rejection dialog.
     */
    private void syncSales() {
        showLoading("Syncing Sales", "Validating stock with server...");

        syncManager.performFullSync(new SyncManager.SyncCallback() {
            @Override
            public void onSyncComplete() {
                runOnUiThread(() -> {
                    hideLoading();
                    loadDashboardData();
                    updateLastSync();
                    Toast.makeText(DashboardActivity.this, "Sync Successful", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSyncFailed(String message) {
                runOnUiThread(() -> {
                    hideLoading();
                    showSyncErrorDialog(message);
                });
            }
        });
    }

    /**
     * Same full sync with no dialog or toast; only success updates the figures and the last-sync
     * label, and a failure leaves the screen as it was.
     */
    private void silentSyncSales() {
        syncManager.performFullSync(new SyncManager.SyncCallback() {
            @Override
            public void onSyncComplete() {
                runOnUiThread(() -> {
                    loadDashboardData();
                    updateLastSync();
                });
            }

            @Override
            public void onSyncFailed(String message) {
                runOnUiThread(() -> {
                });
            }
        });
    }

    /**
     * Appends a fixed hint about stock levels below the message passed in from the sync failure.
     */
    private void showSyncErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Sync Rejected")
                .setMessage(message + "\n\nPlease check your stock levels online or adjust the transaction.")
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows the stored lastSyncTime, or Never when the key is absent; nothing in this class writes
     * that key, so the label shows whatever value the preference holds at call time.
     */
    private void updateLastSync() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastSync = prefs.getString("lastSyncTime", "Never");
        tvLastSync.setText("Last Sync: " + lastSync);
    }

    /**
     * Confirming clears every key in the preferences file, including the session, the last sync
     * time and any pending crash report, then opens the login screen and finishes this one.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", (d, w) -> {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
                    Intent i = new Intent(this, Login.class);
                    startActivity(i);
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Looks for crash text saved under pending_crash_report and, if found, offers to email it;
     * either button removes the key, so the prompt appears only once for each saved report.
     */
    private void checkAndSendCrashReport() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String crashLog = prefs.getString("pending_crash_report", null);

        if (crashLog != null) {
            new AlertDialog.Builder(this)
                    .setTitle("OmniPOS Recovered")
                    .setMessage("The app closed unexpectedly. Would you like to send a diagnostic report to support?")
                    .setPositiveButton("Send Report", (d, w) -> {
                        prefs.edit().remove("pending_crash_report").apply();
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@pos-vendor.example"});
                        // businessId is read when the button is tapped, after onCreate has loaded
                        // it, even though this method runs before the preferences are read.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OmniPOS Crash Report - ID: " + businessId);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, crashLog);
                        // If starting the chooser throws, a toast is shown instead; by then the
                        // report key has already been removed.
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
                        } catch (Exception ex) {
                            Toast.makeText(this, "No email app found.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Ignore", (d, w) -> prefs.edit().remove("pending_crash_report").apply())
                    .show();
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen; it reloads the figures and
        // starts both syncs so that data changed on other screens appears.
        super.onResume();
        loadDashboardData();
        syncCategories();
        silentSyncSales();
    }
}
