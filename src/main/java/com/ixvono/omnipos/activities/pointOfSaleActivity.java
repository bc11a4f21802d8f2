/*
 * Runs a point-of-sale screen where items are found by typing a barcode or name, or by the back
 * camera feeding frames to an ML Kit barcode scanner. Found items go into an in-memory cart after
 * being checked against stock in the local SQLite helper. Every cart change goes through
 * calculateTotals, which refreshes the total views and stores gross, net VAT and included output
 * VAT in fields that checkout reads later. Checkout picks a payment method, saves the sale, shows
 * a printable HTML receipt built from the still-filled cart, then empties the cart and starts a
 * full sync. Pull-to-refresh also syncs and then clears the cart.
 */
package com.ixvono.omnipos.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.ixvono.omnipos.R;
import com.ixvono.omnipos.classes.CartAdapter;
import com.ixvono.omnipos.classes.CartItem;
import com.ixvono.omnipos.classes.SearchAdapter;
import com.ixvono.omnipos.classes.SyncManager;
import com.ixvono.omnipos.data.Item;
import com.ixvono.omnipos.data.SQLiteHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Cart, scan gate and last computed totals are plain instance state. Camera frames, Task
 * listeners, dialogs and the posted sync callbacks all touch them on the main thread.
 */
public class pointOfSaleActivity extends BaseActivity {


    /**
     * VAT contained in the gross prices of taxable cart lines, as last computed. The receipt shows
     * it and derives its subtotal as finalGross minus this value.
     */
    double finalOutputVAT = 0.0;
    private PreviewView cameraPreview;

    /**
     * Stays 0 when the preference is absent, and is handed to the database helper as the session
     * business.
     */
    private int businessId;          // From SharedPreferences
    private int loggedInUserId;

    private TextInputEditText etBarcode, etQuantity;

    private RecyclerView rvSearchResults, rvCart;
    private SearchAdapter searchAdapter;

    private SwipeRefreshLayout swipeRefresh;

    TextView btnClearCart;

    private SQLiteHelper dbHelper;
    private SyncManager syncManager;

    private static final String PREFS_NAME = "omnipos";


    private CartAdapter cartAdapter;
    private List<CartItem> cartList = new ArrayList<>();
    private MediaPlayer barcodeBeep;

    /**
     * Gate for camera frames. It is cleared when a scan hits or misses and set again only by a
     * delayed handler, so a barcode held in view is not added on every frame.
     */
    private boolean isScanning = true;
    private final double VAT_RATE = 0.175;
    private TextView tvVAT, tvTotal, tvItemName, tvItemPrice, tvCartCount, tvSubTotal;
    private MaterialButton btnAddToCart, btnCheckout;
    private BarcodeScanner scanner;

