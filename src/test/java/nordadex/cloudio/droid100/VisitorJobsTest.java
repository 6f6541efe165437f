/*
 * Walks a logged-out visitor through SplashActivity's fragments against the stub server: themes,
 * then a theme's bundles, then one bundle's details with its promo video and buy buttons, then the
 * register info screen. The private helpers chain these steps, each tapping a list item and
 * waiting until the next fragment sits in splash_container with its content visible, because the
 * fragments load their data on background threads. One test stops the server to see how a failed
 * request is shown.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nordadex.cloudio.droid100.fragments.BundleFragment;
import nordadex.cloudio.droid100.fragments.ChannelsFragment;
import nordadex.cloudio.droid100.fragments.LanguageBundleFragment;
import nordadex.cloudio.droid100.fragments.RegisterInfoFragment;

/** What a visitor who is not logged in sees, from the launcher to the subscribe info. */
public class VisitorJobsTest extends JobTest {

    @Test
    public void languageBundlesShowTheServersThemes() {
        SplashActivity splash = showLanguages();
        // The stub server offers three themes, listed in this order.
        assertEquals(Arrays.asList("English", "German", "Spanish"), names(splash, R.id.listView_language_bundles));
    }

    @Test
    public void languageBundlesServerErrorShowsOkDialog() {
        // The URL is read before stop and written back after, so the app still requests the same
        // address with nothing listening there.
        String deadUrl = System.getProperty("server.url");
        server.stop();
        System.setProperty("server.url", deadUrl);
        launch();
        // The themes are only requested once the three-second splash delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the error dialog", () -> latestDialogMessage() != null);
        // A failed request shows the app's generic error string, not a message from the server.
        assertEquals(app.getString(R.string.error), latestDialogMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only button is the neutral one, labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void tappingAThemeShowsItsBundles() {
        // Theme 0 is English, the first of the three.
        SplashActivity splash = showBundles(showLanguages(), 0);
        assertEquals("English bundles", ((TextView) splash.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(Arrays.asList("English Basic", "English Premium"), names(splash, R.id.listView_bundles));
    }

    @Test
    public void tappingABundleShowsItsDetails() {
        SplashActivity splash = showEnglishBasic();
        assertEquals("English Basic", text(splash, R.id.textView_title));
        assertEquals("News and sport in English.", text(splash, R.id.textView_description));
        assertEquals("$9.99 month", text(splash, R.id.textView_price_month));
        // The year price comes out as 99.0, with the decimal kept.
        assertEquals("$99.0 year", text(splash, R.id.textView_price_year));
        assertEquals("First month free", text(splash, R.id.textView_promotion));
        // Each of these four parts shows for English Basic: monthly price, yearly price, promotion
        // and promo video.
        for (int id : new int[] {R.id.month_layout, R.id.year_layout, R.id.textView_promotion, R.id.promo_video_layout}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        assertEquals(Arrays.asList("News 24", "Sport One"), names(splash, R.id.twoWayViewAvailableChannels));
        // The channels included and the extra channels fill two separate grids.
        assertEquals(Arrays.asList("Kids Club"), names(splash, R.id.twoWayViewExtraChannels));
    }

    @Test
    public void watchPromoPlaysThePromoUrl() {
        SplashActivity splash = showEnglishBasic();
        splash.findViewById(R.id.button_watch_promo_video).performClick();
        Intent started = nextStarted(splash);
        assertStarted(VideoViewActivity.class, started);
        // The promo button starts the player with the bundle's promo stream as streaming_url.
        assertEquals("http://streams.example/promo/english-basic.m3u8", started.getStringExtra("streaming_url"));
    }

    @Test
    public void buyShowsRegisterInfoWhoseButtonsActivateOrGoBack() {
        SplashActivity splash = showEnglishBasic();
        splash.findViewById(R.id.button_buy_month).performClick();
        // Buying opens RegisterInfoFragment through a fragment transaction, so the test waits for
        // it.
        waitFor("the register info", () -> current(splash) instanceof RegisterInfoFragment);
        splash.findViewById(R.id.button_activate).performClick();
        // Activate starts LoginActivity without the test waiting for anything, so that start
        // happens on the click itself.
        assertStarted(LoginActivity.class, nextStarted(splash));
        splash.findViewById(R.id.button_go_back).performClick();
        // Go back returns to the themes screen, which loads its list again before showing it.
        waitFor("the language bundles", () -> current(splash) instanceof LanguageBundleFragment);
        waitFor("the themes", () -> splash.findViewById(R.id.listView_language_bundles).getVisibility() == View.VISIBLE);
        // Exactly one added fragment is left, so going back does not leave the bundle screens
        // underneath; nulls are skipped because getFragments can return empty slots.
        assertEquals(1, splash.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.isAdded()).count());
    }

    /**
     * Runs past the splash delay, then waits both for the list view to exist and for it to show.
     */
    private SplashActivity showLanguages() {
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the themes", () -> splash.findViewById(R.id.listView_language_bundles) != null
                && splash.findViewById(R.id.listView_language_bundles).getVisibility() == View.VISIBLE);
        return splash;
    }

    /**
     * Taps the theme at the given position and waits until BundleFragment is current and its list
     * is showing.
     */
    private SplashActivity showBundles(SplashActivity splash, int theme) {
        tap((AdapterView<?>) splash.findViewById(R.id.listView_language_bundles), theme);
        waitFor("the bundles", () -> current(splash) instanceof BundleFragment
                && splash.findViewById(R.id.listView_bundles).getVisibility() == View.VISIBLE);
        return splash;
    }

    private SplashActivity showEnglishBasic() {
        SplashActivity splash = showBundles(showLanguages(), 0);
        tap((AdapterView<?>) splash.findViewById(R.id.listView_bundles), 0);
        // The details view R.id.include becomes visible once the bundle's data has arrived.
        waitFor("the bundle", () -> current(splash) instanceof ChannelsFragment
                && splash.findViewById(R.id.include).getVisibility() == View.VISIBLE);
        return splash;
    }

    /**
     * The fragment now in splash_container, which is where every screen in this flow is placed.
     */
    private static Fragment current(SplashActivity splash) {
        return splash.getSupportFragmentManager().findFragmentById(R.id.splash_container);
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    /** The names the grid's items show. */
    private static List<String> names(SplashActivity splash, int gridId) {
        // Every grid read here, themes, bundles and both channel grids, uses an item layout whose
        // name sits in textView_language.
        AdapterView<?> grid = (AdapterView<?>) splash.findViewById(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows come from the adapter rather than from views on screen, so items that are not
            // laid out are counted too.
            View item = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) item.findViewById(R.id.textView_language)).getText().toString());
        }
        return names;
    }
}
