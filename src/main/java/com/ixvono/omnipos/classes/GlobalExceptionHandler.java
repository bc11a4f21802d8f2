/*
 * Replaces the default crash behaviour for a thread. On an uncaught exception it builds a text
 * report with the stack trace, the stored business and user ids and device details. It saves that
 * report in the "omnipos" preferences under pending_crash_report, then starts DashboardActivity in
 * a new cleared task and kills the current process. Only one report is kept, since each crash
 * overwrites the previous one under the same key.
 */
package com.ixvono.omnipos.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixvono.omnipos.activities.DashboardActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public GlobalExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // 1. Build the Professional Crash Report
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        // 2. Fetch User context from existing SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("omnipos", Context.MODE_PRIVATE);
        // Both ids fall back to 0 when the keys are absent, so a report showing 0 means no stored
        // id was found.
        int businessId = prefs.getInt("businessId", 0);
        int userId = prefs.getInt("userId", 0);

        // 3. Format the "Developer-Friendly" String
        StringBuilder report = new StringBuilder();
        report.append("--- OMNIPOS CRASH REPORT ---\n");
        report.append("Date: ").append(new Date().toString()).append("\n");
        report.append("Business ID: ").append(businessId).append("\n");
        report.append("User ID: ").append(userId).append("\n");
        report.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        report.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        report.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n");
        report.append("---------------------------\n");
        report.append("ERROR DETAILS:\n");
        report.append(stackTrace);

        // 4. Save to SharedPreferences temporarily
        // commit writes before the process is killed below.
        prefs.edit().putString("pending_crash_report", report.toString()).commit();

        // 5. Restart the app on the dashboard in a fresh task
        Intent intent = new Intent(context, DashboardActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK drops
        // the crashed activity stack, so the dashboard starts on its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        // 6. Kill current process
        android.os.Process.killProcess(android.os.Process.myPid());
        // This is a second way to end the process if killProcess returns.
        System.exit(1);
    }
}