    private List<Item> searchList = new ArrayList<>();
    /**
     * Gross total and the VAT left after subtracting supplier input VAT, as last computed by
     * calculateTotals. finishSale passes both to saveSale, so they must be current before
     * checkout.
     */
    private double finalGross = 0.0, finalVat = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_of_sale);


        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnClearCart = findViewById(R.id.btnClearCart);

        dbHelper = new SQLiteHelper(this);
        syncManager = new SyncManager(this);

        barcodeBeep = MediaPlayer.create(this, R.raw.barcodesound);


        // Views must be bound before setupCart and setupSearchListeners, which attach adapters and
        // listeners to them.
        initViews();
        setupCart();
        setupSearchListeners();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        businessId = prefs.getInt("businessId", 0);
        loggedInUserId = prefs.getInt("userId", 0);

        // Camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 the permission is granted at install, so the runtime request is only
            // made on newer versions. The answer arrives in onRequestPermissionsResult under
            // request code 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        } else {
            startCamera();
        }

        // Set session
        dbHelper.setSessionBusinessId(businessId);


        // A pull runs a full sync. On success it empties the cart, so any unsold items are
        // discarded. On failure only the spinner is stopped and the cart is kept.
        swipeRefresh.setOnRefreshListener(() -> {

            syncManager.performFullSync(new SyncManager.SyncCallback() {

                @Override
                public void onSyncComplete() {

                    // Posted to the main thread because the cart list, adapter and views are
                    // changed here.
                    runOnUiThread(() -> {
                    cartList.clear();
                    cartAdapter.notifyDataSetChanged();

                    calculateTotals();
                    clearInputs();

                    swipeRefresh.setRefreshing(false);

                    Toast.makeText(
                            pointOfSaleActivity.this,
                            "POS Synced & Refreshed",
                            Toast.LENGTH_SHORT
                    ).show();
                    });
                }

                @Override
                public void onSyncFailed(String error) {

                    runOnUiThread(() ->
                            swipeRefresh.setRefreshing(false)
                    );
                }
            });
        });



        btnClearCart.setOnClickListener(v -> {
            // With an empty cart the confirmation dialog is not shown at all.
            if (cartList.isEmpty()) return;

            new AlertDialog.Builder(this)
                    .setTitle("Clear Cart")
                    .setMessage("Remove all items?")
                    .setPositiveButton("Yes", (d, w) -> {
                        cartList.clear();
                        cartAdapter.notifyDataSetChanged();
                        calculateTotals();
                        clearInputs();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });


        // The scanner only reports the formats listed here. It is closed in onDestroy.
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E
                        ,Barcode.FORMAT_CODE_128,Barcode.FORMAT_CODE_39, Barcode.FORMAT_QR_CODE)
                .build());


        // Pulls categories and items when the screen opens. Both callbacks are empty, so nothing
        // on screen reacts to the outcome.
        syncManager.syncCategoriesAndItems(new SyncManager.ItemSyncCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    private void initViews() {
        cameraPreview = findViewById(R.id.cameraPreview);
        etBarcode = findViewById(R.id.etBarcode);
        etQuantity = findViewById(R.id.etQuantity);
        rvCart = findViewById(R.id.rvCart);
        tvCartCount = findViewById(R.id.tvCartCount);
        tvSubTotal = findViewById(R.id.tvSubTotal);
        tvVAT = findViewById(R.id.tvVAT);
        tvTotal = findViewById(R.id.tvTotal);
        tvItemName = findViewById(R.id.tvItemName);
        tvItemPrice = findViewById(R.id.tvItemPrice);
        btnAddToCart = findViewById(R.id.btnAddToCart);
        btnCheckout = findViewById(R.id.btnCheckout);

        btnAddToCart.setOnClickListener(v -> handleManualAdd());
        btnCheckout.setOnClickListener(v -> showCheckoutDialog());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvSearchResults = findViewById(R.id.rvSearchResults);
        // Setting the text fires the barcode watcher, which may show the results list again, and
        // hiding the list afterwards leaves it closed. When the item has no barcode, its name goes
        // into the field, so handleManualAdd can still find it through the name search.
        searchAdapter = new SearchAdapter(searchList, selectedItem -> {
            etBarcode.setText(selectedItem.barcode != null ? selectedItem.barcode : selectedItem.name);
            tvItemName.setText(selectedItem.name);
            int stock = dbHelper.getItemStock(selectedItem.id);
            tvItemPrice.setText(String.format("MWK %,.2f | Stock: %d", selectedItem.price, stock));
            rvSearchResults.setVisibility(View.GONE);
        });
        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResults.setAdapter(searchAdapter);
    }

    private void setupCart() {
        // The callback gets the row position. The line is removed from the shared list, then
        // totals and the adapter are refreshed.
        cartAdapter = new CartAdapter(cartList, pos -> {
            cartList.remove(pos);
            calculateTotals();
            cartAdapter.notifyDataSetChanged();
        });
        rvCart.setLayoutManager(new LinearLayoutManager(this));
        rvCart.setAdapter(cartAdapter);



        // Pull-to-refresh is enabled only when the cart cannot scroll further up, so scrolling the
        // cart back to its top does not trigger a sync.
        rvCart.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                swipeRefresh.setEnabled(
                        !recyclerView.canScrollVertically(-1)
                );
            }
        });
    }

    private void setupSearchListeners() {
        etBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Fewer than two characters after trimming hides the results and leaves the name
                // and price labels as they were.
                String text = s.toString().trim();
                if (text.length() < 2) {
                    rvSearchResults.setVisibility(View.GONE);
                    return;
                }

                // An exact barcode match wins and shows name, price and current stock. Otherwise a
                // search fills the dropdown, and if it finds nothing the labels read "No match".
                Item bestMatch = dbHelper.getItemByBarcode(text);

                if (bestMatch != null) {
                    tvItemName.setText(bestMatch.name);
                    int currentStock = dbHelper.getItemStock(bestMatch.id);
                    tvItemPrice.setText(String.format("MWK %,.2f | Stock: %d", bestMatch.price, currentStock));
                    rvSearchResults.setVisibility(View.GONE);
                } else {
                    List<Item> results = dbHelper.searchItems(text);
                    if (!results.isEmpty()) {
                        searchAdapter.update(results);
                        rvSearchResults.setVisibility(View.VISIBLE);
                    } else {

                        rvSearchResults.setVisibility(View.GONE);
                        tvItemName.setText("No match");
                        tvItemPrice.setText("-");
                    }
                }
            }
        });
    }

    /**
     * Adds whatever is in the barcode field, which may be a barcode or a name picked from search.
     */
    private void handleManualAdd() {
        String barcode = etBarcode.getText().toString().trim();
        String qtyStr = etQuantity.getText().toString().trim();

        int qty;
        try {
            // An empty field means quantity 1. Non-numeric text or a value of 0 or less shows the
            // quantity dialog and adds nothing.
            qty = qtyStr.isEmpty() ? 1 : Integer.parseInt(qtyStr);
            if (qty <= 0) {
                showQuantityError();
                return;
            }
        } catch (Exception e) {
            showQuantityError();
            return;
        }

        // Falls back to the first search hit, so a partial name adds whichever item the search
        // returns first.
        Item item = dbHelper.getItemByBarcode(barcode);
        if (item == null) {
            List<Item> searchResults = dbHelper.searchItems(barcode);
            if (!searchResults.isEmpty()) item = searchResults.get(0);
        }

        if (item == null) {
            Toast.makeText(this, "Item not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // First-pass stock check on the requested amount alone. addToCart checks again against
        // what is already in the cart.
        int currentStock = dbHelper.getItemStock(item.id);
        if (currentStock <= 0) {
            showOutOfStockDialog(item.name);
            return;
        }
        if (qty > currentStock) {
            showStockAlert(item.name, currentStock);
            return;
        }

        addToCart(item, qty);

        clearInputs();
        rvSearchResults.setVisibility(View.GONE);
    }

    private void showStockAlert(String itemName, int stock) {
        new AlertDialog.Builder(this)
                .setTitle("Stock Alert")
                .setMessage("Only " + stock + " units of " + itemName + " available.")
                .setPositiveButton("OK", null)
                .show();
    }

    private void clearInputs() {
        etBarcode.setText("");
        etQuantity.setText("1");
        tvItemName.setText("-");
        tvItemPrice.setText("-");
    }

    /**
     * Also called from the camera path with quantity 1, so it reads stock itself rather than
     * trusting the caller.
     */
    private void addToCart(Item item, int qty) {
        int currentStock = dbHelper.getItemStock(item.id);

        if (currentStock <= 0) {
            showOutOfStockDialog(item.name);
            return;
        }

        // An item already in the cart gets its quantity increased instead of a second line. For
        // example, with stock 5 and 3 in the cart, adding 3 gives 6, which is over 5, so the alert
        // shows and the line stays at 3.
        for (CartItem c : cartList) {
            if (c.getItemId() == item.id) {
                int newQty = c.getQuantity() + qty;
                if (newQty > currentStock) {
                    showStockAlert(item.name, currentStock);
                    return;
                }
                c.setQuantity(newQty);
                calculateTotals();
                cartAdapter.notifyDataSetChanged();
                return;
            }
        }

        // Only reached for a new line, where the requested quantity alone must fit in stock.
        if (qty > currentStock) {
            showStockAlert(item.name, currentStock);
            return;
        }

        cartList.add(new CartItem(item.id, item.name, item.price, qty, item.taxable,item.supplierHasVat,item.orderPrice));
        calculateTotals();
        cartAdapter.notifyDataSetChanged();

        // Scrolls so the newly added line at the end is visible.
        if (cartList.size() > 0) {
            rvCart.smoothScrollToPosition(cartList.size() - 1);
        }
    }

    /**
     * Prices are treated as VAT-inclusive at 17.5%. For example, price 117.50 × 2 gives gross
     * 235.00 and output VAT 235.00 − 235.00/1.175 = 35.00. With a VAT-registered supplier at order
     * price 58.75 × 2 = 117.50, input VAT is 17.50, so 17.50 goes into totalVat. The screen shows
     * subtotal 200.00, VAT 35.00 and total 235.00.
     */
    private void calculateTotals() {
        double totalGross = 0;


        double totalVat = 0;
        double totalOutputVat = 0;

        for (CartItem item : cartList) {
            double itemGross = item.getPrice() * item.getQuantity();
            totalGross += itemGross;

            if (item.isTaxable()) {
                // Extracts the VAT already inside the gross amount rather than adding VAT on top.
                double outputVat = itemGross - (itemGross / 1.175);

                double inputVat = 0.0;

                if (item.isSupplierHasVat()) {
                    // Input VAT comes only from suppliers flagged as charging VAT, using the order
                    // price times the quantity sold.
                    double supplierGross = item.getOrderPrice()* item.getQuantity();
                    inputVat = supplierGross - (supplierGross / 1.175);
                }

                double pushVat = outputVat - inputVat;

                // Where input VAT exceeds output VAT, the line adds zero instead of reducing the
                // net VAT of other lines.
                if (pushVat < 0) pushVat = 0;

                totalVat += pushVat;
                totalOutputVat += outputVat;
            }

        }
        // Untaxed lines add to the gross but not to the VAT, so they pass into the subtotal whole.
        double subTotal = totalGross - totalOutputVat;

        tvCartCount.setText(String.format(Locale.getDefault(), "Current Cart (%d)", cartList.size()));
        tvSubTotal.setText(String.format(Locale.getDefault(), "Subtotal: MWK %,.2f", subTotal));
        tvVAT.setText(String.format(Locale.getDefault(), "VAT (Included): MWK %,.2f", totalOutputVat));
        tvTotal.setText(String.format(Locale.getDefault(), "Total: MWK %,.2f", totalGross));

        // Stored for finishSale and generateReceiptHtml. Views and fields are updated together on
        // every call.
        finalGross = totalGross;
        finalVat = totalVat;
        finalOutputVAT = totalOutputVat;
    }

    /**
     * Turns the dialog labels into the stored method codes. Any label not listed, including
     * "Cash", maps to "cash".
     */
    private String mapPaymentMethodForDb(String paymentMethod) {
        String method = "cash";

        switch (paymentMethod) {
            case "Tnm Mpamba":
                method = "tnm";
                break;

            case "Airtel Money":
                method = "airtel";
                break;

            case "Bank Card":
                method = "card";
                break;
        }

        return method;
    }



    private void showCheckoutDialog() {
        if (cartList.isEmpty()) {
            Toast.makeText(this, "Cart is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] methods = {"Cash", "Airtel Money", "Tnm Mpamba", "Bank Card"};

        // Tapping a row finishes the sale at once with that label. Dismissing the dialog leaves
        // the cart unchanged.
        new AlertDialog.Builder(this) .setTitle("Select Payment Method")
                    .setItems(methods, (d, w) -> finishSale(methods[w]))
                    .show();

    }

    private void finishSale(String paymentMethod) {

        // A random UUID serves as the invoice number, so repeated attempts never reuse one.
        String uniqueInvoiceNo = UUID.randomUUID().toString();

        String methodForDb = mapPaymentMethodForDb(paymentMethod);
        if (!dbHelper.saveSale(
                cartList,
                methodForDb,
                finalGross,
                finalVat,
                loggedInUserId,
                uniqueInvoiceNo
        )) {
            // The cart stays, so the sale can be tried again.
            Toast.makeText(this, "Sale could not be saved", Toast.LENGTH_LONG).show();
            return;
        }

        // The receipt is built before the cart is cleared because generateReceiptHtml reads
        // cartList and the stored totals. The current time in milliseconds is shown as the receipt
        // number and used in the print job name.
        showReceipt(System.currentTimeMillis(), paymentMethod);

        // Clearing goes through calculateTotals, so the stored totals drop to zero along with the
        // cart.
        cartList.clear();
        calculateTotals();
        cartAdapter.notifyDataSetChanged();

        // Pushes the saved sale with a full sync. Both callbacks are empty, so a sync failure is
        // not reported here.
        syncManager.performFullSync(new SyncManager.SyncCallback() {
            @Override
            public void onSyncComplete() {

            }

            @Override
            public void onSyncFailed(String error) {

            }
        });

        Toast.makeText(this, "Sale Completed Successfully", Toast.LENGTH_LONG).show();
    }


    /**
     * The same WebView is shown in the dialog and handed to the print framework, so what prints is
     * the rendered receipt.
     */
    private void showReceipt(long saleId, String method) {
        WebView webView = new WebView(this);
        String html = generateReceiptHtml(saleId, method);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        new AlertDialog.Builder(this).setTitle("Receipt Generated").setView(webView)
                .setPositiveButton("Print", (d, w) -> {
                    // PrintManager opens the system print flow with default attributes; the job
                    // name carries the receipt number.
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    String jobName = "OmniPOS_Receipt_" + saleId;
                    printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * Business details come from preferences and are cleaned through checkNull. The logo URL is
     * not cleaned, only replaced when null or empty. Line items and totals come from the current
     * cart and stored totals, so this must run before the cart is cleared.
     */
    private String generateReceiptHtml(long saleId, String method) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        String businessName = checkNull(prefs.getString("businessName", ""));
        String businessAddress = checkNull(prefs.getString("businessAddress", ""));
        String businessPhone = checkNull(prefs.getString("businessPhone", ""));
        String businessEmail = checkNull(prefs.getString("businessEmail", ""));
        String businessTpin = checkNull(prefs.getString("businessTpin", ""));
        String logoUrl = prefs.getString("logoUrl", "");
        String cashierName = checkNull(prefs.getString("fullName", "User"));

        // A logo that was never stored falls back to a fixed image address.
        if (logoUrl == null || logoUrl.isEmpty()) {
            logoUrl = "https://shop.example:10000/uploads/logos/logo.PNG";
        }

        StringBuilder itemsHtml = new StringBuilder();

        // One table row per cart line, with unit price and line total at two decimals.
        for (CartItem item : cartList) {
            double lineTotal = item.getPrice() * item.getQuantity();

            itemsHtml.append("<tr>").append("<td style='padding:5px 0;'>").append(item.getName()).append("</td>").append("<td align='center'>").append(item.getQuantity()).append("</td>").append("<td align='right'>").append(String.format("%.2f", item.getPrice())).append("</td>").append("<td align='right'>").append(String.format("%.2f", lineTotal)).append("</td>").append("</tr>");
        }

        return "<html><body style='font-family:Arial, sans-serif; padding:10px; color:#333;'>" + "<div style='text-align: center; margin-bottom: 10px;'>" + // Logo Image
                "    <img src='" + logoUrl + "' style='max-width: 80px; height: auto; margin-bottom: 5px;'>" + "    <h4 style='margin: 0; text-transform: uppercase;'>" + businessName + "</h4>" + "    <p style='font-size: 11px; margin: 2px 0;'>" + businessAddress + "<br>" + (businessEmail.isEmpty() ? "" : businessEmail + " | ") + businessPhone + "<br>" + (businessTpin.isEmpty() ? "" : "<strong>TPIN: " + businessTpin + "</strong>") + "    </p>" + "</div>" + "<hr style='border-top: 1px dashed #000;'>" + "<div style='font-size: 11px; margin-bottom: 10px;'>" + "    <p style='margin: 2px 0;'><strong>Receipt:</strong> #" + saleId + "</p>" + "    <p style='margin: 2px 0;'><strong>Date:</strong> " + new Date().toLocaleString() + "</p>" + "    <p style='margin: 2px 0;'><strong>Cashier:</strong> " + cashierName + "</p>" + "</div>" + "<table style='width: 100%; font-size: 11px; border-collapse: collapse;'>" + "    <thead>" + "        <tr style='border-bottom: 1px solid #000;'>" + "            <th align='left'>Item</th>" + "            <th>Qty</th>" + "            <th align='right'>Price</th>" + "            <th align='right'>Total</th>" + "        </tr>" + "    </thead>" + "    <tbody>" + itemsHtml.toString() + "</tbody>" + "</table>" + "<hr style='border-top: 1px dashed #000;'>" + "<div style='text-align: right; font-size: 12px;'>" + "    <p style='margin: 2px 0;'>Subtotal (Excl. VAT): MWK " + String.format("%.2f", (finalGross - finalOutputVAT)) + "</p>" + "    <p style='margin: 2px 0;'>VAT (Included in Price): MWK " + String.format("%.2f", finalOutputVAT) + "</p>" + "    <h3 style='margin: 5px 0; color:#0F5A90;'>TOTAL: MWK " + String.format("%.2f", finalGross) + "</h3>" + "</div>" + "<div style='text-align: center; margin-top: 15px; font-size: 11px;'>" + "    <p>Payment: <strong>" + method.toUpperCase() + "</strong></p>" + "    <p>*** Thank you for shopping with us! ***</p>" + "</div>" + "</body></html>";
    }

    /**
     * Treats both a real null and the literal text "null" in any case as empty, so neither shows
     * on the receipt.
     */
    private String checkNull(String text) {
        return (text == null || text.equalsIgnoreCase("null")) ? "" : text;
    }

    /**
     * Called from onCreate when permission is already held, or from the permission result once
     * granted.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraFuture = ProcessCameraProvider.getInstance(this);

        cameraFuture.addListener(() -> {
            try {
                ProcessCameraProvider provider = cameraFuture.get();
                // Unbinding first keeps a second call from binding the same use cases to the
                // lifecycle twice.
                provider.unbindAll();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());

                // Keeping only the latest frame drops frames that arrive while one is still being
                // scanned instead of queueing them.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // Analysis runs on the main executor, so processImageProxy and the listeners it
                // registers share the main thread with the UI.
                analysis.setAnalyzer(ContextCompat.getMainExecutor(this), this::processImageProxy);

                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception e) {
                Log.e("POS", "Camera Error", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Every path must close the ImageProxy, or analysis stops delivering frames. Early exits close
     * it directly, and the scan path closes it in the completion listener.
     */
    private void processImageProxy(ImageProxy imageProxy) {
        if (!isScanning) { imageProxy.close();

            return;
        }
        android.media.Image mediaImage = imageProxy.getImage();

        if (mediaImage == null) {
            imageProxy.close();
            return;
        }
        // Passes the frame rotation so ML Kit reads barcodes from a rotated camera image
        // correctly.
        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        scanner.process(image) .addOnSuccessListener(barcodes -> {
                    // Only the first barcode found in a frame is used.
                    if (barcodes.size() > 0) { String code = barcodes.get(0).getRawValue();
                        Log.d("POS", "SCANNED: " + code); if (code != null) { Item item = dbHelper.getItemByBarcode(code);
                            if (item != null) {
                                // Scanning pauses before the item is added, so later frames cannot
                                // add it again during the delay.
                                isScanning = false; playScanSound();

                                runOnUiThread(() -> {
                                    tvItemName.setText(item.name);
                                    int currentStock = dbHelper.getItemStock(item.id);
                                    tvItemPrice.setText(String.format("MWK %,.2f | Stock: %d", item.price, currentStock)); if (dbHelper.getItemStock(item.id)  <= 0) { showOutOfStockDialog(item.name);
                                    } else { addToCart(item, 1);
                                    }
                                });
                                // After 1.5 seconds scanning resumes and the barcode field is
                                // cleared. The scanned item still goes through addToCart's stock
                                // checks, and the field text does not decide what is added.
                                new Handler().postDelayed(() -> {

                                    isScanning = true;
                                    etBarcode.setText("");
                                    }, 1500);
                            } else { isScanning = false;
                                // An unknown code keeps scanning paused until the dialog is
                                // confirmed, which cannot be skipped because it is not cancelable.
                                runOnUiThread(() -> showItemNotFoundDialog(code));
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> Log.e("POS", "Scan error", e))
                .addOnCompleteListener(task -> {

                    // Runs after success or failure, so each frame is released exactly once.
                    imageProxy.close();
                });
    }


    private void showItemNotFoundDialog(String scannedCode) {
        new AlertDialog.Builder(this)
                .setTitle("Item Not Found")
                .setMessage("No product found for barcode:\n\n" + scannedCode)
                .setIcon(R.drawable.ic_qr)
                .setCancelable(false)
                .setPositiveButton("OK", (d, w) -> {

                    d.dismiss();

                    // Waits a second after dismissal before scanning resumes, giving time to move
                    // the unknown code out of view.
                    new Handler().postDelayed(() -> {

                        isScanning = true;

                    }, 1000);

                }).show();
    }

    private void showQuantityError() {
        new AlertDialog.Builder(this)
                .setTitle("Invalid Quantity")
                .setMessage("Quantity must be greater than 0.")
                .setPositiveButton("OK", null)
                .show();

    }

    private void showOutOfStockDialog(String itemName) {
        new AlertDialog.Builder(this)
                .setTitle("Out of Stock")
                .setMessage(itemName + " is currently out of stock.")
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        // Starts the camera only for the request made in onCreate and only if it was granted. A
        // denial leaves manual entry as the only input.
        if (reqCode == 100 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    /**
     * If the beep is still playing, it is rewound so a quick second scan restarts the sound
     * instead of being skipped.
     */
    private void playScanSound() {
        if (barcodeBeep != null) {
            if (barcodeBeep.isPlaying()) {
                barcodeBeep.pause();
                barcodeBeep.seekTo(0);
            }
            barcodeBeep.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scanner and the media player. The player field is nulled so playScanSound
        // skips it after release.
        scanner.close();
        if (barcodeBeep != null) {
            barcodeBeep.release();
            barcodeBeep = null;
        }
    }
}
