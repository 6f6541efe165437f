package nordadex.cloudio.droid100;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Window;

import nordadex.cloudio.droid100.fragments.LanguageBundleFragment;
import nordadex.cloudio.droid100.utils.Utils;

public class SplashActivity extends ActionBarActivity {

    /**
     * Delay in milliseconds before either MainActivity or the language fragment is shown.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        App app = (App) getApplication();

        //Save the device id
        final String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID is saved on every launch, before the login check, so the stored device id is
        // refreshed each time.
        app.setDeviceId(deviceId);
        Log.d("DEVICE_ID", deviceId);

        //Set app orientation based on device type
        if (Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //Save the device type
            app.setDeviceType("android_tablet");


        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            //Save the device type
            app.setDeviceType("android_tablet");
        }

        //If user is logged in change activity to MainActivity
        if (app.isLoggedIn()) {
            // Both paths wait SPLASH_DISPLAY_LENGTH, which is 3000 ms, before leaving the splash
            // screen.
            final Intent mainIntent = new Intent(this, MainActivity.class);
            openActivity(mainIntent);
        }
        //If user is not logged in stay on SplashActivity
        else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* Show the LanguageBundleFragment in the splash container */
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    LanguageBundleFragment languageBundleFragment = new LanguageBundleFragment();

                    // commitAllowingStateLoss lets the replace run even if the activity state was
                    // saved during the delay. In that case the change can be lost when the
                    // activity is restored.
                    fragmentManager.beginTransaction().replace(R.id.splash_container, languageBundleFragment).commitAllowingStateLoss();
                }

            }, SPLASH_DISPLAY_LENGTH);

        }
    }

    public void openActivity(final Intent i) {
        /* New Handler to start the given activity
         * and close this Splash-Screen after some seconds.*/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Start the given activity. */
                startActivity(i);
                // finish() removes the splash screen from the back stack, so pressing Back in
                // MainActivity does not return here.
                finish();
            }

        }, SPLASH_DISPLAY_LENGTH);
    }

}
