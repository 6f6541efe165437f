/*
 * Robolectric tests, built on JobTest, of the TV, movies, series, shows and music screens, run
 * against the StubServer catalogue. openMenu logs in and picks a drawer entry. rows waits until a
 * screen's rows are loaded. screen and names flatten the rows into text such as "Popular: a,
 * b\nNews: c". tap then selects items, and assertPlays checks the Intent that opens
 * VideoViewActivity. Every check on a started activity reads nextStarted, after openMenu has
 * cleared the starts made during log-in.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nordadex.cloudio.droid100.fragments.EpisodesFragment;
import nordadex.cloudio.droid100.fragments.MovieDetailsFragment;

/** The content screens of the main menu, on the stand-in server's catalogue. */
public class ContentJobsTest extends JobTest {

    @Test
    public void tvShowsChannelRowsAndPlaysTappedChannelWithoutControls() {
        MainActivity main = openMenu("TV");
        LinearLayout root = rows(main, R.id.tv_root_container);
        // The expected text follows screen: the popular row, then one line per category in the
        // server's order.
        assertEquals("Popular: Sport One, News 24, Deutsche Welle\nNews: News 24, Sport One\n"
                + "Entertainment: Kids Club, Deutsche Welle", screen(root));
        // Row 2 is the second category, Entertainment; item 1 in it is Deutsche Welle. TV plays
        // with controls hidden.
        tap(row(root, 2), 1);
        assertPlays("http://streams.example/live/dw.m3u8", true, nextStarted(main));
        // Row 0 is the popular row, whose first item is Sport One.
        tap(row(root, 0), 0);
        assertPlays("http://streams.example/live/sportone.m3u8", true, nextStarted(main));
    }

    @Test
    public void moviesShowRowsAndTappedMovieDetailsPlayMovieAndTrailer() {
        MainActivity main = openMenu("Movies");
        LinearLayout root = rows(main, R.id.movies_root_container);
        assertEquals("Popular: Iron Sky Line, Fast River, Late Again\nAction: Fast River, Iron Sky Line\n"
                + "Comedy: Late Again", screen(root));
        // Row 1 is Action; its item 0 is Fast River, which opens its details screen.
        tap(row(root, 1), 0);
        View details = movieDetails(main);
        assertEquals("Fast River 2019", text(details, R.id.textView_name_production));
        assertEquals("A raft race down a wild river.", text(details, R.id.textView_description));
        assertEquals("Director: Lena Holm", text(details, R.id.textView_director));
        assertEquals("Starring: Tom Reed, Ada Quinn", text(details, R.id.textView_starring));
        assertEquals("Duration: 104 min", text(details, R.id.textView_duration));
        details.findViewById(R.id.button_play).performClick();
        // Movies, trailers included, play with the media controls shown, so controlsHidden is
        // false.
        assertPlays("http://streams.example/vod/fast-river.m3u8", false, nextStarted(main));
        details.findViewById(R.id.button_trailer).performClick();
        assertPlays("http://streams.example/trailers/fast-river.m3u8", false, nextStarted(main));
    }

    @Test
    public void popularMovieWithoutTrailerHasNoTrailerButton() {
        MainActivity main = openMenu("Movies");
        tap(row(rows(main, R.id.movies_root_container), 0), 0);
        View details = movieDetails(main);
        assertEquals("Iron Sky Line 2021", text(details, R.id.textView_name_production));
        // A movie without a trailer hides the trailer button entirely.
        assertEquals(View.GONE, details.findViewById(R.id.button_trailer).getVisibility());
        details.findViewById(R.id.button_play).performClick();
        assertPlays("http://streams.example/vod/iron-sky-line.m3u8", false, nextStarted(main));
    }

