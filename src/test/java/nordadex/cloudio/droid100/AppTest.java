/*
 * Checks that App writes its session to "app_preferences" and reads it back when onCreate runs
 * again. The other case checks that logout clears the stored session except the suspension flag.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session kept in "app_preferences". */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Under RobolectricTestRunner each test gets a fresh application, here cast to App.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private void setSession() {
        app.setConsumerId("7");
        app.setDeviceId("device-7");
        app.setDeviceType("android_tablet");
        app.setLoggedInState(true);
        app.setSuspensionState(true);
    }

    @Test
    public void sessionSurvivesANewStart() {
        setSession();
        // Calling onCreate again re-reads the stored values, so the assertions pass only if the
        // setters wrote them through.
        app.onCreate();
        assertEquals("7", app.getConsumerId());
        assertEquals("device-7", app.getDeviceSerialNumber());
        assertEquals("android_tablet", app.getDeviceType());
        assertTrue(app.isLoggedIn());
        assertTrue(app.isSuspended());
    }

    @Test
    public void logoutClearsAllButTheSuspensionAlsoForTheNextStart() {
        setSession();
        app.logout();
        // Reloading after logout shows the stored values were cleared as well, not only the
        // in-memory ones.
        app.onCreate();
        assertEquals("", app.getConsumerId());
        assertEquals("", app.getDeviceSerialNumber());
        assertEquals("", app.getDeviceType());
        assertFalse(app.isLoggedIn());
        // The suspension flag is the one value logout keeps.
        assertTrue(app.isSuspended());
    }
}
