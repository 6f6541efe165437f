/*
 * Shows a grid of language bundles fetched from a web endpoint and opens a BundleFragment for the
 * one tapped. onActivityCreated packs the platform id, device type and serial number into a
 * Bundle, shows the progress bar and starts the loader. The loader callbacks build the request URL
 * from that Bundle, parse the JSON reply into LanguageBundle items, and then either fill the grid
 * or post an error dialog through the Handler. onCreateView must run first, because the progress
 * bar and grid fields it sets are used by every later step. onPause drops any dialog post that has
 * not run yet.
 */
package nordadex.cloudio.droid100.fragments;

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
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.adapters.LanguageBundleAdapter;
import nordadex.cloudio.droid100.model.LanguageBundle;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;
import nordadex.cloudio.droid100.utils.Utils;

public class LanguageBundleFragment extends Fragment {

    private GridView mListViewLanguageBundles;
    private View mProgressBar;
    /**
     * Target request code given to the error dialog, so the dialog's result can be matched back to
     * this fragment.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Tag that displayErrorDialog looks up to make sure only one error dialog is on screen at a
     * time.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private static final int LANGUAGE_BUNDLE_ID = 0;
    /**
     * Created with the fragment; it defers the error dialog until after onLoadFinished returns,
     * and onPause clears it.
     */
    private Handler mHandler = new Handler();
    private LoaderManager.LoaderCallbacks<JSONObject> mLanguagesBundlesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // Builds the query from the three keys set in onActivityCreated; with platform_id 1
            // the URL starts "...platform_id=1&device_type=". The device values are appended
            // without encoding, and the args Bundle is also handed to the loader.
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(), "https://api.example/api/stb/get_bundle_themes/?platform_id="
                    + args.getInt("platform_id") + "&device_type=" + args.getString("device_type")
                    + "&device_serial_number=" + args.getString("device_serial_number"), args);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Becomes true only after every item has parsed; a single missing key throws
            // JSONException, which drops the whole list and leads to the error dialog.
            boolean isSuccessful = false;
            String errorDescription = null;
            ArrayList<LanguageBundle> items = new ArrayList<>();

            // A null result, for example when the request produced no JSON, goes straight to the
            // error path with the generic R.string.error text.
            if (data != null) {
                try {
                    JSONObject response = data.getJSONObject("response");
                    // The status is compared ignoring case, so "SUCCESS" and "success" are both
                    // accepted.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        JSONArray results = response.getJSONArray("result");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject languageBundle = results.getJSONObject(i);

                            LanguageBundle lanBundle = new LanguageBundle();
                            lanBundle.id = languageBundle.getInt("id");
                            lanBundle.name = languageBundle.getString("name");
                            lanBundle.themeAlias = languageBundle.getString("alias");

                            // the last image listed becomes the bundle's image
                            JSONObject imageJSONObject = languageBundle.getJSONObject("images");
                            // Stays null when the images object has no keys, which leaves imageUrl
                            // null for that bundle.
                            String value = null;
                            Iterator<String> iterator = imageJSONObject.keys();
                            while (iterator.hasNext()) {

                                String key = iterator.next();
                                try {
                                    value = (String) imageJSONObject.get(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            lanBundle.imageUrl = value;
                            items.add(lanBundle);
                        }

                        isSuccessful = true;
                    } else {
                        // The server's own message is shown when the status is not success; if
                        // "message" is absent, the JSONException leaves this null and the generic
                        // text is used instead.
                        errorDescription = response.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isSuccessful) {
                final String errorMessage = (errorDescription != null) ? errorDescription :
                        getResources().getString(R.string.error);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {

                // A fresh adapter is built on each successful load and replaces whatever the grid
                // held before.
                LanguageBundleAdapter adapter = new LanguageBundleAdapter(getActivity());
                adapter.setData(items);
                mListViewLanguageBundles.setAdapter(adapter);
                mListViewLanguageBundles.setVisibility(View.VISIBLE);
            }

            // Runs on both the success and the error paths, so the spinner never stays up after a
            // reply.
            hideProgressBar();
            // Destroying the loader means a later initLoader with the same id starts a new request
            // instead of re-delivering this result.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing a null parent means the layout root's own layout parameters are not applied.
        View v = inflater.inflate(R.layout.language_bundle_layout, null);

        mProgressBar = v.findViewById(R.id.progress_bar);

        // On tablets this shows the host activity's menu view, so the activity layout must contain
        // R.id.menu.
        if (Utils.isTablet(getActivity())) {
            getActivity().findViewById(R.id.menu).setVisibility(View.VISIBLE);
        }

        mListViewLanguageBundles = (GridView) v.findViewById(R.id.listView_language_bundles);
        mListViewLanguageBundles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's items are LanguageBundle objects, which is why this cast holds.
                LanguageBundle languageBundle = (LanguageBundle) adapterView.getItemAtPosition(i);

                FragmentManager fragmentManager = getFragmentManager();
                BundleFragment fragment = new BundleFragment();
                Bundle bundle = new Bundle();
                bundle.putString("theme_alias", languageBundle.themeAlias);
                bundle.putString("name", languageBundle.name);
                fragment.setArguments(bundle);
                // Only the alias and the name are passed on; adding the transaction to the back
                // stack lets Back return to this grid.
                fragmentManager.beginTransaction().replace(R.id.splash_container, fragment).addToBackStack(null).commit();

            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App app = (App) getActivity().getApplication();
        LoaderManager loaderManager = getLoaderManager();
        Bundle bundle = new Bundle();
        // The platform id is fixed at 1 for this request.
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", app.getDeviceType());
        bundle.putString("device_serial_number", app.getDeviceSerialNumber());

        showProgressBar();
        // initLoader calls onCreateLoader with this Bundle only if no loader with this id exists
        // yet.
        loaderManager.initLoader(LANGUAGE_BUNDLE_ID, bundle, mLanguagesBundlesLoaderCallbacks);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // GONE also removes the spinner's space from the layout.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any queued error-dialog Runnable, so no dialog is shown after the fragment has
        // paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void displayErrorDialog(String errorMessage, int requestCode) {
        FragmentManager fragmentManager = getFragmentManager();
        // Skips the dialog when one with the same tag is already attached.
        if (fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(fragmentManager, ERROR_DIALOG_TAG);
            // Runs the show transaction right away, so a second call immediately after this one
            // finds the tag and does not add a duplicate.
            fragmentManager.executePendingTransactions();
        }
    }
}
