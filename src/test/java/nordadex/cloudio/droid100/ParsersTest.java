/*
 * Feeds small JSON arrays straight to the parsers, with no server and no activity. Every image
 * size maps to its own marker string, so the imageUrl a parser returns shows which size it chose
 * for each request type. Further tests cover required keys, the EPG channel and programme parsers,
 * and getEpgWeek, whose map is shared between calls.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.parsers.BaseStreamModelParser;
import nordadex.cloudio.droid100.parsers.CategoryParser;
import nordadex.cloudio.droid100.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Five sizes, each mapped to a distinct marker, so the imageUrl a parser picks shows which
     * size key it read.
     */
    private static final String IMAGES = "{\"264x198\":\"i264\",\"223x330\":\"i223\",\"432x640\":\"i432\","
            + "\"640x470\":\"i640\",\"125x125\":\"i125\"}";
    /**
     * One stream item with every image size; categoryImage and popularImage wrap it in different
     * shapes.
     */
    private static final String ITEM = "{\"id\":5,\"name\":\"Item\",\"streaming_url\":\"s\",\"images\":" + IMAGES + "}";

    /**
     * Two channels: id 1 has one programme, id 2 has an empty programme list.
     */
    private static final String EPG = "[{\"id\":1,\"name\":\"One\",\"streaming_url\":\"s1\",\"description\":\"d1\",\"programme\":"
            + "[{\"id\":11,\"title\":\"News\",\"category\":\"c\",\"start_time\":\"a\",\"end_time\":\"b\",\"duration\":\"30\"}]},"
            + "{\"id\":2,\"name\":\"Two\",\"streaming_url\":\"s2\",\"description\":\"d2\",\"programme\":[]}]";

    /**
     * Puts ITEM in a single category under the array key given, which matches the type, for
     * example "channels" for get_channels, and returns the first item's image.
     */
    private static String categoryImage(String type, String key) throws JSONException {
        JSONArray response = new JSONArray("[{\"id\":1,\"name\":\"C\",\"" + key + "\":[" + ITEM + "]}]");
        return BaseStreamModelParser.getStreamsArrayForCategories(response, type).get(0).baseStreamModelArray.get(0).imageUrl;
    }

    /**
     * Popular streams are items at the top level of the array, with no category around them.
     */
    private static String popularImage(String type) throws JSONException {
        return BaseStreamModelParser.getPopularStreamsForCategories(new JSONArray("[" + ITEM + "]"), type).get(0).imageUrl;
    }

    @Test
    public void eachTypeGetsItsImageSize() throws JSONException {
        // The same item gets different sizes by context: get_channels takes 264x198 inside a
        // category but 640x470 among popular streams.
        assertEquals("i264", categoryImage("get_channels", "channels"));
        assertEquals("i223", categoryImage("get_videos", "videos"));
        assertEquals("i223", categoryImage("get_series", "series"));
        assertEquals("i223", categoryImage("get_shows", "shows"));
        assertEquals("i125", categoryImage("get_music", "music"));
        assertEquals("i640", popularImage("get_channels"));
        assertEquals("i432", popularImage("get_videos"));
        assertEquals("i125", popularImage("get_music"));
        // For get_series_episodes the popular parser sets no image, so imageUrl stays null.
        assertNull(popularImage("get_series_episodes"));
        // Episodes take the 264x198 image, like channels listed in a category.
        assertEquals("i264", BaseStreamModelParser.getEpisodesResults(
                new JSONArray("[{\"id\":1,\"name\":\"E\",\"description\":\"d\",\"streaming_url\":\"s\",\"images\":" + IMAGES + "}]"))
                .get(0).imageUrl);
    }

    @Test
    public void missingRequiredKeysThrow() {
        try {
            // This episode has no description, and the parser throws a JSONException rather than
            // leaving it empty.
            BaseStreamModelParser.getEpisodesResults(new JSONArray("[{\"id\":1,\"name\":\"E\",\"streaming_url\":\"s\"}]"));
            fail("an episode needs a description");
        } catch (JSONException expected) {
        }
        try {
            // A category with an id but no name throws as well.
            CategoryParser.getArrayCategories(new JSONArray("[{\"id\":1}]"));
            fail("a category needs a name");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void epgParsersReadChannelsAndTheirProgrammes() throws JSONException {
        ArrayList<StreamsModel> channels = BaseStreamModelParser.getEpgDetailsForChannel(new JSONArray(EPG));
        assertEquals(2, channels.size());
        // A channel's own fields land in category, here its streaming URL, while its programmes
        // fill baseStreamModelArray.
        assertEquals("s1", channels.get(0).category.streamingUrl);
        BaseStreamModel news = channels.get(0).baseStreamModelArray.get(0);
        assertEquals("News", news.name);
        // A programme's title becomes name and its start_time becomes startTime.
        assertEquals("a", news.startTime);

        // The current-channel parser keeps only the channel whose id matches: id 2 gives one entry
        // and id 3 gives none.
        ArrayList<StreamsModel> current = BaseStreamModelParser.getEpgDetailsForCurrentChannel(new JSONArray(EPG), 2);
        assertEquals(1, current.size());
        assertEquals("Two", current.get(0).category.title);
        assertEquals(0, BaseStreamModelParser.getEpgDetailsForCurrentChannel(new JSONArray(EPG), 3).size());

        // getEpgChannels keeps only the channel names as CategoryModel titles, in the array's
        // order.
        ArrayList<CategoryModel> names = BaseStreamModelParser.getEpgChannels(new JSONArray(EPG));
        assertEquals("One", names.get(0).title);
    }

    @Test
    public void epgWeekFilesEachDayInTheSharedMap() throws JSONException {
        // Monday is filed after Tuesday below, so firstKey shows that the map orders days by date,
        // not by insertion.
        Date monday = Utils.stringToDate("2026-12-14");
        Date tuesday = Utils.stringToDate("2026-12-15");
        TreeMap<Date, ArrayList<StreamsModel>> week = BaseStreamModelParser.getEpgWeek(tuesday, new JSONArray(EPG));
        // Both calls return the same map instance, so Monday, added by the second call, is also in
        // the map the first call returned.
        assertSame(week, BaseStreamModelParser.getEpgWeek(monday, new JSONArray(EPG)));
        assertEquals(monday, week.firstKey());
        assertEquals(2, week.get(tuesday).size());
        // Parsing an empty array for an already filed day leaves that day's two channels in place.
        BaseStreamModelParser.getEpgWeek(monday, new JSONArray("[]"));
        assertEquals(2, week.get(monday).size());
    }
}
