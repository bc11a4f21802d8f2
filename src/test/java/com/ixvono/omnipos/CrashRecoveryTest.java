/*
 * Checks crash recovery end to end. It signs in, then calls the default uncaught-exception handler
 * directly and checks the stored report and the restart intent to the dashboard. It then checks
 * the dashboard's one-time offer to mail the report, and that the offer is gone once used. The
 * common base screen installs the handler when a screen is created, so the sign-in must come
 * first.
 */
package com.ixvono.omnipos;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ixvono.omnipos.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashRecoveryTest {

    /** Keeps the handler's System.exit from ending the test JVM. */
    @SuppressWarnings("removal")
    private static void crash(Throwable error) {
        // The previous manager is kept so the finally block can restore it for the tests that run
        // later.
        SecurityManager before = System.getSecurityManager();
        // Allows every permission except exit, which becomes a SecurityException carrying the
        // status. The test JVM must permit setting a security manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            // Reaching this line means the handler returned without calling System.exit.
            fail("the handler returned");
        } catch (SecurityException exit) {
            // The handler must exit with status 1; any other status fails here.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void crashStoresReportAndDashboardOffersItOnce() throws Exception {
        signIn("admin", "admin123");
        crash(new IllegalStateException("till drawer jammed"));

        String report = prefs().getString("pending_crash_report", "");
        assertTrue(report.contains("Business ID: 1\nUser ID: 1\n"));
        assertTrue(report.contains("IllegalStateException: till drawer jammed"));
        // The restart is started from the handler's application context, so it is recorded on the
        // application rather than on a screen.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // Masks the flags so that other flags on the intent do not matter; both of these must be
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        DashboardActivity dashboard = open(restart);
        assertEquals("OmniPOS Recovered", dialogTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // The dashboard starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent mail = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@pos-vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("OmniPOS Crash Report - ID: 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending removes the pending report, which keeps the second dashboard below from offering
        // it again.
        assertFalse(prefs().contains("pending_crash_report"));

        open(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        assertNotEquals("OmniPOS Recovered", dialogTitle());
    }
}
