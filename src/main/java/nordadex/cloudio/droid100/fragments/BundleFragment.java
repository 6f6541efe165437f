/*
 * Shows a grid of language bundles fetched from the web service and opens a ChannelsFragment for
 * the bundle the user taps. onActivityCreated packs the platform id, device type and serial from
 * App and the theme alias from the fragment arguments into a Bundle, shows the progress bar and
 * starts the loader. The callbacks build the request URL from that Bundle, parse the JSON reply
 * into LanguageBundle objects and either fill the grid or post an error dialog. The loader is
 * destroyed after each result, and queued Handler posts are cleared in onPause.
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
import android.widget.TextView;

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

/**
 * Bundle Fragment is showing the bundles of a language
 * User can open the Channels fragment of a bundle
 *
 */
public class BundleFragment extends Fragment {

	/**
	 * Passed with setTargetFragment so a reply from the dialog can be matched to this error.
	 */
	private static final int ERROR_DIALOG_REQUEST_CODE = 1;

	private static final String ERROR_DIALOG_TAG = "error_dialog";

	private View mProgressBar;

	/**
	 * Loader id given to initLoader and destroyed again once results arrive.
	 */
	private static final int BUNDLE_ID = 0;

	private GridView mListViewBundles;

	private TextView mTextViewTitle;

	private LoaderManager.LoaderCallbacks<JSONObject> mBundlesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
			// Every query value comes from the Bundle built in onActivityCreated, so keys here
			// must match those put there; a missing string key is appended as the text null.
			Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(),
					"https://tvservice.example/api/stb/get_bundles/?platform_id=" + args.getInt("platform_id") + "&device_type=" + args.getString("device_type")
							+ "&device_serial_number=" + args.getString("device_serial_number") + "&theme_alias=" + args.getString("theme_alias"), args);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
			boolean isSuccessful = false;
			String errorDescription = null;
			ArrayList<LanguageBundle> items = new ArrayList<LanguageBundle>();
			// A null result, a non-success status or any JSON error each leave isSuccessful false
			// and lead to the error dialog; only a non-success status supplies a server message,
			// and items parsed before an exception are discarded.
			if (data != null) {
				try {
					JSONObject response = data.getJSONObject("response");
					String status = response.getString("status");
					if (status.equalsIgnoreCase("success")) {
						JSONArray results = response.getJSONArray("result");
						for (int i = 0; i < results.length(); i++) {
							JSONObject languageBundle = results.getJSONObject(i);
							LanguageBundle lanBundle = new LanguageBundle();
							lanBundle.id = languageBundle.getInt("id");
							lanBundle.name = languageBundle.getString("name");
							JSONObject imageJSONObject = languageBundle.getJSONObject("images");
							// the last image entry wins
							String value = null;
							// Each key overwrites value, so only the string from the final key
							// reaches imageUrl; an images object with no keys leaves imageUrl
							// null.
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
						errorDescription = response.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!isSuccessful) {
				String errorMessage;
				if (errorDescription != null) {
					errorMessage = errorDescription;
				} else {
					errorMessage = getResources().getString(R.string.error);
				}
				// The dialog is posted rather than shown here because fragment transactions are
				// not allowed inside onLoadFinished; onPause removes the post if the fragment
				// pauses first.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
					}
				});
			} else {
				LanguageBundleAdapter adapter = new LanguageBundleAdapter(getActivity());
				adapter.setData(items);
				mListViewBundles.setAdapter(adapter);
				mListViewBundles.setVisibility(View.VISIBLE);
			}
			hideProgressBar();
			// Destroying the loader makes a later initLoader with BUNDLE_ID start a new request
			// instead of redelivering this result.
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {
		}
	};
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bundle_layout, null);
		mProgressBar = view.findViewById(R.id.progress_bar);
		mListViewBundles = (GridView) view.findViewById(R.id.listView_bundles);
		mTextViewTitle = (TextView) view.findViewById(R.id.textView_title);
		// The passed name followed by the word bundles, for example "English bundles".
		mTextViewTitle.setText(String.format("%s %s", getArguments().getString("name"), "bundles"));
		mListViewBundles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LanguageBundle languageBundle = (LanguageBundle) parent.getItemAtPosition(position);
				FragmentManager fragmentManager = getFragmentManager();
				ChannelsFragment fragment = new ChannelsFragment();
				Bundle bundle = new Bundle();
				// These three keys are the arguments ChannelsFragment receives; replacing
				// splash_container and adding to the back stack lets Back return to this grid.
				bundle.putInt("bundle_id", languageBundle.id);
				bundle.putString("image_url", languageBundle.imageUrl);
				bundle.putString("name", languageBundle.name);
				fragment.setArguments(bundle);
				fragmentManager.beginTransaction().replace(R.id.splash_container, fragment).addToBackStack(null).commit();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		App app = (App) getActivity().getApplication();
		LoaderManager loaderManager = getLoaderManager();
		Bundle bundle = new Bundle();
		// The platform id is fixed at 1 for every request.
		bundle.putInt("platform_id", 1);
		bundle.putString("device_type", app.getDeviceType());
		bundle.putString("device_serial_number", app.getDeviceSerialNumber());
		bundle.putString("theme_alias", getArguments().getString("theme_alias"));
		showProgressBar();
		loaderManager.initLoader(BUNDLE_ID, bundle, mBundlesLoaderCallbacks);
	}


	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any error dialog post still queued so it does not run after the fragment has
		// paused.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void displayErrorDialog(String errorMessage, int code) {
		// The tag check keeps a second error dialog from stacking on one already shown;
		// executePendingTransactions makes the show take effect at once so the next check finds
		// it.
		if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
			DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
			dialog.setTargetFragment(this, code);
			dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
			getFragmentManager().executePendingTransactions();
		}
	}

}
