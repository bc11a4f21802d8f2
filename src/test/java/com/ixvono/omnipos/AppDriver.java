package com.ixvono.omnipos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.data.SQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.AppHost;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does, from its launcher screen, against the server's stand-in. */
public final class AppDriver {

    /** Runs the main looper, where Volley and the worker threads answer, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that `from` started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs in from the launcher screen and waits for the dashboard's own syncs on opening. */
    public static DashboardActivity signIn(String user, String password) throws Exception {
        Activity login = AppHost.start();
        ((TextView) login.findViewById(R.id.phoneEmail)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        DashboardActivity dashboard = next(login);
        waitFor(() -> ShadowToast.showedToast("POS Items Synced") && prefs().contains("lastSyncTime"));
        return dashboard;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("omnipos", Context.MODE_PRIVATE);
    }

    /** The first column of the first row the app's database gives for sql. */
    public static double query(String sql) {
        try (Cursor c = new SQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The title of the latest dialog, or "" when none shows. */
    public static String dialogTitle() {
        AlertDialog d = dialog();
        TextView title = d == null || !d.isShowing() ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
