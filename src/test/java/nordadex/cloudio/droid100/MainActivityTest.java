/*
 * Checks MainActivity after a real log-in against the stub server. The phone drawer and the tablet
 * radio menu both switch the fragment in content_frame, Home shows its promo tiles, and push
 * registration runs on a worker thread and reports back on the main thread. Each test goes through
 * startLoggedIn, so the log-in has finished and startMain has waited for the device check loader
 * to go away before anything is asserted.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import nordadex.cloudio.droid100.fragments.HomeFragment;
import nordadex.cloudio.droid100.fragments.MoviesFragment;
import nordadex.cloudio.droid100.fragments.TvFragment;

public class MainActivityTest extends JobTest {

    /**
     * Logs in first so MainActivity finds the app logged in; the intent is a plain explicit one
     * with no push extras.
     */
    private MainActivity startLoggedIn() {
        logIn("anna@example.com", "secret1");
        return startMain(new Intent(app, MainActivity.class));
    }

    /**
     * Builds a fresh row from the adapter instead of reading the row on screen, so the colour
     * reflects the adapter's current selection without a layout pass.
     */
    private static int textColor(ListView drawer, int position) {
        return ((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.menu_text_view)).getCurrentTextColor();
    }

    @Test
    public void phoneDrawerHasSevenEntriesHighlightsTheActiveOneAndSwitchesContent() {
        MainActivity main = startLoggedIn();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Seven rows; position 0 is TV, the content shown first, and position 1 is Movies.
        assertEquals(7, drawer.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TvFragment);
        int selected = main.getResources().getColor(R.color.sidemenu_text_color_selected);
        int plain = main.getResources().getColor(R.color.sidemenu_text_color);
        assertEquals(selected, textColor(drawer, 0));
        assertEquals(plain, textColor(drawer, 1));

        tap(drawer, 1);
        // The fragment switch is committed to the main looper, so it must be run before
        // content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoviesFragment);
        assertEquals("Movies", main.getSupportActionBar().getTitle());
        assertEquals(plain, textColor(drawer, 0));
        assertEquals(selected, textColor(drawer, 1));
    }

    /**
     * The large-land qualifier makes Robolectric load the large landscape resources, where the
     * layout shows the radio menu.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void tabletMenuEnablesTheContentButtonsAndSwitchesContent() {
        MainActivity main = startLoggedIn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
        RadioGroup menu = (RadioGroup) main.findViewById(R.id.radioGroupMenu);
        // In this menu the Home button is hidden while the seven content buttons are shown and
        // enabled.
        assertEquals(View.GONE, menu.findViewWithTag("Home").getVisibility());
        for (String tag : new String[] {"TV", "Movies", "Shows", "Series", "Music", "EPG", "Profile"}) {
            RadioButton button = (RadioButton) menu.findViewWithTag(tag);
            assertTrue(tag, button.isEnabled() && button.getVisibility() == View.VISIBLE);
        }
        // TV is checked at start, matching the TvFragment in content_frame.
        assertEquals(R.id.radioButton_tv, menu.getCheckedRadioButtonId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TvFragment);

        ((RadioButton) menu.findViewWithTag("Movies")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MoviesFragment);
    }

    @Test
    public void homeShowsFivePromoTiles() {
        MainActivity main = startLoggedIn();
        // switchFragment takes the same tag strings the tablet menu's buttons carry.
        main.switchFragment("Home");
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TwoWayView tiles = (TwoWayView) home.getView().findViewById(R.id.listViewItemsPromo);
        assertEquals(5, tiles.getAdapter().getCount());
        assertEquals("Home", main.getSupportActionBar().getTitle());
    }

    @Test
    public void pushRegistrationSendsTheIdFromTheMainThreadAndStoresItForThisAppVersion() throws InterruptedException {
        List<Runnable> registration = new ArrayList<>();
        // AsyncTask bodies are queued into the list instead of run, so the test can run the first
        // queued one, the registration, on a real separate thread.
        ShadowPausedAsyncTask.overrideExecutor(registration::add);
        MainActivity main = startLoggedIn();
        Thread worker = new Thread(registration.get(0));
        worker.start();
        // Joining makes sure the worker's part has finished before the loader manager is checked.
        worker.join();
        // the worker hands the send to the main thread, which owns the loader manager
        assertNull(main.getSupportLoaderManager().getLoader(MainActivity.REGISTER_GCM_LOADER_ID));
        // waitFor idles the main looper, which runs the send the worker posted; the toast shows
        // that the server answered.
        waitFor("the push registration", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The device is registered for GCM.", ShadowToast.getTextOfLatestToast());
        // The registration id is stored under PROPERTY_REG_ID in the private preferences file
        // named "MainActivity".
        assertFalse(main.getSharedPreferences("MainActivity", 0).getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
    }
}