    @Test
    public void seriesShowRowsAndTappedSeriesListsAndPlaysItsEpisodes() {
        MainActivity main = openMenu("Series");
        LinearLayout root = rows(main, R.id.series_root_container);
        assertEquals("Popular: Night Shift, Harbour Lights, The Archive\nDrama: Harbour Lights, The Archive\n"
                + "Crime: Night Shift", screen(root));
        // Row 2 is Crime, whose only item is Night Shift.
        tap(row(root, 2), 0);
        ListView episodes = episodes(main);
        // With a header added, the list's adapter returns the header view at position 0.
        View header = episodes.getAdapter().getView(0, null, episodes);
        assertEquals("Night Shift", text(header, R.id.textView_series_name_phone));
        assertEquals("Night Shift 1: First Call, Night Shift 2: Alibi", names(episodes));
        // Position 0 is the header and starts nothing; position 2 is the second episode, as
        // position 1 is the first.
        tap(episodes, 0);
        assertNull(nextStarted(main));
        tap(episodes, 2);
        assertPlays("http://streams.example/series/night-shift-2.m3u8", false, nextStarted(main));
    }

    @Test
    public void seriesPausedWhileLoadingShowsItsRowsWhenResumed() {
        logIn("anna@example.com", "secret1");
        // A controller is kept so the activity can be paused and resumed while the series load
        // runs.
        ActivityController<MainActivity> controller = startMainController(new Intent(app, MainActivity.class));
        MainActivity main = controller.get();
        main.switchFragment("Series");
        // Runs the transaction at once so the Series screen exists and has started loading before
        // the pause.
        main.getSupportFragmentManager().executePendingTransactions();
        // Pausing and resuming mid-load must still end with the rows shown.
        controller.pause().resume();
        assertEquals("Popular: Night Shift, Harbour Lights, The Archive\nDrama: Harbour Lights, The Archive\n"
                + "Crime: Night Shift", screen(rows(main, R.id.series_root_container)));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletShowsPopularSeriesNameBesideItsEpisodes() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        main.findViewById(R.id.radioButton_series).performClick();
        // Popular row, item 1: Harbour Lights.
        tap(row(rows(main, R.id.series_root_container), 0), 1);
        ListView episodes = episodes(main);
        assertEquals("Harbour Lights", text(main.findViewById(R.id.content_frame), R.id.textView_series_name));
        assertEquals("Harbour Lights 1: The Storm, Harbour Lights 2: The Search", names(episodes));
        // The tablet episode list has no header, so position 0 is already the first episode.
        tap(episodes, 0);
        assertPlays("http://streams.example/series/harbour-lights-1.m3u8", false, nextStarted(main));
    }

    @Test
    public void episodesLoadFailureShowsErrorDialog() {
        MainActivity main = openMenu("Series");
        LinearLayout root = rows(main, R.id.series_root_container);
        // The server stops after the rows have loaded, so only the episodes request fails.
        server.stop();
        tap(row(root, 1), 0);
        waitFor("the error dialog", () -> latestDialogMessage() != null);
        assertEquals(app.getString(R.string.error), latestDialogMessage());
    }

    @Test
    public void showsShowRowsAndPlayTappedShowWithControls() {
        // Unlike TV, shows play with the controls shown.
        MainActivity main = openMenu("Shows");
        LinearLayout root = rows(main, R.id.shows_root_container);
        assertEquals("Popular: Bake It, Kitchen Heroes, Far North\nCooking: Kitchen Heroes, Bake It\n"
                + "Travel: Far North", screen(root));
        tap(row(root, 2), 0);
        assertPlays("http://streams.example/shows/far-north.m3u8", false, nextStarted(main));
        tap(row(root, 0), 0);
        assertPlays("http://streams.example/shows/bake-it.m3u8", false, nextStarted(main));
    }

    @Test
    public void musicShowsRowsAndPlaysTappedMusicWithItsDetails() {
        MainActivity main = openMenu("Music");
        LinearLayout root = rows(main, R.id.music_root_container);
        assertEquals("Popular: Summer Hits, Chart Live, Blue Hour\nPop: Summer Hits, Chart Live\n"
                + "Jazz: Blue Hour", screen(root));
        // Row 1 is Pop, item 1 is Chart Live.
        tap(row(root, 1), 1);
        Intent started = nextStarted(main);
        assertPlays("http://streams.example/music/chart-live.m3u8", false, started);
        assertEquals("Chart Live", started.getStringExtra("name"));
        assertEquals("http://images.example/music/chart-live_125x125.jpg", started.getStringExtra("image"));
        assertEquals("The weekly chart, live.", started.getStringExtra("description"));
        // Music passes its name, image, description and a media type along with the URL.
        assertEquals("video", started.getStringExtra("media_type"));
        // Popular row, item 2: Blue Hour.
        tap(row(root, 0), 2);
        started = nextStarted(main);
        assertPlays("http://streams.example/music/blue-hour.m3u8", false, started);
        assertEquals("Blue Hour", started.getStringExtra("name"));
        assertEquals("http://images.example/music/blue-hour_125x125.jpg", started.getStringExtra("image"));
    }

