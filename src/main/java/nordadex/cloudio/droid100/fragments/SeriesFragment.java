/*
 * Builds the series screen from two server requests that start together once the activity exists.
 * A loader fetches popular series into the promotional strip. A StreamsLoader, with this fragment
 * as its listener, delivers series grouped by category, and createSeriesStreamsByCategory appends
 * one horizontal row per category to the root container. Tapping an item in either list opens
 * EpisodesFragment with that series' id, image URL and name. Failures from either request go to
 * one tagged error dialog.
 */
package nordadex.cloudio.droid100.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.adapters.StreamsAdapter;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;
import nordadex.cloudio.droid100.network.StreamsLoader;
import nordadex.cloudio.droid100.parsers.BaseStreamModelParser;

public class SeriesFragment extends Fragment implements StreamsLoader.StreamsListener {
    /**
     * The only id used with this fragment's own LoaderManager; category rows arrive through
     * StreamsLoader instead.
     */
    private static final int LOADER_POPULAR_ID = 1;
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private LinearLayout mRootContainer;
    private View mProgressBar;
    /**
     * Holds delayed error dialogs; onPause clears it, so none is shown after the fragment has
     * paused.
     */
    private Handler mHandler = new Handler();
    /**
     * Filled by the popular-series callback and passed to the promo adapter.
     */
    private ArrayList<BaseStreamModel> mPopularStreamsForCategoriesArray;
    private App mApp;
    /**
     * Kept so onDestroyView can call removeCallbacks on it.
     */
    private StreamsLoader mStreamsLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_layout, null);
        initLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Series");
        mApp = (App) getActivity().getApplication();
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", mApp.getDeviceType());
        bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
        // This bundle also carries "view" set to "category". The same bundle goes to StreamsLoader
        // and to the popular loader, whose URL reads only the other four keys.
        bundle.putString("view", "category");
        bundle.putString("consumer_id", mApp.getConsumerId());
        // Shown once for both requests. Only onGetResultSuccess and onGetMenuError hide it, so the
        // popular-series result never does.
        showProgressBar();
        // Registers this fragment as the listener; results come back through the StreamsListener
        // methods below.
        mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, 66, "get_series");
        getLoaderManager().initLoader(LOADER_POPULAR_ID, bundle, mPopularStreamsLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mPopularStreamsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // Only the platform id, device type, serial number and consumer id go into the query
            // string.
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(), "https://tv-api.example/api/stb/get_popular_series/?platform_id=" +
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
                    // On success, "result" must be an array; it is parsed with the "get_series"
                    // type into the promo list. A missing key or wrong type throws JSONException
                    // and leaves isRequestSuccessful false.
                    if (jsonObjectResponse.getString("status").equalsIgnoreCase("success")) {
                        JSONArray jsonArrayResult = jsonObjectResponse.getJSONArray("result");
                        mPopularStreamsForCategoriesArray = BaseStreamModelParser.getPopularStreamsForCategories(jsonArrayResult, "get_series");
                        isRequestSuccessful = true;
                    } else {
                        errorMessage = jsonObjectResponse.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isRequestSuccessful) {
                // With no server message, for example a null reply or a parse error, the
                // R.string.error text is used.
                final String finalErrorMessage = errorMessage != null ? errorMessage : getResources().getString(R.string.error);
                // Posted rather than shown directly because the support FragmentManager refuses
                // transactions inside onLoadFinished; onPause removes it if it has not run yet.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(finalErrorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {
                // The strip is not cached by initLayout, so it is looked up through getView() when
                // the result arrives.
                TwoWayView listViewPromo = (TwoWayView) getView().findViewById(R.id.listViewItemsPromo);
                listViewPromo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        BaseStreamModel bsm = (BaseStreamModel) parent.getItemAtPosition(position);
                        EpisodesFragment episodesFragment = new EpisodesFragment();
                        Bundle args = new Bundle();
                        // The episode screen gets the series id, image URL and name as arguments;
                        // the back stack entry lets Back return to this screen.
                        args.putInt("id", bsm.id);
                        args.putString("image_url", bsm.imageUrl);
                        args.putString("name", bsm.name);
                        Log.d("ID", String.valueOf(bsm.id));
                        episodesFragment.setArguments(args);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, episodesFragment).addToBackStack(null).commit();
                    }
                });
                // Built with the "promotion" type, while category rows use "get_shows".
                StreamsAdapter promoAdapter = new StreamsAdapter(getActivity(), "promotion");
                promoAdapter.setItems(mPopularStreamsForCategoriesArray);
                listViewPromo.setAdapter(promoAdapter);
            }
            // Destroying the loader drops its cached reply, so a new initLoader with this id
            // fetches again.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private void initLayout(View view) {
        // Only the container and progress bar are cached; the list views are looked up when
        // results arrive.
        mRootContainer = (LinearLayout) view.findViewById(R.id.series_root_container);
        mProgressBar = view.findViewById(R.id.progress_bar);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Adds one row per StreamsModel, in list order, after whatever the container already holds; an
     * empty list adds nothing. For example, three categories produce three rows, each titled from
     * category.title and listing that category's baseStreamModelArray.
     */
    private void createSeriesStreamsByCategory(View view, ArrayList<StreamsModel> streamsModels){
        for (int i = 0; i < streamsModels.size(); i++){
            final StreamsModel streamModel = streamsModels.get(i);
            // Inflated without a parent, so the row root's layout params are not resolved against
            // a container before addView.
            LinearLayout seriesStreamsByCategory = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.category_items_layout, null);
            TextView textViewSeriesStreamTitle = (TextView) seriesStreamsByCategory.findViewById(R.id.textView_category_name);
            final TwoWayView recyclerView = (TwoWayView) seriesStreamsByCategory.findViewById(R.id.lvItems);
            recyclerView.setItemMargin(10);
            // Opens the same episode screen, with the same arguments, as a tap on the promotional
            // strip.
            recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BaseStreamModel bsm = (BaseStreamModel) parent.getItemAtPosition(position);
                    EpisodesFragment episodesFragment = new EpisodesFragment();
                    Bundle args = new Bundle();
                    args.putInt("id", bsm.id);
                    args.putString("image_url", bsm.imageUrl);
                    args.putString("name", bsm.name);
                    episodesFragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, episodesFragment).addToBackStack(null).commit();
                }
            });
            StreamsAdapter seriesAdapter = new StreamsAdapter(getActivity(), "get_shows");
            seriesAdapter.setItems(streamModel.baseStreamModelArray);
            recyclerView.setAdapter(seriesAdapter);
            textViewSeriesStreamTitle.setText(streamModel.category.title);
            mRootContainer.addView(seriesStreamsByCategory);
        }
    }

    private void displayErrorDialog(String message, int requestCode) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ERROR_DIALOG_TAG);
        // If a dialog with this tag is already attached, the new message is dropped.
        if (fragment == null) {
            DialogFragment dialogFragment = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), message);
            dialogFragment.setTargetFragment(SeriesFragment.this, requestCode);
            dialogFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
            // Runs the show transaction at once, so an immediate second call finds the dialog by
            // its tag and skips showing another.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onGetResultSuccess(ArrayList<StreamsModel> result) {
        // The progress bar is hidden only after the category rows have been added.
        createSeriesStreamsByCategory(getView(), result);
        hideProgressBar();
    }

    @Override
    public void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> result, int requestCode) {

    }

    @Override
    public void onGetChannelsSuccess(ArrayList<CategoryModel> result) {

    }

    @Override
    public void onGetMenuError(String errorMessage, int requestCode) {
        // Shown directly, not posted through mHandler, so onPause does not cancel it.
        displayErrorDialog(errorMessage, requestCode);
        hideProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacksAndMessages(null) removes every pending Runnable, so an error dialog
        // posted before the pause is dropped rather than shown later.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request outlives a pause, so its rows still arrive when the screen resumes.
        mStreamsLoader.removeCallbacks();
    }
}
