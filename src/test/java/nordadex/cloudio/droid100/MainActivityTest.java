package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import nordadex.cloudio.droid100.fragments.TvFragment;

public class MainActivityTest extends JobTest {

    @Test
    public void phoneMenuHasSevenEntriesAndShowsTvFirst() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        assertEquals(7, drawer.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TvFragment);
        waitFor("the push registration", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The device is registered for GCM.", ShadowToast.getTextOfLatestToast());
    }
}
