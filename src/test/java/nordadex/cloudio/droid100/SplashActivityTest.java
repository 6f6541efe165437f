/*
 * Covers SplashActivity's launch path: it stores the device id that JobTest put into
 * Settings.Secure along with a device type, then after a three-second delay shows
 * LanguageBundleFragment when the app is logged out, or starts MainActivity and finishes when it
 * is logged in.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import nordadex.cloudio.droid100.fragments.LanguageBundleFragment;

public class SplashActivityTest extends JobTest {

    @Test
    public void launcherSavesTheDeviceAndShowsLanguageBundlesAfterThreeSecondsWhenLoggedOut() {
        SplashActivity splash = launch();
        assertEquals(DEVICE_ID, app.getDeviceSerialNumber());
        // The type is "android_tablet" even under the default configuration, with no screen
        // qualifiers.
        assertEquals("android_tablet", app.getDeviceType());

        // 2900 ms and then another 100 ms bracket the delay: nothing is shown at 2.9 s and the
        // fragment is there at exactly 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.splash_container));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.splash_container) instanceof LanguageBundleFragment);
    }

    @Test
    public void launcherOpensMainActivityAfterThreeSecondsWhenLoggedIn() {
        // The flag is set before launch so SplashActivity reads it when it starts.
        app.setLoggedInState(true);
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertStarted(MainActivity.class, nextStarted(splash));
        assertTrue(splash.isFinishing());
        // A logged-in launch never adds the language fragment.
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.splash_container));
    }
}
