/*
 * Screen that only inflates the suspended layout; it has no other logic and reads no state from
 * App.
 */
package nordadex.cloudio.droid100;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class SuspensionActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suspended_layout);


    }

}
