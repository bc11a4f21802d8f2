/*
 * Covers the launcher's sign-in screen. A good sign-in stores the session and opens the dashboard,
 * and each rejection shows its message. An update check can lock the screen, and the privacy and
 * terms links open their pages. Update cases are set up through system properties before the
 * launcher starts.
 */
package com.ixvono.omnipos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvono.omnipos.activities.DashboardActivity;
import com.ixvono.omnipos.activities.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.AppHost;

import static com.ixvono.omnipos.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void noUpdate() {
        // Clearing both properties after every test keeps an update case from leaking into later
        // tests in the same JVM.
        System.clearProperty("standin.versionCode");
        System.clearProperty("standin.critical");
    }

    @Test
    public void launcherOpensSignIn() throws Exception {
        Activity screen = AppHost.start();
        assertTrue(screen instanceof Login);
        assertTrue(screen.findViewById(R.id.phoneEmail).isEnabled());
        assertTrue(screen.findViewById(R.id.password).isShown());
        assertTrue(screen.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void signInStoresSessionAndOpensDashboard() throws Exception {
        DashboardActivity dashboard = signIn("admin", "admin123");
        // The admin account belongs to business 1; 0 is only the default for a missing key.
        assertEquals(1, prefs().getInt("businessId", 0));
        assertEquals("admin", prefs().getString("role", null));
        assertFalse(prefs().getString("authToken", "").isEmpty());
        // The business name is shown with a trailing comma.
        assertEquals("Green Valley Mart,", text(dashboard, R.id.tvBusinessName));
        assertEquals("Grace Mwale", text(dashboard, R.id.tvUserName));
    }

    @Test
    public void signInErrorsShowTheirMessages() throws Exception {
        Activity login = AppHost.start();
        // With both fields empty the screen answers at once with a toast, without waiting on the
        // server.
        login.findViewById(R.id.login).performClick();
        assertEquals("Enter username and password", toast());

        for (String[] c : new String[][]{{"admin", "wrong", "Invalid username or password"},
                {"sunrise", "sunrise123", "Business not approved"}}) {
            ((TextView) login.findViewById(R.id.phoneEmail)).setText(c[0]);
            ((TextView) login.findViewById(R.id.password)).setText(c[1]);
            login.findViewById(R.id.login).performClick();
            // Server answers arrive on the main looper, so the loop waits for each toast; the
            // button stays visible after each failure.
            waitFor(() -> c[2].equals(toast()));
            assertTrue(login.findViewById(R.id.login).isShown());
        }
        // None of the failures may open a screen or store a token.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().contains("authToken"));
    }

    @Test
    public void criticalUpdateLocksSignInAndBack() throws Exception {
        // An offered version 2 marked critical must lock the screen.
        System.setProperty("standin.versionCode", "2");
        System.setProperty("standin.critical", "true");
        Activity login = AppHost.start();
        waitFor(() -> "Update Required".equals(dialogTitle()));
        // The sign-in controls stay disabled while the update is required.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        assertFalse(login.findViewById(R.id.phoneEmail).isEnabled());

        // Back is refused with a toast instead of closing the screen.
        login.onBackPressed();
        assertEquals("Update required to continue", toast());
        assertFalse(login.isFinishing());

        // Accepting opens the download page in a view intent and closes the sign-in screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        Intent download = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://vendor.example/download", download.getDataString());
    }

    @Test
    public void updateAlreadyInstalledLeavesSignInOpen() throws Exception {
        System.setProperty("standin.versionCode", "2");
        Application app = RuntimeEnvironment.getApplication();
        // Reports the installed version as 2, equal to the one offered, so no dialog should
        // appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        Activity login = AppHost.start();
        Field link = Login.class.getDeclaredField("updateLink");
        link.setAccessible(true);
        // Waits until the private updateLink holds a non-empty link, which shows the version check
        // has answered. The checks that follow then run after the check, not before it.
        waitFor(() -> {
            try {
                return !"".equals(link.get(login));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(login.findViewById(R.id.login).isEnabled());
        // dialogTitle gives an empty string when no dialog is showing.
        assertEquals("", dialogTitle());
    }

    @Test
    public void privacyAndTermsOpenTheirPages() throws Exception {
        Activity login = AppHost.start();
        login.findViewById(R.id.tvLoginPrivacy).performClick();
        assertEquals("https://vendor.example/privacy", shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.tvLoginTerms).performClick();
        assertEquals("https://vendor.example/terms", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
