/*
 * Holds shared constants: the base URL for the API and the tag strings that FragmentFactory.create
 * matches to pick a screen fragment. LOGOUT_TAG has no case in that factory.
 */
package nordadex.cloudio.droid100.utils;

public class Constants {
    public final static String BASE_URL = "http://media-portal.example/api/";

    public static final String HOME_TAG = "Home";
    public static final String LOGOUT_TAG ="Logout";
    public static final String TV_TAG = "TV";
    public static final String SERIES_TAG = "Series";
    public static final String MOVIES_TAG = "Movies";
    public static final String EPG_TAG = "EPG";
    public static final String SHOWS_TAG = "Shows";
    public static final String MUSIC_TAG = "Music";
    public static final String PROFILE_TAG= "Profile";

}
