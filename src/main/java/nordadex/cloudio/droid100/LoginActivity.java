package nordadex.cloudio.droid100;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import nordadex.cloudio.droid100.fragments.LogInFragment;

/**
 * Hosts LogInFragment, which opens MainActivity once the device is logged in.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LogInFragment()).commit();
        }
    }

}