    /** Logs in, starts MainActivity (forgetting the log-in's start of it) and picks the drawer entry. */
    private MainActivity openMenu(String entry) {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // Log-in already started MainActivity; clearing that start means nextStarted returns only
        // starts caused by the test's taps.
        shadowOf(main).clearNextStartedActivities();
        // The drawer index: "TV", at 0, is the screen shown after start, so no tap is needed; an
        // unknown entry gives -1 and also taps nothing.
        int position = Arrays.asList("TV", "Movies", "Series", "Shows", "Music", "EPG", "Profile").indexOf(entry);
        if (position > 0) {
            tap((ListView) main.findViewById(R.id.drawer_list), position);
        }
        return main;
    }

    /** Waits until the screen's category rows and popular row are loaded; returns its root container. */
    private static LinearLayout rows(MainActivity main, int rootId) {
        View frame = main.findViewById(R.id.content_frame);
        // Three conditions together: the root is inflated, the progress bar is gone, and the
        // popular row has its adapter, which is set last among the loaded data.
        waitFor("the rows", () -> frame.findViewById(rootId) != null
                && frame.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && row((LinearLayout) frame.findViewById(rootId), 0).getAdapter() != null);
        return (LinearLayout) frame.findViewById(rootId);
    }

    /** The popular row (0) or a category row (1...) of a root container. */
    private static AdapterView<?> row(LinearLayout root, int index) {
        // Each child of the root is one row; only the popular row uses a different list id.
        int id = index == 0 ? R.id.listViewItemsPromo : R.id.lvItems;
        return (AdapterView<?>) root.getChildAt(index).findViewById(id);
    }

    /** Each row as "Category: item, item", the popular row first. */
    private static String screen(LinearLayout root) {
        StringBuilder screen = new StringBuilder("Popular: " + names(row(root, 0)));
        // Starts at 1 because child 0 is the popular row, already written.
        for (int i = 1; i < root.getChildCount(); i++) {
            screen.append("\n").append(text(root.getChildAt(i), R.id.textView_category_name))
                    .append(": ").append(names(row(root, i)));
        }
        return screen.toString();
    }

    /** The names the items of a list show, after its header if it has one. */
    private static String names(AdapterView<?> list) {
        StringBuilder names = new StringBuilder();
        // Header views occupy the first adapter positions, so item names start after them; lists
        // other than ListView have none.
        int first = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        for (int i = first; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            // The separator goes before every item but the first; each item's name sits in
            // textView_language, the view LanguageBundleAdapter fills.
            names.append(i > first ? ", " : "").append(text(item, R.id.textView_language));
        }
        return names.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View movieDetails(MainActivity main) {
        // The tap replaces the content fragment asynchronously; waiting for the type ensures the
        // details screen is the one read.
        waitFor("the movie details", () -> content(main) instanceof MovieDetailsFragment);
        return content(main).getView();
    }

    private static ListView episodes(MainActivity main) {
        // The fragment is in place before its list has data, so the adapter must be set too.
        waitFor("the episodes", () -> content(main) instanceof EpisodesFragment
                && ((ListView) content(main).getView().findViewById(R.id.listView_episodes)).getAdapter() != null);
        return (ListView) content(main).getView().findViewById(R.id.listView_episodes);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void assertPlays(String url, boolean controlsHidden, Intent intent) {
        assertStarted(VideoViewActivity.class, intent);
        assertEquals(url, intent.getStringExtra("streaming_url"));
        // The default is the opposite of the expected value, so a missing extra fails. For
        // example, if true is expected, a missing extra reads false.
        assertEquals(controlsHidden, intent.getBooleanExtra("should_hide_controls", !controlsHidden));
    }
}
