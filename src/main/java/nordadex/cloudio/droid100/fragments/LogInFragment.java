/*
 * Logs a user in with email and password and, on success, stores the returned id on the App and
 * restarts into MainActivity. The login button checks the two fields, then starts the loader with
 * a Bundle of credentials and device data. The loader callbacks build the request URL, read the
 * JSON reply, and post either an error dialog or the App update through the Handler. mApp and
 * mProgressBar are set in onActivityCreated, so the button and loader paths depend on it having
 * run.
 */
package nordadex.cloudio.droid100.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;

public class LogInFragment extends Fragment {
    private View mProgressBar;
    /**
     * Defers both the error dialog and the switch to MainActivity until onLoadFinished has
     * returned.
     */
    private Handler mHandler = new Handler();
    private static final int LOGIN_LOADER_ID = 0;
    /**
     * Set in onActivityCreated and read by the button listener for the device type and serial
     * number.
     */
    private App mApp;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Request code for input-check dialogs, kept apart from the code used for server errors.
     */
    private static final int VALIDATION_ERROR_CODE = 2;
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    private LoaderManager.LoaderCallbacks<JSONObject> mLoginLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The spinner is shown here, so it appears only when a new loader is actually created.
            showProgressBar();
            // Email and password pass through Uri.encode, so "a&b" becomes "a%26b" and cannot
            // split the query; the device values are appended as they are.
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(),
                    "https://api.example/api/web/login?platform_id=" + args.getInt("platform_id") + "&email=" + Uri.encode(args.getString("email")) + "&password=" + Uri.encode(args.getString("password")) + "&device_type=" + args.getString("device_type") + "&device_serial_number=" + args.getString("device_serial_number"), args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isSuccessful = false;
            String errorDescription = null;
            String id = null;

            if (data != null) {
                try {
                    JSONObject response = data.getJSONObject("response");
                    // The status is compared ignoring case; the consumer id is then read from
                    // result.id.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        isSuccessful = true;
                        id = response.getJSONObject("result").getString("id");
                    } else {
                        errorDescription = response.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isSuccessful) {
                // The server message is preferred; the generic string covers a null reply or a
                // missing "message" key.
                final String errorMessage = (errorDescription != null) ? errorDescription :
                        getResources().getString(R.string.error);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {

                // Copied into a final local so the posted Runnable can read it.
                final String finalId = id;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the id, marks the App as logged in, and then leaves this screen.
                        mApp = (App) getActivity().getApplication();
                        mApp.setConsumerId(finalId);
                        mApp.setLoggedInState(true);
                        openMainActivity();
                    }
                });
            }

            // Without this, the next button press would call initLoader on the existing id and get
            // the old result instead of logging in with the new input.
            getLoaderManager().destroyLoader(LOGIN_LOADER_ID);
            // INVISIBLE hides the spinner but keeps its space in the layout.
            hideProgressBar();
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_layout, null);
        initLayout(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = (App) getActivity().getApplication();
        // getView() is non-null here because onCreateView has already returned the layout.
        mProgressBar = getView().findViewById(R.id.progress_bar);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void initLayout(View view) {
        // Final so the click listener can read the current field text each time it is pressed.
        final EditText editTextUsername = (EditText) view.findViewById(R.id.editText_username);
        final EditText editTextPassword = (EditText) view.findViewById(R.id.editText_password);
        Button buttonLogin = (Button) view.findViewById(R.id.button_login);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LoaderManager loaderManager = getLoaderManager();
                Bundle bundle = new Bundle();
                bundle.putInt("platform_id", 1);
                bundle.putString("email", editTextUsername.getText().toString());
                bundle.putString("device_type", mApp.getDeviceType());
                bundle.putString("password", editTextPassword.getText().toString());
                bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());

                // The request is sent only when the password is over five characters and the email
                // is non-empty; "secret" (6 characters) passes, while "abcde" (5) does not.
                if (editTextPassword.length() > 5 && editTextUsername.length() > 0) {
                    loaderManager.initLoader(LOGIN_LOADER_ID, bundle, mLoginLoaderCallbacks);
                } else {
                    if ((editTextPassword.length() == 0) && (editTextUsername.length() == 0)) {
                        // When both fields are empty, the two messages are joined into one dialog.
                        displayErrorDialog(getResources().getString(R.string.password_empty) + getResources().getString(R.string.email_empty), VALIDATION_ERROR_CODE);
                    } else if ((editTextPassword.length() == 0)) {
                        displayErrorDialog(getResources().getString(R.string.password_empty), VALIDATION_ERROR_CODE);
                    } else if ((editTextUsername.length() == 0)) {
                        displayErrorDialog(getResources().getString(R.string.email_empty), VALIDATION_ERROR_CODE);
                    }
                }
            }
        });
    }

    private void openMainActivity() {
        // The activity is captured before startActivity, so this same instance is the one finished
        // afterwards.
        Activity activity = getActivity();
        // The flags start MainActivity in a cleared task, so Back cannot return to the login
        // screen.
        startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    private void displayErrorDialog(String errorMessage, int requestCode) {
        FragmentManager fragmentManager = getFragmentManager();
        // Shows at most one dialog at a time; executePendingTransactions makes the tag visible to
        // the next call straight away.
        if (fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(fragmentManager, ERROR_DIALOG_TAG);
            fragmentManager.executePendingTransactions();
        }
    }
}
