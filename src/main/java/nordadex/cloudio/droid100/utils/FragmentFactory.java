/*
 * Maps a screen tag from Constants to a newly created fragment, checking the tags in turn, so each
 * call returns a fresh instance. An unknown tag reaches assert false, which throws only when
 * assertions are enabled; otherwise create returns null. A null tag throws on tag.equals. The
 * private constructor keeps the class from being instantiated.
 */
package nordadex.cloudio.droid100.utils;

import android.support.v4.app.Fragment;

import nordadex.cloudio.droid100.fragments.EpgFragment;
import nordadex.cloudio.droid100.fragments.HomeFragment;
import nordadex.cloudio.droid100.fragments.MoviesFragment;
import nordadex.cloudio.droid100.fragments.MusicFragment;
import nordadex.cloudio.droid100.fragments.ProfileFragment;
import nordadex.cloudio.droid100.fragments.SeriesFragment;
import nordadex.cloudio.droid100.fragments.ShowsFragment;
import nordadex.cloudio.droid100.fragments.TvFragment;

public class FragmentFactory {

    public static Fragment create(String tag) {
        Fragment fragment = null;

        if (tag.equals(Constants.HOME_TAG)) {
            fragment = new HomeFragment();
        }
        else if (tag.equals(Constants.TV_TAG)) {
            fragment = new TvFragment();
        }
        else if (tag.equals(Constants.SERIES_TAG)) {
            fragment = new SeriesFragment();
        }
        else if (tag.equals(Constants.MOVIES_TAG)) {
            fragment = new MoviesFragment();
        }
        else if(tag.equals(Constants.EPG_TAG)){
            fragment = new EpgFragment();
        }

        else if (tag.equals(Constants.SHOWS_TAG)) {
            fragment = new ShowsFragment();
        }
        else if(tag.equals(Constants.MUSIC_TAG)){
            fragment = new MusicFragment();
        }
        else if(tag.equals(Constants.PROFILE_TAG)){
            fragment = new ProfileFragment();
        }
        else {
            // With assertions disabled this line does nothing, and the null fragment is returned
            // to the caller.
            assert false;
        }

        return fragment;
    }

    private FragmentFactory() {
    }
}
