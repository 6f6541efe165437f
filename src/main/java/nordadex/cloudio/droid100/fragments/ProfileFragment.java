/*
 * Shows the signed-in consumer's account details and lets the user unlink this device. Once the
 * activity exists, a loader fetches the details from the server using the platform id, device
 * type, serial number and consumer id held by App. The parsed reply fills the text views cached by
 * initLayout. The unlink button runs a second loader with the same parameters under its own id. A
 * success, or a reply saying the device is not registered, logs the user out and returns to the
 * splash screen. Both flows show the progress bar while loading, send failures to one shared
 * tagged error dialog, and destroy their loader when done so a later call sends a new request.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.SplashActivity;
import nordadex.cloudio.droid100.model.Profile;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;

public class ProfileFragment extends Fragment{
    /**
     * The details and unlink requests use different loader ids, so they live as separate loaders
     * in the same LoaderManager and neither receives the other's result.
     */
    private static final int LOADER_ID = 0;
    private static final int UNLINK_LOADER_ID = 1;
    /**
     * Request code given to the error dialog as its target request code; both loaders use this
     * same value.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Tag under which the error dialog is added; displayErrorDialog looks it up so a second dialog
     * is not stacked on the first.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private LinearLayout mRootContainer;
    private View mProgressBar;
    private TextView mAccountIdTextView;
    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;
    private TextView mEmailTextView;
    private TextView mAddressTextView;
    private TextView mCityTextView;
    private TextView mCountryTextView;
    private TextView mPhoneTextView;
    /**
     * Bound to the looper of the thread that constructs the fragment; used to delay the error
     * dialog until after onLoadFinished has returned.
     */
    private Handler mHandler = new Handler();

    private View.OnClickListener mUnlinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            unlinkDevice();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container is not used to resolve the layout root's
        // params; initLayout must run before any loader callback touches the cached views.
        View view = inflater.inflate(R.layout.fragment_profile_layout, null);
        initLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Profile");
        // Runs after onCreateView, so the progress bar and text views used by the callbacks are
        // already cached.
        getConsumerDetails();
    }

    private void getConsumerDetails(){
        App app = (App) getActivity().getApplication();
        LoaderManager loaderManager = getLoaderManager();
        Bundle bundle = new Bundle();
        // The platform id is fixed at 1; the other three values come from App, and onCreateLoader
        // copies all four into the request URL.
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", app.getDeviceType());
        bundle.putString("device_serial_number", app.getDeviceSerialNumber());
        bundle.putString("consumer_id", app.getConsumerId());
        // initLoader reuses an existing loader with this id rather than creating one; the
        // callbacks destroy the loader after each result so the next call starts a fresh request.
        loaderManager.initLoader(LOADER_ID, bundle, mConsumerDetailsLoaderCallbacks);
    }

    private void unlinkDevice(){
        App app = (App) getActivity().getApplication();
        LoaderManager loaderManager = getLoaderManager();
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", app.getDeviceType());
        bundle.putString("device_serial_number", app.getDeviceSerialNumber());
        bundle.putString("consumer_id", app.getConsumerId());
        // A tap after a finished attempt creates a new loader and sends the request again, because
        // onLoadFinished destroyed the previous one. A tap while a request is still running only
        // reattaches to the running loader.
        loaderManager.initLoader(UNLINK_LOADER_ID, bundle, mUnlinkLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mConsumerDetailsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // onCreateLoader is called only when no loader with this id exists, so a reused loader
            // does not show the bar again.
            showProgressBar();
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(), "https://tv-api.example/api/stb/get_consumer_details?platform_id=" +
                    args.getInt("platform_id") + "&device_type=" +
                    args.getString("device_type") + "&device_serial_number=" +
                    args.getString("device_serial_number") + "&consumer_id=" +
                    args.getString("consumer_id"), args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isRequestSuccessful = false;
            String errorMessage = null;
            Profile consumerInfo = null;
            if (data != null) {
                try {
                    // The reply must hold an object under "response" whose "status" matches
                    // "success" ignoring case. On success, "result" holds the profile; otherwise
                    // "message" holds the server's error text. A missing key or wrong type throws
                    // JSONException, which leaves isRequestSuccessful false.
                    JSONObject jsonObjectResponse = data.getJSONObject("response");
                    if (jsonObjectResponse.getString("status").equalsIgnoreCase("success")) {
                        JSONObject jsonObjectResult = jsonObjectResponse.getJSONObject("result");
                        consumerInfo = parseConsumerDetails(jsonObjectResult);
                        isRequestSuccessful = true;
                    } else {
                        errorMessage = jsonObjectResponse.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isRequestSuccessful) {
                // With no server message, for example after a null reply or a parse failure, the
                // dialog shows a generic text.
                final String finalErrorMessage = errorMessage != null ? errorMessage : "Something went wrong";
                // Posted instead of called directly because the support FragmentManager refuses
                // fragment transactions while onLoadFinished is running; the Runnable runs after
                // this callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(finalErrorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {
                displayData(consumerInfo);
            }

            // Destroying the loader drops its cached result, so a later getConsumerDetails call
            // fetches again instead of delivering this reply a second time.
            getLoaderManager().destroyLoader(loader.getId());
            // The container is made visible on failure too; the fields then keep whatever text the
            // layout gave them.
            mRootContainer.setVisibility(View.VISIBLE);
            hideProgressBar();
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Every key is required. A missing key, or an "id" that cannot be read as an int, throws
     * JSONException, and the caller treats the whole reply as a failure. For example, a result
     * without "phone" yields no Profile and shows the generic error dialog.
     */
    private Profile parseConsumerDetails(JSONObject data) throws JSONException {
        Profile consumerDetails = new Profile();
        consumerDetails.accountId = data.getInt("id");
        consumerDetails.firstname = data.getString("first_name");
        consumerDetails.lastname = data.getString("last_name");
        consumerDetails.email = data.getString("email");
        consumerDetails.address = data.getString("address");
        consumerDetails.city = data.getString("city");
        consumerDetails.country = data.getString("country");
        consumerDetails.phone = data.getString("phone");
        return consumerDetails;
    }
    private void displayData(Profile consumerDetails){
        // accountId is numeric, so it is converted to a string first; an int passed to setText
        // would be taken as a string resource id.
        mAccountIdTextView.setText(String.valueOf(consumerDetails.accountId));
        mFirstNameTextView.setText(consumerDetails.firstname);
        mLastNameTextView.setText(consumerDetails.lastname);
        mEmailTextView.setText(consumerDetails.email);
        mAddressTextView.setText(consumerDetails.address);
        mCityTextView.setText(consumerDetails.city);
        mCountryTextView.setText(consumerDetails.country);
        mPhoneTextView.setText(consumerDetails.phone);
    }

    private void initLayout(View view){
        mRootContainer = (LinearLayout) view.findViewById(R.id.profile_container);
        mProgressBar = view.findViewById(R.id.progressBar);
        mAccountIdTextView = (TextView) view.findViewById(R.id.textView_account);
        mFirstNameTextView = (TextView) view.findViewById(R.id.textView_firstname);
        mLastNameTextView = (TextView) view.findViewById(R.id.textView_lastname);
        mEmailTextView = (TextView) view.findViewById(R.id.textView_email);
        mAddressTextView = (TextView) view.findViewById(R.id.textView_address);
        mCityTextView = (TextView) view.findViewById(R.id.textView_city);
        mCountryTextView = (TextView) view.findViewById(R.id.textView_country);
        mPhoneTextView = (TextView) view.findViewById(R.id.textView_phone);
        Button buttonUnlink = (Button) view.findViewById(R.id.button_unlink);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"duepuntozero_regular.otf");
        buttonUnlink.setTypeface(font);
        // The listener is a field initializer, so it already exists when initLayout runs.
        buttonUnlink.setOnClickListener(mUnlinkListener);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void displayErrorDialog(String message, int requestCode) {
        FragmentManager fm = getFragmentManager();
        // If a dialog with this tag is already attached, the new message is dropped.
        Fragment fragment = fm.findFragmentByTag(ERROR_DIALOG_TAG);

        if (fragment == null) {
            DialogFragment dialogFragment = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), message);
            // The target fragment and request code let the dialog send its result back to this
            // fragment.
            dialogFragment.setTargetFragment(ProfileFragment.this, requestCode);
            dialogFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
            // Runs the show transaction at once, so an immediate second call finds the dialog by
            // its tag and skips showing another.
            getFragmentManager().executePendingTransactions();
        }
    }
    private LoaderManager.LoaderCallbacks<JSONObject> mUnlinkLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(), "https://tv-api.example/api/stb/unlink?platform_id=" +
                    args.getInt("platform_id") + "&device_type=" +
                    args.getString("device_type") + "&device_serial_number=" +
                    args.getString("device_serial_number") + "&consumer_id=" +
                    args.getString("consumer_id"), args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isRequestSuccessful = false;
            String errorMessage = null;
            if (data != null) {
                try {
                    JSONObject jsonObjectResponse = data.getJSONObject("response");
                    if (jsonObjectResponse.getString("status").equalsIgnoreCase("success")) {
                        // A success status alone is not enough: "result" must also be boolean
                        // true. A false result leaves errorMessage null, so the R.string.error
                        // text is shown.
                        isRequestSuccessful = jsonObjectResponse.getBoolean("result");
                    } else {
                        errorMessage = jsonObjectResponse.getString("message");
                        hideProgressBar();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isRequestSuccessful) {
                final String finalErrorMessage = errorMessage != null ? errorMessage : getResources().getString(R.string.error);
                // An unregistered device counts as already unlinked
                if(finalErrorMessage.contains("This device is not registered in the system")) {
                    Toast.makeText(getActivity(), "Your device has been successfully unlinked.",
                            Toast.LENGTH_SHORT).show();
                    // The progress bar stays visible on this path because logout finishes the
                    // activity.
                    logout();
                } else {
                    hideProgressBar();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayErrorDialog(finalErrorMessage, ERROR_DIALOG_REQUEST_CODE);
                        }
                    });
                }

            } else {
                Toast.makeText(getActivity(), "Your device has been successfully unlinked.",
                        Toast.LENGTH_SHORT).show();
                logout();
            }

            // Destroyed here so a later tap on the unlink button creates a new loader.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
    /**
     * Clears the session through App before it starts the splash screen, then finishes the hosting
     * MainActivity so it is not left open below the splash screen.
     */
    private void logout(){
        App app = (App) getActivity().getApplication();
        app.logout();
        Intent newActivityIntent = new Intent(getActivity(), SplashActivity.class);
        startActivity(newActivityIntent);
        ((MainActivity)getActivity()).finish();
    }
}
