/*
 * Signs a user in against the server and records the session in the "omnipos" preferences that
 * other screens read. On create it tries to update the security provider, reads the sign-in and
 * update-check URLs from string resources, and starts a version check. If the server reports a
 * higher versionCode, the form is disabled, isUpdateRequired blocks loginUser, and a dialog that
 * cannot be cancelled sends the user to the update link. loginUser posts the trimmed credentials
 * as JSON; success stores the token, ids, role and business details and opens the dashboard, while
 * failure maps the HTTP status to a message.
 */
package com.ixvono.omnipos.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.security.ProviderInstaller;
import com.ixvono.omnipos.R;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Login extends BaseActivity {

    /**
     * ItemsActivity reads "businessId" from the same preferences file.
     */
    public static final String PREFS_NAME = "omnipos";

    private String BASE_URL;
    private String UPDATE_URL;

    private GifImageView loader;
    private EditText phoneEmail, password;
    private Button loginBtn;
    private TextView createAccount, tvPrivacy, tvTerms, forgotPass;

    private SharedPreferences prefs;
    private RequestQueue queue;

    /**
     * These three are set only by a successful update check; until that answer arrives, or if the
     * check fails, they stay false and empty and sign-in is allowed.
     */
    private boolean isUpdateRequired = false;
    private boolean isCriticalUpdate = false;
    private String updateLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ✅ Install a newer security provider if needed
        try {
            // installIfNeeded throws when Google Play services are missing or need repair;
            // catching this keeps the screen usable either way.
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace(); // Not fatal, just log
        }

        setContentView(R.layout.sign_in);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        queue = Volley.newRequestQueue(this);
        BASE_URL = this.getResources().getString(R.string.signin_url_live);
        UPDATE_URL = this.getResources().getString(R.string.check_update_live);

        loader = findViewById(R.id.progressBar);
        phoneEmail = findViewById(R.id.phoneEmail);
        password = findViewById(R.id.password);
        loginBtn = findViewById(R.id.login);
        createAccount = findViewById(R.id.createaccount);
        tvPrivacy = findViewById(R.id.tvLoginPrivacy);
        tvTerms = findViewById(R.id.tvLoginTerms);
        forgotPass = findViewById(R.id.forgot_password);

        // Check for updates first
        checkAppUpdate();

        loginBtn.setOnClickListener(v -> loginUser());
        tvPrivacy.setOnClickListener(v -> openUrl("https://vendor.example/privacy"));
        tvTerms.setOnClickListener(v -> openUrl("https://vendor.example/terms"));
    }

    // =====================================================
    // CHECK FOR APP UPDATES
    // =====================================================
    private void checkAppUpdate() {
        // With no update URL configured, no check is made and the form stays enabled.
        if (UPDATE_URL == null || UPDATE_URL.isEmpty()) return;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                UPDATE_URL,
                null,
                response -> {
                    try {
                        // A response without success=true changes nothing.
                        if (!response.optBoolean("success", false)) return;

                        // versionCode and url are required: if either is missing, getInt or
                        // getString throws before any flag is set, and the exception is only
                        // logged.
                        int latestVersionCode = response.getInt("versionCode");
                        updateLink = response.getString("url");
                        isCriticalUpdate = response.optBoolean("isCritical", false);
                        // A reported versionCode above the installed one locks the form and shows
                        // the update dialog.
                        int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        // With a server value of 12 and installed 11 the form locks; with 11 and
                        // 11 nothing happens.
                        if (latestVersionCode > currentVersion) {
                            isUpdateRequired = true;
                            loginBtn.setEnabled(false);
                            phoneEmail.setEnabled(false);
                            password.setEnabled(false);
                            showUpdateDialog();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> { /* Ignore version check errors */ }
        );

        // 10-second timeout with zero retries, so a slow server leaves the form enabled after one
        // attempt.
        request.setRetryPolicy(
                new DefaultRetryPolicy(10000, 0, 1.0f)
        );

        queue.add(request);
    }

    private void showUpdateDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle("Update Required");
        builder.setMessage("A new version of OmniPOS is available. You must update to continue using the app.");
        // Back and outside taps cannot close it; only "Update Now" does.
        builder.setCancelable(false);

        builder.setPositiveButton("Update Now", (dialog, which) -> {
            openUrl(updateLink);
            // A critical update closes every activity in this task. Otherwise the screen stays
            // open, but the fields remain disabled and isUpdateRequired stays true.
            if (isCriticalUpdate) {
                finishAffinity(); // Exit app completely for critical updates
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // =====================================================
    // LOGIN
    // =====================================================
    private void loginUser() {
        // Also covers the Enter key or any other route into loginUser, not only the disabled
        // button.
        if (isUpdateRequired) {
            Toast.makeText(this, "Please update the app to continue", Toast.LENGTH_LONG).show();
            return;
        }

        String username = phoneEmail.getText().toString().trim();
        // Both fields are trimmed, so surrounding spaces in the password are removed before
        // sending.
        String pass = password.getText().toString().trim();

        if (username.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }

        loader.setVisibility(View.VISIBLE);
        // Hiding the button while the request is pending prevents a second submission; each
        // outcome below shows it again.
        loginBtn.setVisibility(View.GONE);

        try {
            JSONObject jBody = new JSONObject();
            jBody.put("username", username);
            jBody.put("password", pass);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    BASE_URL,
                    jBody,
                    response -> {
                        loader.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);

                        try {
                            // token, userId, businessId and role are required; a missing one
                            // throws before anything is saved, so no partial session is stored.
                            String token = response.getString("token");
                            int userId = response.getInt("userId");
                            int businessId = response.getInt("businessId");
                            String role = response.getString("role");
                            // The remaining profile fields are optional and become "" when absent.
                            String fullName = response.optString("fullName");
                            String businessName = response.optString("businessName");
                            String businessAddress = response.optString("businessAddress");
                            String businessPhone = response.optString("businessPhone");
                            String businessEmail = response.optString("businessEmail");
                            String businessTpin = response.optString("businessTpin");
                            String logoUrl = response.optString("logoUrl");

                            // 🔥 Save to SharedPreferences

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("authToken", token);
                            editor.putInt("userId", userId);
                            editor.putInt("businessId", businessId);
                            editor.putString("role", role);
                            editor.putString("fullName", fullName);
                            editor.putString("businessName", businessName);
                            editor.putString("businessAddress", businessAddress);
                            editor.putString("businessPhone", businessPhone);
                            editor.putString("businessEmail", businessEmail);
                            editor.putString("businessTpin", businessTpin);
                            editor.putString("logoUrl", logoUrl);
                            // apply writes to disk in the background, but the new values are
                            // visible at once to the dashboard reading the same preferences.
                            editor.apply();

                            Toast.makeText(this, "Login Successful", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(Login.this, DashboardActivity.class));
                            // Finishing removes the login screen, so Back from the dashboard does
                            // not return here.
                            finish();

                        } catch (Exception e) {
                            Toast.makeText(this, "Login response error", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        loader.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);
                        String msg = "Login failed";
                        // networkResponse is null when no HTTP reply came, such as on a timeout or
                        // with no connection; status codes other than 401, 403 and 500 keep "Login
                        // failed".
                        if (error.networkResponse != null) {
                            int code = error.networkResponse.statusCode;
                            if (code == 401) msg = "Invalid username or password";
                            else if (code == 403) msg = "Business not approved";
                            else if (code == 500) msg = "Server error";
                        } else {
                            msg = "No internet connection";
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
            );

            // 15-second timeout with one retry. With a backoff multiplier of 1.0, Volley lengthens
            // the retry's timeout to 30 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            queue.add(request);

        } catch (Exception e) {
            // Restores the button if building the request body or the request fails.
            loader.setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    // =====================================================
    // BACK BUTTON
    // =====================================================
    @Override
    public void onBackPressed() {
        // Back is blocked only when the update is both required and critical; a non-critical
        // update still lets the user leave.
        if (isUpdateRequired && isCriticalUpdate) {
            Toast.makeText(this, "Update required to continue", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    private void openUrl(String url) {
        try {
            // If no app can handle the link, startActivity throws and the user sees a toast
            // instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
        }
    }
}
