/*
 * Main screen of the app: it builds the navigation, swaps content fragments, and runs three HTTP
 * loaders on the support LoaderManager (device status check, GCM id registration, device unlink).
 * Phones get a portrait drawer list, while tablets get a landscape radio-button menu, and both
 * paths end in FragmentFactory tags. The isFirstTime flag makes sure the device check starts at
 * most once per foreground period, and mHandler moves follow-up work onto the main thread. A
 * failed check logs out to SplashActivity, a suspended device opens SuspensionActivity, and a
 * finished unlink clears the stored GCM id and logs out. Each loader callback destroys its loader
 * once it finishes, so a later initLoader with the same ID sends a new request.
 */
package nordadex.cloudio.droid100;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.adapters.SideMenuAdapter;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;
import nordadex.cloudio.droid100.utils.FragmentFactory;
import nordadex.cloudio.droid100.utils.Utils;

public class MainActivity extends ActionBarActivity {

    /**
     * Bundle key for the active menu tag; onSaveInstanceState writes it and restoreInstanceState
     * reads it back on recreation.
     */
    private static final String ACTIVE_MENU_TAG_KEY = "active_menu_tag";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key in the preferences file returned by getGCMPreferences; an empty string stored here means
     * no registration id is known.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the registration id so that getRegistrationId can drop an id saved by a
     * different app version code.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    static final String TAG = "GCMCloudio";
	/**
	 * Loader IDs must stay distinct from each other and from the IDs the fragments use on this
	 * activity's loader manager (EpgFragment's days take 0 to 6), because LoaderManager keys
	 * loaders by ID and initLoader on a busy ID reuses that loader with its old arguments.
	 */
	static final int CHECK_DEVICE_LOADER_ID = 10;
	static final int REGISTER_GCM_LOADER_ID = 11;
	private static final int UNLINK_LOADER_ID = 12;
    /**
     * Request code handed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private SideMenuAdapter mSideMenuAdapter;
    /**
     * Drawer tags in display order; a drawer click position indexes this list, so its order must
     * match the data given to the adapter. Only the phone path fills it, so it stays empty on
     * tablets.
     */
    private ArrayList<String> mAvailableMenuTags = new ArrayList<String>();
    private String mActiveMenuTag = "";
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean isTablet;
    /**
     * True means no device check has started during the current foreground period; onPause sets it
     * back to true, and each place that calls initLoader for the check sets it to false.
     */
    private boolean isFirstTime = true;
    private App mApp;
    private RadioGroup mRadioGroupMenu;
    /**
     * Set to this in onCreate; the anonymous loader callbacks, posted runnables and the background
     * task use it as their context and activity.
     */
    private MainActivity mContext;
    GoogleCloudMessaging mGcm;
    String mRegId;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
	AtomicInteger mMsgId = new AtomicInteger();

