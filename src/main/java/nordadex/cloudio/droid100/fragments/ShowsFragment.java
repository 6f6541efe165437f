/*
 * Builds the shows screen from two separate requests that share one bundle of device parameters.
 * onCreateView inflates the layout and caches the row container and progress bar, which
 * onActivityCreated needs before it shows the spinner and starts both requests. The StreamsLoader
 * reports category rows through the StreamsListener methods, which append one horizontal strip per
 * category and hide the spinner. The LoaderManager request fetches popular shows and fills the
 * promo strip, or on failure posts an error dialog through the Handler. onPause drops any queued
 * dialog post, and onDestroyView detaches the StreamsLoader's callbacks.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import nordadex.cloudio.droid100.VideoViewActivity;
import nordadex.cloudio.droid100.adapters.StreamsAdapter;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;
import nordadex.cloudio.droid100.network.StreamsLoader;
import nordadex.cloudio.droid100.parsers.BaseStreamModelParser;

public class ShowsFragment extends Fragment implements StreamsLoader.StreamsListener {

    /**
     * Target request code for the error dialog raised when the popular-shows load fails;
     * StreamsLoader errors pass their own request code instead.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * One tag shared by every error dialog here, so displayErrorDialog can find a dialog already
     * showing and not stack a second.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";

    /**
     * Created with the fragment on the main thread, so posted runnables run there after the
     * current callback returns; onPause empties its queue.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mRootContainer;
    private View mProgressBar;
    private App mApp;
    private StreamsLoader mStreamsLoader;
    /**
     * Filled by the popular loader's onLoadFinished and handed straight to the promo adapter.
     */
    private ArrayList<BaseStreamModel> mPopularStreamsForCategoriesArray;
    /**
     * Passed to initLoader; onLoadFinished destroys the loader by reading this id back from the
     * loader itself.
     */
    private static final int LOADER_POPULAR_ID = 1;

    public ShowsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shows_layout, null);
        // Must run here, before onActivityCreated calls showProgressBar, or mProgressBar would
        // still be null.
        initLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Shows");
        mApp = (App) getActivity().getApplication();

        // One bundle feeds both requests: StreamsLoader takes it directly, and the LoaderManager
        // hands it to onCreateLoader as args, which copies the platform, device and consumer
        // values into the query.
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", mApp.getDeviceType());
        bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
        bundle.putString("view", "category");
        bundle.putString("consumer_id", mApp.getConsumerId());
        // Only the StreamsListener callbacks hide the spinner again, so it stays up until the
        // category rows or their error arrive, whatever the popular load does.
        showProgressBar();

        mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, 99, "get_shows");
        getLoaderManager().initLoader(LOADER_POPULAR_ID, bundle, mPopularStreamsLoaderCallbacks);
    }

    private void initLayout(View view) {
        mRootContainer = (LinearLayout) view.findViewById(R.id.shows_root_container);
        mProgressBar = view.findViewById(R.id.progress_bar);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Appends one inflated category_items_layout per StreamsModel to mRootContainer in list order,
     * each titled with its category and listing that category's streams; an empty list adds no
     * rows.
     */
    private void createShowsStreamsByCategory(View view, ArrayList<StreamsModel> streams) {
        for (int i = 0; i < streams.size(); i++) {
            final StreamsModel streamModel = streams.get(i);
            LinearLayout showsStreamsByCategory = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.category_items_layout, null);
            TextView textViewShowsStreamTitle = (TextView) showsStreamsByCategory.findViewById(R.id.textView_category_name);
            TwoWayView recyclerView = (TwoWayView) showsStreamsByCategory.findViewById(R.id.lvItems);
            recyclerView.setItemMargin(10);
            // Tapping a tile opens VideoViewActivity with that stream's URL, with player controls
            // left visible.
            recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    final BaseStreamModel bsm = (BaseStreamModel) adapterView.getItemAtPosition(position);
                    Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                    Bundle args = new Bundle();
                    args.putString("streaming_url", bsm.streamUrl);
                    args.putBoolean("should_hide_controls", false);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });

            StreamsAdapter showsAdapter = new StreamsAdapter(getActivity(), "get_shows");
            showsAdapter.setItems(streamModel.baseStreamModelArray);
            recyclerView.setAdapter(showsAdapter);

            textViewShowsStreamTitle.setText(streamModel.category.title);
            mRootContainer.addView(showsStreamsByCategory);
        }
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mPopularStreamsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The query string is built from the args bundle given to initLoader, with each value
            // concatenated as it stands.
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(),
                    "https://streaming.example/api/stb/get_popular_shows/?platform_id=" + args.getInt("platform_id")
                            + "&device_type=" + args.getString("device_type")
                            + "&device_serial_number=" + args.getString("device_serial_number")
                            + "&consumer_id=" + args.getString("consumer_id"), args);
            return loader;
        }

        // Runs on the main thread when the HTTP loader delivers. Whatever the outcome, the loader
        // is destroyed at the end, so a later initLoader with LOADER_POPULAR_ID starts a fresh
        // request instead of redelivering this result.
        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // isSuccessful stays false when data is null, when a key is missing (JSONException),
            // or when status is not "success" in any letter case; for example "SUCCESS" passes and
            // "error" fails.
            boolean isSuccessful = false;
            String errorDescription = null;
            if (data != null) {
                try {
                    JSONObject response = data.getJSONObject("response");
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        JSONArray result = response.getJSONArray("result");
                        mPopularStreamsForCategoriesArray = BaseStreamModelParser.getPopularStreamsForCategories(result, "get_shows");

                        isSuccessful = true;
                    } else {
                        errorDescription = response.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Message choice: a server "message" when the status was not success, otherwise the
            // generic R.string.error, which also covers null data and parse failures.
            if (!isSuccessful) {
                final String errorMessage = (errorDescription != null) ? errorDescription
                        : getResources().getString(R.string.error);
                // Showing the dialog commits a fragment transaction, which the support
                // LoaderManager forbids from inside onLoadFinished, so the call is posted to run
                // after this callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {


                // The promo strip belongs to the fragment's own layout, not to the rows added to
                // mRootContainer.
                TwoWayView listViewPromo = (TwoWayView) getView().findViewById(R.id.listViewItemsPromo);
                listViewPromo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        final BaseStreamModel bsm = (BaseStreamModel) adapterView.getItemAtPosition(position);
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        Bundle args = new Bundle();
                        args.putString("streaming_url", bsm.streamUrl);
                        args.putBoolean("should_hide_controls", false);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                });
                StreamsAdapter promoAdapter = new StreamsAdapter(getActivity(), "promotion");
                promoAdapter.setItems(mPopularStreamsForCategoriesArray);
                listViewPromo.setAdapter(promoAdapter);
            }
            // Destroys the Loader for the popular shows request.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Keeps at most one error dialog: an existing one found by tag stops the call, and
     * executePendingTransactions adds the new dialog at once, so an immediate second call finds it
     * and returns. setTargetFragment records this fragment and requestCode on the dialog.
     */
    private void displayErrorDialog(String errorMessage, int requestCode) {
        Fragment f = getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (f == null) {
            DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
            dialog.setTargetFragment(ShowsFragment.this, requestCode);
            dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onGetResultSuccess(ArrayList<StreamsModel> streamsModel) {
        // Category rows come from StreamsLoader; the spinner is hidden only after they have been
        // added.
        createShowsStreamsByCategory(getView(), streamsModel);
        hideProgressBar();
    }

    @Override
    public void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> result, int loaderId) {
        //no-op
    }

    @Override
    public void onGetChannelsSuccess(ArrayList<CategoryModel> channels) {
        //no-op
    }

    @Override
    public void onGetMenuError(String message, int requestCode) {
        // StreamsLoader failures use the same single-dialog path, but are shown directly rather
        // than posted, and they also end the spinner.
        displayErrorDialog(message, requestCode);
        hideProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a dialog post still queued from onLoadFinished, so no fragment transaction is
        // tried while paused; that error is then not shown.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request outlives a pause, so its rows still arrive when the screen resumes.
        mStreamsLoader.removeCallbacks();
    }
}
