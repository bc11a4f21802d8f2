package standin;

import android.app.Activity;
import android.content.Intent;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here, in place of a device, which can't be had: it starts the server's stand-in,
 * does the part of a device that Robolectric leaves out (creating the content providers that the
 * manifest declares, a MediaStore for the exports, a speaker, and a camera that sees nothing until a
 * run or test calls CameraStandIn.show), and opens the launcher screen resolved from
 * the manifest. Run as the app's start: mvn -B test -Dtest=AppHost (it stays up for
 * -Dstandin.upSeconds, default 5, handling the app's messages).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the app as a user does, from its launcher entry. */
    public static Activity start() throws Exception {
        PosServer.start();
        try {
            Robolectric.setupContentProvider(MlKitInitProvider.class);
        } catch (IllegalStateException alreadyInitialized) {
            // ML Kit's context is per process, and the JVM outlives one test's app.
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        CameraStandIn.reset();
        // The speaker: any sound plays, for the beep's length.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(100, 0));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launcher).setup().get();
    }

    @Test
    public void run() throws Exception {
        Activity screen = start();
        System.out.println("Started " + screen.getClass().getName() + ": " + screen.getTitle());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("standin.upSeconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
