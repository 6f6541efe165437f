/*
 * Robolectric tests, built on JobTest, of the EPG: the week's programme cached in App as a
 * date-ordered map of seven days, the channel list, and the per-channel EpgProgramFragment with
 * its day buttons. They cover the phone layout and the tablet's right-hand pane. They also check
 * that leaving the EPG drops its loaders, that resuming runs the device check again, and that a
 * programme screen with nothing cached fetches its own data. cachedTitles and shownTitles turn the
 * cache and the screen into comparable title lists.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nordadex.cloudio.droid100.fragments.EpgProgramFragment;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.server.StubServer;

public class EpgTest extends JobTest {

    /**
     * The id of the channel listed first, shown as "News 24".
     */
    private static final int NEWS_24 = 101;

    private MainActivity openEpg() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        main.switchFragment("EPG");
        // Seven entries in the map mean every day's load has finished.
        waitFor("the week's programme", () -> app.getProgramme().size() == 7);
        return main;
    }

    /** The programme titles shown, in order. */
    private static List<String> shownTitles(EpgProgramFragment fragment) {
        List<String> titles = new ArrayList<>();
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.programs_containter);
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.textView_epg_channel_name)).getText().toString());
        }
        return titles;
    }

    /** The cached programme titles of a channel on the n-th day. */
    private List<String> cachedTitles(int day, int channelId) {
        List<String> titles = new ArrayList<>();
        // The TreeMap's values come in ascending date order, so index day is the day-th earliest
        // date, with 0 being the first.
        for (StreamsModel channel : new ArrayList<>(app.getProgramme().values()).get(day)) {
            if (channel.category.id == channelId) {
                for (BaseStreamModel programme : channel.baseStreamModelArray) {
                    titles.add(programme.name);
                }
            }
        }
        return titles;
    }

    @Test
    public void phoneEpgListsChannelsAndAChannelShowsItsProgrammeByDay() {
        MainActivity main = openEpg();
        ListView channels = (ListView) main.findViewById(R.id.listView_epg_list);
        // The server's EPG has three channels.
        assertEquals(3, channels.getAdapter().getCount());
        tap(channels, 0);
        // Runs the transaction that puts EpgProgramFragment in the content frame.
        shadowOf(Looper.getMainLooper()).idle();
        EpgProgramFragment program = (EpgProgramFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Advances main-thread time by 1.5 s so work the fragment posts within that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        LinearLayout days = (LinearLayout) program.getView().findViewById(R.id.week_days_container);
        // One button per cached day.
        assertEquals(7, days.getChildCount());
        assertEquals("News 24", ((TextView) program.getView().findViewById(R.id.textView_channel_name)).getText().toString());
        // the first day's button is lit and its programme shown; the next day's differs
        assertEquals(main.getResources().getColor(R.color.color_button_program_selected),
                ((android.graphics.drawable.ColorDrawable) days.getChildAt(0).getBackground()).getColor());
        assertEquals(cachedTitles(0, NEWS_24), shownTitles(program));
        // Ensures the day switch is visible in the titles; if both days matched, the next check
        // would pass without any switch.
        assertNotEquals(cachedTitles(0, NEWS_24), cachedTitles(1, NEWS_24));

        days.getChildAt(1).performClick();
        assertEquals(cachedTitles(1, NEWS_24), shownTitles(program));

        ViewGroup container = (ViewGroup) program.getView().findViewById(R.id.programs_containter);
        container.getChildAt(0).performClick();
        // Day 1, the first channel's first programme, which is the first row after the switch
        // because News 24 is listed first.
        BaseStreamModel first = new ArrayList<>(app.getProgramme().values()).get(1).get(0).baseStreamModelArray.get(0);
        assertEquals(first.name, ((TextView) program.getView().findViewById(R.id.programme)).getText().toString());
        assertEquals(first.description, ((TextView) program.getView().findViewById(R.id.description)).getText().toString());
        // The show time is written as start, " - ", end.
        assertEquals(first.startTime + " - " + first.endTime, ((TextView) program.getView().findViewById(R.id.show_time)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletEpgShowsTheFirstChannelsProgrammeInTheRightPane() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.radioButton_epg)).performClick();
        waitFor("the week's programme", () -> app.getProgramme().size() == 7);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the tablet layout shows the programme pane beside the channel list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_frame_program).getVisibility());
        EpgProgramFragment program = (EpgProgramFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame_program);
        // Without a tap, the first channel is preselected.
        assertEquals(NEWS_24, program.getArguments().getInt("channel_id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The day button text must be longer than three characters.
        assertTrue(((Button) ((LinearLayout) program.getView().findViewById(R.id.week_days_container)).getChildAt(0))
                .getText().length() > 3);
        assertEquals(cachedTitles(0, NEWS_24), shownTitles(program));

        // Tapping the second channel replaces the pane's fragment with one for channel 102.
        tap((ListView) main.findViewById(R.id.listView_epg_list), 1);
        shadowOf(Looper.getMainLooper()).idle();
        program = (EpgProgramFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame_program);
        assertEquals(102, program.getArguments().getInt("channel_id"));
    }

    @Test
    public void leavingTheEpgCancelsEveryDaysRequest() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        main.switchFragment("EPG");
        // Runs the transaction so the EPG fragment starts its loaders; loader 0 is checked as a
        // sign they were created.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportLoaderManager().getLoader(0));
        main.switchFragment("Home");
        main.getSupportFragmentManager().executePendingTransactions();
        // Loader ids 0 to 6 stand for the seven days; none may remain after switching away.
        for (int day = 0; day < 7; day++) {
            assertNull("day " + day, main.getSupportLoaderManager().getLoader(day));
        }
    }

    @Test
    public void returningToTheEpgRunsTheDeviceCheck() throws Exception {
        logIn("anna@example.com", "secret1");
        ActivityController<MainActivity> controller = startMainController(new Intent(app, MainActivity.class));
        MainActivity main = controller.get();
        main.switchFragment("EPG");
        waitFor("the week's programme", () -> app.getProgramme().size() == 7);
        // The map reference is kept so a reload can be detected by identity.
        TreeMap<Date, ArrayList<StreamsModel>> week = app.getProgramme();
        server.stop();
        server = StubServer.start(); // forgets the linked device
        // Resuming runs the device check, which now fails and logs out.
        controller.pause().resume();
        waitFor("the device check", () -> !app.isLoggedIn());
        assertStarted(SplashActivity.class, nextStarted(main));
        // Compared by identity: a newly loaded programme replaces the kept map.
        waitFor("the week's programme again", () -> app.getProgramme() != week);
    }

    @Test
    public void programmeWithNothingCachedFetchesTheChannelsProgramme() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // The fragment is created directly with only a channel id, bypassing the EPG list, so
        // nothing of the week has been loaded into App.
        EpgProgramFragment program = new EpgProgramFragment();
        Bundle args = new Bundle();
        args.putInt("channel_id", NEWS_24);
        program.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, program).commit();
        // Waits for the view and at least one programme row, both of which appear only after the
        // fetch completes.
        waitFor("the channel's programme", () -> program.getView() != null
                && ((ViewGroup) program.getView().findViewById(R.id.programs_containter)).getChildCount() > 0);
        assertEquals("News 24", ((TextView) program.getView().findViewById(R.id.textView_channel_name)).getText().toString());
    }
}
