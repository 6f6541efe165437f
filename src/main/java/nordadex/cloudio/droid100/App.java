/*
 * Keeps the session identity (consumer id, device id, device type, logged-in and suspended flags)
 * and the cached programme data for the whole app process. onCreate loads the flags and strings
 * from the private "app_preferences" store, and each setter updates its field and then writes it
 * back with a synchronous commit. After that, getters read only the in-memory fields, while the
 * store carries the values across restarts. logout blanks the stored strings and the logged-in
 * flag and resets the fields, but leaves the suspension flag alone. The programme map and channel
 * list live only in memory and start empty on each process start.
 */
package nordadex.cloudio.droid100;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;

public class App extends Application {

    private final static String PREFERENCES_NAME = "app_preferences";
    private final static String LOGGED_IN_KEY = "logged_in";
    private final static String CONSUMER_KEY = "consumer_id";
    private final static String DEVICE_ID_KEY = "device_id";
    private final static String DEVICE_TYPE_KEY = "device_type";
    private final static String IS_SUSPENDED_KEY = "isSuspended";

    private String mConsumerId;
    private String mDeviceId;
    private String mDeviceType;
    private boolean mIsLoggedIn;

    private boolean mIsSuspended;

    /**
     * Keyed by Date, so the TreeMap iterates days in ascending date order; it is never written to
     * preferences.
     */
    private TreeMap<Date, ArrayList<StreamsModel>> mWeekProgramme;
    private ArrayList<CategoryModel> mChannelsArrayList;

    @Override
    public void onCreate() {
        super.onCreate();

        // Missing keys fall back to empty strings and false, so a fresh install reads as logged
        // out with blank ids.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        mConsumerId = prefs.getString(CONSUMER_KEY, "");
        mDeviceId = prefs.getString(DEVICE_ID_KEY, "");
        mDeviceType = prefs.getString(DEVICE_TYPE_KEY, "");
        mIsLoggedIn = prefs.getBoolean(LOGGED_IN_KEY, false);
        mIsSuspended = prefs.getBoolean(IS_SUSPENDED_KEY, false);
        Log.d("APP CALLED", "-=-=-=-=-=-=-=-=-");

        // Starting with an empty map means getProgramme, which logs the map's toString, has a
        // non-null value before any setProgramme call.
        this.mWeekProgramme = new TreeMap<>();
        this.mChannelsArrayList = new ArrayList<>();

    }

    public void setConsumerId(String consumerId) {
        this.mConsumerId = consumerId;
        saveConsumerId();
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
        saveDeviceId();
    }

    public void setDeviceType(String deviceType) {
        this.mDeviceType = deviceType;
        saveDeviceType();
    }

    public void setLoggedInState(boolean loggedInState) {
        this.mIsLoggedIn = loggedInState;
        saveLoggedInState();
    }

    public boolean isSuspended() {
        return mIsSuspended;
    }

    /**
     * Writes the preference inline rather than through a save helper; commit is synchronous, so
     * the flag is on disk when this returns.
     */
    public void setSuspensionState(boolean isSuspended) {
        this.mIsSuspended = isSuspended;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_SUSPENDED_KEY, this.mIsSuspended);
        editor.commit();
    }

    /**
     * Stores false instead of removing the key, which onCreate reads exactly like a missing key.
     */
    private void clearLoggedInState() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGGED_IN_KEY, false);
        editor.commit();
    }

    private void saveLoggedInState() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGGED_IN_KEY, this.mIsLoggedIn);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    /**
     * Public and argument-free: it persists whatever mConsumerId currently holds, so calling it
     * without a setter just rewrites the same value.
     */
    public void saveConsumerId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONSUMER_KEY, this.mConsumerId);
        editor.commit();
    }

    /**
     * The empty string written here matches the default onCreate uses, so a cleared id and a
     * never-set id look the same after restart.
     */
    private void clearConsumerId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONSUMER_KEY, "");
        editor.commit();
    }

    public void saveDeviceId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_ID_KEY, this.mDeviceId);
        editor.commit();
    }

    private void clearDeviceId() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_ID_KEY, "");
        editor.commit();
    }

    public void saveDeviceType() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_TYPE_KEY, this.mDeviceType);
        editor.commit();
    }

    private void clearDeviceType() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_TYPE_KEY, "");
        editor.commit();
    }

    public String getConsumerId() {
        return this.mConsumerId;
    }

    public String getDeviceType() {
        return this.mDeviceType;
    }

    /**
     * Returns mDeviceId, the value last passed to setDeviceId or loaded from DEVICE_ID_KEY.
     */
    public String getDeviceSerialNumber() {
        return this.mDeviceId;
    }

    //This method logs user out. It clears the shared preferences for the user credentials
    public void logout() {
        clearConsumerId();
        clearDeviceId();
        clearDeviceType();
        clearLoggedInState();

        // Fields are reset after the store is cleared so memory matches disk; mIsSuspended, the
        // programme map and the channel list keep their values.
        mConsumerId = "";
        mDeviceId = "";
        mDeviceType = "";
        mIsLoggedIn = false;
    }

    /**
     * Keeps the caller's map reference without copying; because toString is called first, a null
     * argument throws before the field changes.
     */
    public void setProgramme(TreeMap<Date, ArrayList<StreamsModel>> programme) {
        Log.d("PROGRAME APP -=-=-", programme.toString());
        this.mWeekProgramme = programme;
    }

    public TreeMap<Date, ArrayList<StreamsModel>> getProgramme() {
        Log.d("GET PROGRAME APP -=-=-", this.mWeekProgramme.toString());
        return this.mWeekProgramme;
    }

    /**
     * Stores the caller's list reference as-is, so later changes the caller makes to that list
     * show through getProgrammeArray.
     */
    public void setProgrammeArray(ArrayList<CategoryModel> channelArrayList) {
        this.mChannelsArrayList = channelArrayList;
    }

    public ArrayList<CategoryModel> getProgrammeArray() {
        return this.mChannelsArrayList;
    }


}