    /**
     * Maps a drawer position to its tag and switches to it; a tag of "Logout" does not switch.
     */
    private AdapterView.OnItemClickListener mSideMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			try {

				// A position past the end of the list throws IndexOutOfBoundsException, which is
				// caught below, so such a click does nothing.
				String menuTag = mAvailableMenuTags.get(position);

				if(!menuTag.equals("Logout")){
					switchFragment(menuTag);
				}

			} catch (IndexOutOfBoundsException e){
			}
        }
    };
    /**
     * Program pane beside the EPG list, looked up on the first switch to "EPG"; it stays null
     * until then, which is why non-EPG switches test it for null before hiding it.
     */
    FrameLayout contentFrame= null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the menu is built, so the adapter's active item set further down already
        // uses the restored tag rather than the empty default.
        restoreInstanceState(savedInstanceState);
		mContext = this;
        isTablet = Utils.isTablet(this);

        /* **************  CHECK DEVICE SUSPENSION  ******************/
        App app = (App)getApplication();
        mApp = app; // the push registration below may send its id before onResume runs
        // When the App reports isSuspended, the device check starts at once; the bundle keys must
        // match the ones mCheckDeviceLoaderCallbacks reads to build its URL.
        if(app.isSuspended()) {
			Log.d(TAG, "Called from onCreate check suspension");

            Bundle bundle = new Bundle();
            bundle.putInt("platform_id", 1);
            bundle.putString("device_type", app.getDeviceType());
            bundle.putString("device_serial_number", app.getDeviceSerialNumber());
            getSupportLoaderManager().initLoader(CHECK_DEVICE_LOADER_ID, bundle, mCheckDeviceLoaderCallbacks);
            isFirstTime = false; // prevent loader from  onResume since already checking suspension
        }

		/* **************  CHECK IF LOGOUT  ******************/
		Bundle extras = getIntent().getExtras();
		// The launch intent may carry should_logout; unlinkDevice starts the unlink loader, and
		// its callback logs out and finishes this activity on success.
		if(extras != null) {
			Log.d(TAG, "Called from onCreate" + extras.toString());
			if(extras.getBoolean("should_logout")) {
				unlinkDevice();
				Log.d(TAG, "Called from onCreate");
			}
		}

		// Tablet path: enableLoggedInMenuItems must run before the listener is attached because it
		// is what assigns mRadioGroupMenu.
		if(isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            getSupportActionBar().hide();
            LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
            menu.setVisibility(View.VISIBLE);

            // enable the menu items that are available when the user is logged in
            enableLoggedInMenuItems();

            mRadioGroupMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    // The checked button's tag string is used as the fragment tag, so every button
                    // tag needs to be one FragmentFactory creates a fragment for; otherwise
                    // switchFragmentTablet changes nothing.
                    RadioButton rb = (RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
                    String selected = rb.getTag().toString();
                    switchFragmentTablet(selected);
                }
            });

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // style action bar
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.backgroud_blue)));

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.drawer_list);

            // The first entry, "TV", is the fragment selectFirstMenuItem opens on a fresh start.
            mAvailableMenuTags.add("TV");
            mAvailableMenuTags.add("Movies");
            mAvailableMenuTags.add("Series");
            mAvailableMenuTags.add("Shows");
            mAvailableMenuTags.add("Music");
            mAvailableMenuTags.add("EPG");
            mAvailableMenuTags.add("Profile");

            mSideMenuAdapter = new SideMenuAdapter(this, getApplication());
            mSideMenuAdapter.setData(mAvailableMenuTags);
            mSideMenuAdapter.setActiveItem(mActiveMenuTag);

            mDrawerList.setAdapter(mSideMenuAdapter);
            mDrawerList.setOnItemClickListener(mSideMenuClickListener);

            // Invalidating the options menu on each open and close makes the action bar rebuild
            // its items for the new drawer state.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    supportInvalidateOptionsMenu();
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // With Play Services available, the stored id is read; an empty result (none stored,
            // or stored under another version code) triggers a background registration. Without
            // it, checkPlayServices has already shown a dialog or finished the activity.
            mGcm = GoogleCloudMessaging.getInstance(this);
            mRegId = getRegistrationId(this);

            if (mRegId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // The first item is selected only when no fragment occupies content_frame, so after a
        // recreation in which the fragment manager restored the previous fragment, that fragment
        // stays.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content_frame) == null) {
            if(!isTablet) {
                selectFirstMenuItem();
            } else {
                selectFirstMenuItemTablet();
            }
        }
    }
					
	/**
	 * Assigns mRadioGroupMenu, which the tablet listener and selectFirstMenuItemTablet depend on,
	 * hides whichever button the layout starts with checked, enables the seven section buttons and
	 * makes the profile button visible.
	 */
	private void enableLoggedInMenuItems() {

        mRadioGroupMenu = (RadioGroup)findViewById(R.id.radioGroupMenu);

        RadioButton rb =(RadioButton)findViewById(mRadioGroupMenu.getCheckedRadioButtonId());
        rb.setVisibility(View.GONE);

        RadioButton radioButtonTv = (RadioButton)mRadioGroupMenu.findViewById(R.id.radioButton_tv);
        radioButtonTv.setEnabled(true);
        RadioButton radioButtonMovies = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_movies);
        radioButtonMovies.setEnabled(true);
        RadioButton radioButtonShows = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_shows);
        radioButtonShows.setEnabled(true);
        RadioButton radioButtonSeries = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_series);
        radioButtonSeries.setEnabled(true);
        RadioButton radioButtonMusic = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_music);
        radioButtonMusic.setEnabled(true);
        RadioButton radioButtonEpg = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_epg);
        radioButtonEpg.setEnabled(true);
        RadioButton radioButtonAccount = (RadioButton) mRadioGroupMenu.findViewById(R.id.radioButton_profile);
        radioButtonAccount.setEnabled(true);
        radioButtonAccount.setVisibility(View.VISIBLE);
    }

    /**
     * On tablets the tag list is empty, so this does nothing there.
     */
    private void selectFirstMenuItem(){
        if (mAvailableMenuTags != null && mAvailableMenuTags.size() > 0) {
            switchFragment(mAvailableMenuTags.get(0));
        }
    }

	/**
	 * Checking the TV button after the switch fires the listener set in onCreate whenever the
	 * checked button changes, and that listener calls switchFragmentTablet with the button's tag
	 * as well.
	 */
	private void selectFirstMenuItemTablet(){
		switchFragmentTablet("TV");
        mRadioGroupMenu.check(R.id.radioButton_tv);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the flag here makes the next onResume start a device check again if the user
        // is logged in.
        isFirstTime = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Do not call if is tablet
        if (!isTablet) {
            // mDrawerToggle exists only on phones, so tablets must skip this call.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the tag lets a recreated activity highlight the same drawer item.
        outState.putString(ACTIVE_MENU_TAG_KEY, mActiveMenuTag);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an activity that is already running arrive here; onCreate itself
        // checks the launch intent only for should_logout.
        processIntent(intent);
    }

    /**
     * Only the first true flag in the order should_logout, suspend, clear_cache is acted on; an
     * intent without extras is ignored.
     */
    private void processIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
		Log.d(TAG,"processIntent" + bundle.toString());

        if(bundle.getBoolean("should_logout")) {
	
			unlinkDevice();

        } else if(bundle.getBoolean("suspend")) {

			// Same device check as in onCreate. Because the check's loader is destroyed only after
			// it finishes, a suspend intent that arrives while a check is still running reuses
			// that loader with its original arguments.
			Log.d(TAG, "Called from onCreate check suspension");
            Bundle b = new Bundle();
            b.putInt("platform_id", 1);
            b.putString("device_type", mApp.getDeviceType());
            b.putString("device_serial_number", mApp.getDeviceSerialNumber());
            getSupportLoaderManager().initLoader(CHECK_DEVICE_LOADER_ID, b, mCheckDeviceLoaderCallbacks);
            isFirstTime = false; // prevent loader from  onResume since already checking suspension

        } else if(bundle.getBoolean("clear_cache")){
			// clear_cache rebuilds the current section by switching to its own tag again, but only
			// if some fragment is showing: on phones it uses mActiveMenuTag, on tablets the
			// checked radio button's tag.
			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentById(R.id.content_frame) != null) {
			
				if(!isTablet) {
					if (mAvailableMenuTags != null && mAvailableMenuTags.size() > 0) {
						switchFragment(mActiveMenuTag);
					}
				} else {
					RadioButton rb = (RadioButton)findViewById(mRadioGroupMenu.getCheckedRadioButtonId());
					String selected = rb.getTag().toString();
					switchFragmentTablet(selected);
				}
			}
		}
    }

    /**
     * A null bundle, as on a fresh start, keeps the initial empty tag.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mActiveMenuTag = savedInstanceState.getString(ACTIVE_MENU_TAG_KEY);
        }
    }

    /**
     * A null result from FragmentFactory leaves the screen and all state unchanged. Otherwise the
     * back stack is cleared, the fragment replaces content_frame, and the tag is recorded and
     * highlighted. The adapter and the drawer calls exist only on the phone path.
     */
    public void switchFragment(String tag) {
        Fragment fragment = FragmentFactory.create(tag);
        if (fragment != null) { 
            FragmentManager fmanager = getSupportFragmentManager();
			int backStackCount = fmanager.getBackStackEntryCount();
            // Pop the whole back stack before switching
            for (int i = 0; i < backStackCount; i++) {
                // The count is read once before the loop and each pop is immediate, so the replace
                // below works on the root state. Example: with 2 entries, the stack is popped
                // twice and then the replace runs.
                fmanager.popBackStackImmediate();
            }
            // EPG is added under the tag "list" and, on tablets, the program pane is shown. Every
            // other section hides that pane and removes any fragment tagged "program" in a
            // separate transaction.
            if (tag.equals("EPG")) {
                fmanager.beginTransaction().replace(R.id.content_frame, fragment,"list").commit();
                contentFrame = (FrameLayout) findViewById(R.id.content_frame_program);
                if (isTablet) {
                    contentFrame.setVisibility(View.VISIBLE);
                }
            } else {
                fmanager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                if (contentFrame != null && contentFrame.getVisibility() == View.VISIBLE) {
                    contentFrame.setVisibility(View.GONE);
                }
				if (getSupportFragmentManager().findFragmentByTag("program")!= null) {
					fmanager.beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("program")).commit();
				}
            }

            // Updated only after a fragment was actually created, so an unknown tag leaves the
            // highlighted item as it was.
            mActiveMenuTag = tag;
            mSideMenuAdapter.setActiveItem(tag);
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Tablet version of switchFragment: it repeats the back stack and pane handling but does not
     * touch mActiveMenuTag, the adapter or the drawer, which are unset on tablets. The checked
     * radio button holds the current section instead.
     */
    public void switchFragmentTablet(String tag) {
        Fragment fragment = FragmentFactory.create(tag);
        if (fragment != null) {
            FragmentManager fmanager = getSupportFragmentManager();
            int backStackCount = fmanager.getBackStackEntryCount();

            for (int i = 0; i < backStackCount; i++) {
                fmanager.popBackStackImmediate();
            }

            if (tag.equals("EPG")) {
                fmanager.beginTransaction().replace(R.id.content_frame, fragment, "list").commit();
                contentFrame = (FrameLayout) findViewById(R.id.content_frame_program);
                if (isTablet) {
                    contentFrame.setVisibility(View.VISIBLE);
                }
            } else {
                fmanager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                if (contentFrame != null && contentFrame.getVisibility()==View.VISIBLE) {
                    contentFrame.setVisibility(View.GONE);
                }
                if (getSupportFragmentManager().findFragmentByTag("program")!= null) {
                    fmanager.beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("program")).commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps that open or close the drawer are consumed by the toggle; everything else
        // falls through to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Play Services is checked again on every resume, so its dialog can reappear. The device check
     * runs here only for a logged-in user and only if onCreate or a suspend intent has not already
     * started it in this foreground period.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        mApp = (App)getApplication();

        // The device check is started in at most one place per foreground period: onCreate, a
        // "suspend" intent or here, whichever clears isFirstTime first.
        if(isFirstTime) {
            /* **************  CHECK DEVICE SUSPENSION/UNLINK  ******************/
            if(mApp.isLoggedIn()){
                Bundle bundle = new Bundle();
                bundle.putInt("platform_id", 1);
                bundle.putString("device_type", mApp.getDeviceType());
                bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
                getSupportLoaderManager().initLoader(CHECK_DEVICE_LOADER_ID, bundle, mCheckDeviceLoaderCallbacks);
                isFirstTime = false;
            }
        }
    }

    /**
     * Expects JSON shaped as response.status, response.message and response.result.suspended. A
     * null result, a status other than success, or a JSONException before the status is read all
     * count as failure and log the user out.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mCheckDeviceLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(mContext, "https://api-host.example/api/stb/check_registrered_device" + "?platform_id=" + args.getInt("platform_id") + "&device_type=" + args.getString("device_type")+ "&device_serial_number=" + args.getString("device_serial_number"),args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Example: status "success" with suspended 1 marks the App suspended and moves to
            // SuspensionActivity; suspended 0 clears the state and keeps this screen.
            boolean isSuccessful = false;
            String errorDescription = null;
                int suspended = 0;
                try {
                    if (data != null) {
                        JSONObject json = data.getJSONObject("response");
                        // equalsIgnoreCase makes "SUCCESS" count as success too.
                        if (json.getString("status").equalsIgnoreCase("success")) {
                            isSuccessful = true;
                            JSONObject result = json.getJSONObject("result");
                            Log.d("-=-=-=RC", result.toString());
                            suspended = result.getInt("suspended");
                        } else {
                            errorDescription = json.getString("message");
                            Log.d("-=-=-=RC", errorDescription);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // isSuccessful is set before result is read, so a success response whose result or
            // suspended field is missing still takes the success branch with suspended left at 0,
            // meaning not suspended.
            if (!isSuccessful) {
                String errorMessage;
                if (errorDescription != null) {
                    errorMessage = errorDescription;
                } else {
                    errorMessage = getResources().getString(R.string.error);
                }
                // Posting defers the logout and activity change until after this callback has
                // returned to LoaderManager.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        App app = (App)getApplication();
                        app.logout();
                        Intent newActivityIntent = new Intent(mContext, SplashActivity.class);
                        startActivity(newActivityIntent);
                        mContext.finish();
                    }
                });

            } else {

                // Copied into a final local so the anonymous Runnable can capture it.
                final int suspendedUser = suspended;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        App app = (App)mContext.getApplication();
                        // Only the value 1 suspends; any other number, for example 2, clears the
                        // suspension state.
                        if(suspendedUser == 1) {
                            app.setSuspensionState(true);
                            openSuspensionScreen();
                            Intent newActivityIntent = new Intent(mContext, SuspensionActivity.class);
                            startActivity(newActivityIntent);
                            mContext.finish();
                        } else {
                            app.setSuspensionState(false);
                        }
                    }
                });
            }
            // Destroying the loader here lets the next initLoader build a fresh request;
            // otherwise initLoader would reuse this finished loader and ignore the new arguments.
            getSupportLoaderManager().destroyLoader(CHECK_DEVICE_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    // Method that logouts user from app and goes back to splash screen
    private void logout() {
        App app = (App)getApplication();
        app.logout();
        Intent newActivityIntent = new Intent(this, SplashActivity.class);
        startActivity(newActivityIntent);
        finish();
    }

    private void openSuspensionScreen() {
    }

/*
    *******************************************************************
    *   PLAY SERVICES CHECK
    *******************************************************************
    * */

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the resolution
        // dialog and returns false; an unrecoverable one finishes the activity and also returns
        // false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

/*
    *******************************************************************
    *   GCM service registration
    *******************************************************************
    * */

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // An empty stored id returns at once, before the version comparison.
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A registration ID stored by a different app version is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after this class's simple name, so renaming the class
        // would lose the stored id and version.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Looking up the app's own package should always succeed; the checked exception is
        // rethrown unchecked so callers need no handler.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // register blocks on the network, so it runs off the main thread. On IOException nothing
        // is stored and mRegId is left as it was, so the next onCreate, finding no stored id,
        // tries again.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // mRegId is written from the background thread; the runnable posted below
                    // reads it later on the main thread.
                    mRegId = mGcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + mRegId;
                    Log.d(TAG, "GCM registration ID received");

                    // The send is handed to the main thread, which owns the loader manager; the
                    // stored value does not depend on whether the server accepts it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendRegistrationIdToBackend(); // Sending GCM registration ID to the API server
                        }
                    });
                    // The id and version code are stored whether or not the server later accepts
                    // the id.
                    storeRegistrationId(mContext, mRegId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID to the API server.
     */
    private void sendRegistrationIdToBackend() {

        // The bundle keys must match the ones mRegisterGcmLoaderCallbacks reads to build the
        // register_gcm_device URL.
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("consumer_id", mApp.getConsumerId());
        bundle.putString("gcm_id", mRegId);
        bundle.putString("device_type", mApp.getDeviceType());
        bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
        // Runs on the main thread via mHandler; the callback destroys this loader when done, so a
        // later registration builds a new request.
        getSupportLoaderManager().initLoader(REGISTER_GCM_LOADER_ID, bundle, mRegisterGcmLoaderCallbacks);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Removes the registrationId in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    private void clearGCMRegistrationId(Context context) {
        // Only the id is reset; because getRegistrationId treats an empty id as absent, the next
        // onCreate registers again.
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Log.i(TAG, "Reseting regId ");
        editor.putString(PROPERTY_REG_ID, "");
        editor.commit();
    }

    /**
     * The outcome is reported only by a toast; the stored registration id stays the same on
     * success and on failure.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mRegisterGcmLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(mContext, "https://api-host.example/api/stb/register_gcm_device"
                    + "?platform_id=" + args.getInt("platform_id")
                    + "&consumer_id=" + args.getString("consumer_id")
                    + "&gcm_id=" + args.getString("gcm_id")
                    + "&device_type=" + args.getString("device_type")
                    + "&device_serial_number=" + args.getString("device_serial_number")
                    , args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isSuccessful = false;
            String errorDescription = null;
            try {
                if (data != null) {
                    JSONObject json = data.getJSONObject("response");
                    if (json.getString("status").equalsIgnoreCase("success")) {
                        isSuccessful = true;
                        JSONObject result = json.getJSONObject("result");
                        Log.d(TAG, result.toString());
                    } else {
                        errorDescription = json.getString("message");
                        Log.d(TAG, errorDescription);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isSuccessful) {
                String errorMessage;
                if (errorDescription != null) {
                    errorMessage = errorDescription;
                } else {
                    errorMessage = getResources().getString(R.string.error);
                }


                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "The device is not registered for GCM.", Toast.LENGTH_LONG).show();
                    }
                });


            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "The device is registered for GCM.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            getSupportLoaderManager().destroyLoader(REGISTER_GCM_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    /**
     * Created during field initialization, which runs on the main thread, so the runnables posted
     * from the loader callbacks and the background task run there. The callbacks above only use
     * this field when they are invoked, so declaring it after them causes no problem.
     */
    private Handler mHandler = new Handler();

/*  **************************************************************
 *  UNLINK FROM SYSTEM
 *  **************************************************************/
	
	private void unlinkDevice(){
        // The bundle keys must match the ones mUnlinkLoaderCallbacks reads to build the unlink
        // URL.
        App app = (App)getApplication();
        LoaderManager loaderManager = getSupportLoaderManager();
        Bundle bundle = new Bundle();
		bundle.putInt("platform_id", 1);
        bundle.putString("device_type", app.getDeviceType());
        bundle.putString("device_serial_number", app.getDeviceSerialNumber());
        bundle.putString("consumer_id", app.getConsumerId());
        loaderManager.initLoader(UNLINK_LOADER_ID, bundle, mUnlinkLoaderCallbacks);
	}	

	/**
	 * An unlink counts as done when status is success and result is true, or when the failure
	 * message says the device is not registered in the system. Both cases show a toast, clear the
	 * stored GCM id and log out; any other failure leaves the user on this screen.
	 */
	private LoaderManager.LoaderCallbacks<JSONObject> mUnlinkLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(mContext, "https://api-host.example/api/stb/unlink"
                    + "?platform_id=" + args.getInt("platform_id")
                    + "&device_type=" + args.getString("device_type")
                    + "&device_serial_number=" + args.getString("device_serial_number")
                    + "&consumer_id=" + args.getString("consumer_id")
                    , args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isSuccessful = false;
            String errorDescription = null;
            try {
                if (data != null) {
                    JSONObject json = data.getJSONObject("response");
                    if (json.getString("status").equalsIgnoreCase("success")) {
                        // Example: status "success" with result false leaves isSuccessful false
                        // and errorDescription null, so the generic error string is used, the
                        // not-registered text is not found, and nothing further happens.
                        isSuccessful = json.getBoolean("result");
                    } else {
                        errorDescription = json.getString("message");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!isSuccessful) {
                String errorMessage;
                if (errorDescription != null) {
                    errorMessage = errorDescription;
                } else {
                    errorMessage = getResources().getString(R.string.error);
                }
                // A device the server no longer knows is treated as already unlinked, so the local
                // logout still goes ahead.
                if (errorMessage.contains("This device is not registered in the system")) {
                    Toast.makeText(mContext, "Your device has been successfully unlinked.", Toast.LENGTH_SHORT).show();
                    clearGCMRegistrationId(mContext);
                    logout();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

            } else {
                Toast.makeText(mContext, "Your device has been successfully unlinked.", Toast.LENGTH_SHORT).show();
                clearGCMRegistrationId(mContext);
                logout();
            }
            // Destroying the loader lets a later should_logout request start a new unlink rather
            // than reuse this finished one.
            getSupportLoaderManager().destroyLoader(UNLINK_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

/*  **************************************************************
 *  END UNLINK
 *  **************************************************************/
}
