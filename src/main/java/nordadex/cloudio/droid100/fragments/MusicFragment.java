/*
 * Builds the music screen. onActivityCreated sends one device and consumer Bundle both to a
 * LoaderManager loader for the popular promo strip and to a StreamsLoader whose listener callbacks
 * add a titled row per category under mRootContainer. The two requests finish independently:
 * onLoadFinished fills the promo strip, and only the StreamsLoader callbacks clear the progress
 * bar. Failures from either path go through displayErrorDialog, which shows one tagged dialog at a
 * time. Tapping an item in any list starts VideoViewActivity with that item's stream URL, media
 * type, image, name and description.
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

public class MusicFragment extends Fragment implements StreamsLoader.StreamsListener {

    /**
     * Loader id for the popular request; onLoadFinished destroys the loader under this id after
     * its first result.
     */
    private static final int LOADER_POPULAR_ID = 1;
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    /**
     * Code used when the popular request fails; StreamsLoader errors supply their own code through
     * onGetMenuError.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    private LinearLayout mRootContainer;
    private View mProgressBar;

    /**
     * Set in onActivityCreated and detached in onDestroyView, so onDestroyView relies on
     * onActivityCreated having run first.
     */
    private StreamsLoader mStreamsLoader;
    /**
     * Filled only on a successful popular response and passed straight to the promo adapter.
     */
    private ArrayList<BaseStreamModel> mPopularStreamsForCategoriesArray;

    private App mApp;
    /**
     * Created with the fragment; used to post the error dialog out of the loader callback.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_layout, null);
        initLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Music");

        mApp = (App) getActivity().getApplication();
        // The same Bundle goes to StreamsLoader and, through initLoader, to onCreateLoader as
        // args.
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", mApp.getDeviceType());
        bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
        bundle.putString("view", "category");
        bundle.putString("consumer_id", mApp.getConsumerId());

        // Stays visible until onGetResultSuccess or onGetMenuError runs; the popular loader never
        // hides it.
        showProgressBar();
        // 77 and "get_music" are handed to StreamsLoader as given, with this fragment registered
        // to receive its results.
        mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, 77, "get_music");
        // A loader already registered under this id would be reused without calling
        // onCreateLoader, but onLoadFinished destroys it, so each call here builds a new request.
        getLoaderManager().initLoader(LOADER_POPULAR_ID, bundle, mPopularStreamsLoaderCallbacks);
    }

    private void initLayout(View view) {
        mRootContainer = (LinearLayout) view.findViewById(R.id.music_root_container);
        mProgressBar = view.findViewById(R.id.progress_bar);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private LoaderManager.LoaderCallbacks<JSONObject> mPopularStreamsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            String url = "https://streaming.example/api/stb/get_popular_music/?platform_id=" + args.getInt("platform_id") + "&device_type=" + args.getString("device_type") + "&device_serial_number=" + args.getString("device_serial_number") + "&consumer_id=" + args.getString("consumer_id");
            Loader<JSONObject> loader = new HttpAsyncTaskLoader(getActivity(), url, args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // False unless the status check passes; null data, a parse exception or an error
            // status all leave it false.
            boolean isSuccessful = false;
            String errorDescription = null;

            if (data != null) {
                try {
                    JSONObject response = data.getJSONObject("response");

                    // Compared ignoring case, so "success" in any letter case counts; missing keys
                    // throw into the catch below.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        JSONArray result = response.getJSONArray("result");
                        // The parser gets the same "get_music" type that onActivityCreated gave
                        // StreamsLoader.
                        mPopularStreamsForCategoriesArray = BaseStreamModelParser.getPopularStreamsForCategories(result, "get_music");
                        isSuccessful = true;
                    } else {
                        // Throws when "message" is absent, so the dialog falls back to
                        // R.string.error.
                        errorDescription = response.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!isSuccessful) {
                final String errorMessage = errorDescription != null ? errorDescription : getResources().getString(R.string.error);
                // Deferred through the Handler so the dialog's fragment transaction is not run
                // inside onLoadFinished; onPause cancels it if still pending.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });

            } else {

                TwoWayView listViewPromo = (TwoWayView) getView().findViewById(R.id.listViewItemsPromo);
                listViewPromo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        BaseStreamModel bsm = (BaseStreamModel) adapterView.getItemAtPosition(position);
                        // Starts playback in VideoViewActivity rather than opening a details
                        // screen; the category rows build the same extras.
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        Bundle args = new Bundle();
                        args.putString("streaming_url", bsm.streamUrl);
                        args.putBoolean("should_hide_controls", false);
                        args.putString("media_type", bsm.mediaType);
                        args.putString("image", bsm.imageUrl);
                        args.putString("description", bsm.description);
                        args.putString("name", bsm.name);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                });
                StreamsAdapter promoAdapter = new StreamsAdapter(getActivity(), "promotion");
                promoAdapter.setItems(mPopularStreamsForCategoriesArray);
                listViewPromo.setAdapter(promoAdapter);
            }
            // Destroyed after one result, so LoaderManager neither keeps nor redelivers it, and
            // the next initLoader with this id fetches again.
            getLoaderManager().destroyLoader(loader.getId());

        }
        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * Adds one category row per StreamsModel to mRootContainer in list order, without removing
     * rows from earlier calls; an empty list leaves the container unchanged.
     */
    private void createMusicStreamsByCategory(View view, ArrayList<StreamsModel> streams) {
        LinearLayout musicStreamsByCategory;
        TwoWayView recyclerView;
        TextView textViewMusicStreamTitle;
        StreamsAdapter musicAdapter;

        for (int i = 0; i < streams.size(); i++) {
            final StreamsModel streamModel = streams.get(i);

            musicStreamsByCategory = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.category_items_layout, null);
            textViewMusicStreamTitle = (TextView) musicStreamsByCategory.findViewById(R.id.textView_category_name);
            recyclerView = (TwoWayView) musicStreamsByCategory.findViewById(R.id.lvItems);
            recyclerView.setItemMargin(10);

            recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    BaseStreamModel bsm = (BaseStreamModel) adapterView.getItemAtPosition(position);
                    Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                    Bundle args = new Bundle();
                    args.putString("streaming_url", bsm.streamUrl);
                    args.putBoolean("should_hide_controls", false);
                    args.putString("media_type", bsm.mediaType);
                    args.putString("image", bsm.imageUrl);
                    args.putString("description", bsm.description);
                    args.putString("name", bsm.name);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
            // Category rows use the "get_music" adapter mode, while the promo strip above uses
            // "promotion".
            musicAdapter = new StreamsAdapter(getActivity(), "get_music");
            musicAdapter.setItems(streamModel.baseStreamModelArray);

            recyclerView.setAdapter(musicAdapter);
            textViewMusicStreamTitle.setText(streamModel.category.title);
            // Each row is appended below the previous one, so the category order matches the list
            // from StreamsLoader.
            mRootContainer.addView(musicStreamsByCategory);
        }
    }


    private void displayErrorDialog(String errorMessage, int requestCode) {
        // Skips showing anything while a dialog tagged ERROR_DIALOG_TAG is already attached, so
        // only the first of several errors is displayed.
        if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment dialog = ChoiceDialogFragment
                    .createOkDialog(getActivity().getApplication(), errorMessage);
            // Results return to this fragment under requestCode; onGetMenuError passes its
            // requestCode here.
            dialog.setTargetFragment(this, requestCode);
            dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
            // Runs the show transaction immediately so the tag check above sees this dialog on any
            // error that follows.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onGetResultSuccess(ArrayList<StreamsModel> streamsModel) {
        // Adds the category rows first, then clears the spinner.
        createMusicStreamsByCategory(getView(), streamsModel);
        hideProgressBar();
    }

    @Override
    public void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> result, int loaderId) {

    }

    @Override
    public void onGetChannelsSuccess(ArrayList<CategoryModel> channels) {

    }

    @Override
    public void onGetMenuError(String message, int requestCode) {
        // Uses the listener's own message and code, then hides the spinner so the failed load
        // stops showing progress.
        displayErrorDialog(message, requestCode);
        hideProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears every pending callback, so a posted error dialog that has not run yet is dropped.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request outlives a pause, so its rows still arrive when the screen resumes.
        mStreamsLoader.removeCallbacks();
    }

}
