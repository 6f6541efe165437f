/*
 * Runs one JSON request through the support LoaderManager and passes the parsed result to a
 * listener. A constructor stores the activity, listener, bundle, endpoint name and loader id, then
 * calls initLoader; onCreateLoader builds the URL and onLoadFinished parses the reply. The bundle
 * flags is_epg, is_epg_for_channel and is_epg_week_programme are tested in that order in both
 * callbacks, and the first one set picks both the query and the parser. With no flag set, the
 * endpoint name get_series_episodes selects the episodes parser and any other name selects the
 * category streams parser. Each finished load destroys its own loader.
 */
package nordadex.cloudio.droid100.network;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.parsers.BaseStreamModelParser;

public class StreamsLoader {

    public static final int STREAMS_LOADER_ID = 0;

    /**
     * Passed as the request code on every error callback.
     */
    public static final int ERROR_DIALOG_STREAMS_REQUEST_CODE = 0;

    /**
     * The same bundle given to initLoader; onLoadFinished reads the flags back from it through
     * getData.
     */
    private final Bundle mData;
    private FragmentActivity mActivity;
    /**
     * Only one listener is set, depending on which constructor ran, and the other stays null; the
     * callbacks choose between them by mStreamUrl and the bundle flags.
     */
    private StreamsListener mListener;
    private EpisodesListener mListenerEpisodes;
    /**
     * Each field is overwritten by its own parse branch and read right afterwards, so only the
     * field that matches the current request's branch holds meaningful data.
     */
    private ArrayList<StreamsModel> mStreamsForCategoriesArray;
    private ArrayList<StreamsModel> mProgrammeForChannelArray;
    private ArrayList<BaseStreamModel> mEpisodesArray;
    private ArrayList<CategoryModel> mChannelsArrayList;
    private String mStreamUrl;
    private int mLoaderId;

    private LoaderManager.LoaderCallbacks<JSONObject> mDataLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            final HttpAsyncTaskLoader loader;
            // Bundle.getBoolean returns false for a missing key, so an absent flag simply falls
            // through to the next branch; a missing string key is concatenated as the text null.
            if (bundle.getBoolean("is_epg")) {
                loader = new HttpAsyncTaskLoader(mActivity, "https://tvservice.example/api/stb/" + mStreamUrl + "?platform_id=" + bundle.getInt("platform_id") + "&date=" + bundle.getString("date") + "&timezone=" + bundle.getString("timezone") + "&consumer_id=" + bundle.getString("consumer_id"), bundle);
            } else if (bundle.getBoolean("is_epg_for_channel")) {
                loader = new HttpAsyncTaskLoader(mActivity, "https://tvservice.example/api/stb/" + mStreamUrl + "?platform_id=" + bundle.getInt("platform_id") + "&channel_id=" + bundle.getInt("channel_id") +
                        "&date=" + bundle.getString("date") + "&timezone=" + bundle.getString("timezone") + "&consumer_id=" + bundle.getString("consumer_id"), bundle);
            } else if (bundle.getBoolean("is_epg_week_programme")) {
                // This query has the same parameters as the is_epg query; only the endpoint in
                // mStreamUrl and the parser used later differ.
                loader = new HttpAsyncTaskLoader(mActivity, "https://tvservice.example/api/stb/" + mStreamUrl + "?platform_id=" + bundle.getInt("platform_id") +
                        "&date=" + bundle.getString("date") + "&timezone=" + bundle.getString("timezone") + "&consumer_id=" + bundle.getString("consumer_id"), bundle);
            } else {
                // Without an EPG flag, the request carries device and view parameters, and a
                // non-zero id adds series_id; getInt returns 0 for a missing id, so a missing id
                // behaves like 0.
                if (bundle.getInt("id") == 0) {
                    loader = new HttpAsyncTaskLoader(mActivity, "https://tvservice.example/api/stb/" + mStreamUrl + "?platform_id=" + bundle.getInt("platform_id") +
                            "&device_type=" + bundle.getString("device_type") + "&device_serial_number=" + bundle.getString("device_serial_number") + "&view=" + bundle.getString("view") + "&consumer_id=" + bundle.getString("consumer_id"), bundle);
                } else {
                    loader = new HttpAsyncTaskLoader(mActivity, "https://tvservice.example/api/stb/" + mStreamUrl + "?platform_id=" + bundle.getInt("platform_id") +
                            "&series_id=" + bundle.getInt("id") + "&device_type=" + bundle.getString("device_type") + "&device_serial_number=" + bundle.getString("device_serial_number") + "&view=" + bundle.getString("view") + "&consumer_id=" + bundle.getString("consumer_id"), bundle);
                }
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject jsonObject) {
            // error covers a null reply, a status other than success, and a JSONException; message
            // is set only when the status is not success and the server supplies a message.
            boolean error = false;
            String message = null;
            Bundle bundle = getData();

            if (jsonObject != null) {
                try {
                    // The reply is nested: response holds status, plus result on success or
                    // message on failure, and the status is compared without regard to case.
                    jsonObject = jsonObject.getJSONObject("response");
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        Log.d("RESULTS_STREAMS==-=-=-=-=-=-", jsonObject.toString());
                        // The branch order mirrors onCreateLoader, so the parser matches the query
                        // built from the same bundle; both the channel and the week programme go
                        // through getEpgDetailsForChannel and share one field.
                        if (bundle.getBoolean("is_epg")) {
                            mChannelsArrayList = BaseStreamModelParser.getEpgChannels(jsonArray);
                        } else if (bundle.getBoolean("is_epg_for_channel")) {
                            mProgrammeForChannelArray = BaseStreamModelParser.getEpgDetailsForChannel(jsonArray);
                        } else if (bundle.getBoolean("is_epg_week_programme")) {
                            mProgrammeForChannelArray = BaseStreamModelParser.getEpgDetailsForChannel(jsonArray);
                        } else if (mStreamUrl.equals("get_series_episodes")) {
                            mEpisodesArray = BaseStreamModelParser.getEpisodesResults(jsonArray);
                        } else {
                            mStreamsForCategoriesArray = BaseStreamModelParser.getStreamsArrayForCategories(jsonArray, mStreamUrl);
                        }

                    } else {
                        error = true;
                        // getString throws when message is absent; the catch then leaves message
                        // null, so the generic error string is used.
                        message = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                error = true;
            }

            if (error) {
                final String errorMessage;
                // Both branches produce the server message when one is present, and the
                // R.string.error resource otherwise.
                if (bundle.getString("get_series_episodes") != null) {
                    if (message != null) {
                        errorMessage = message;
                    } else {
                        errorMessage = mActivity.getResources().getString(R.string.error);
                    }
                } else {
                    if (message != null) {
                        errorMessage = message;
                    } else {
                        errorMessage = mActivity.getResources().getString(R.string.error);
                    }
                }
                // The error call is queued on the looper of the thread that built this object;
                // when that is also the thread running onLoadFinished, the call runs after
                // destroyLoader below.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Error routing looks only at mStreamUrl, not at the bundle flags, so EPG
                        // failures always reach mListener.
                        if (mStreamUrl.equals("get_series_episodes")) {
                            mListenerEpisodes.onGetMenuError(errorMessage, ERROR_DIALOG_STREAMS_REQUEST_CODE);
                        } else {
                            mListener.onGetMenuError(errorMessage, ERROR_DIALOG_STREAMS_REQUEST_CODE);
                        }
                    }
                });
            } else {
                // Success callbacks run directly on the thread that delivers onLoadFinished, not
                // through the Handler.
                if (bundle.getBoolean("is_epg")) {
                    mListener.onGetChannelsSuccess(mChannelsArrayList);
                } else if (bundle.getBoolean("is_epg_for_channel")) {
                    mListener.onGetResultSuccess(mProgrammeForChannelArray);
                } else if (bundle.getBoolean("is_epg_week_programme")) {
                    // Only this callback receives the loader id; for example, week loads started
                    // with ids 3 and 4 arrive with 3 and 4.
                    mListener.onGetWeekProgrammeSuccess(mProgrammeForChannelArray, loader.getId());
                } else if (mStreamUrl.equals("get_series_episodes")) {
                    mListenerEpisodes.onGetEpisodesSuccess(mEpisodesArray);
                } else {
                    mListener.onGetResultSuccess(mStreamsForCategoriesArray);
                }
            }
            // initLoader reuses a loader that still exists for the same id, so destroying the
            // loader here makes a later initLoader with this id start a fresh request instead of
            // handing back the old result.
            mActivity.getSupportLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
        }
    };


    private Handler mHandler;

    /**
     * The load starts immediately. new Handler() binds to the calling thread's Looper and throws
     * if that thread has none.
     */
    public StreamsLoader(FragmentActivity activity, StreamsListener listener, Bundle data, int loaderId, String streamUrl) {
        this.mHandler = new Handler();
        this.mActivity = activity;
        this.mListener = listener;
        this.mStreamUrl = streamUrl;
        this.mLoaderId = loaderId;
        this.mData = data;
        this.mActivity.getSupportLoaderManager().initLoader(loaderId, data, mDataLoaderCallbacks);

        Log.d("Loading streams...", "");
    }

    /**
     * In this variant mListener stays null, so it suits only a get_series_episodes request with no
     * EPG flag, the one case that calls only mListenerEpisodes.
     */
    public StreamsLoader(FragmentActivity activity, EpisodesListener listenerEpisodes, Bundle data, int loaderId, String streamUrl) {
        this.mHandler = new Handler();
        this.mActivity = activity;
        this.mListenerEpisodes = listenerEpisodes;
        this.mStreamUrl = streamUrl;
        this.mLoaderId = loaderId;
        this.mData = data;
        this.mActivity.getSupportLoaderManager().initLoader(loaderId, data, mDataLoaderCallbacks);

        Log.d("Loading streams...", "");
    }

    public Bundle getData() {
        return mData;
    }


    /**
     * Destroys the loader under the constructor's id; after a load has finished, that loader is
     * already gone and destroyLoader does nothing for it.
     */
    public void removeCallbacks() {
        mActivity.getSupportLoaderManager().destroyLoader(mLoaderId);
    }

    /**
     * Receives every outcome except episodes; the success method that fires follows the bundle
     * flag that chose the request, and onGetResultSuccess serves both channel programmes and
     * category streams.
     */
    public interface StreamsListener {
        void onGetMenuError(String message, int requestCode);

        void onGetResultSuccess(ArrayList<StreamsModel> streamsArray);

        void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> streamsArray, int loaderId);

        void onGetChannelsSuccess(ArrayList<CategoryModel> streamsArray);
    }

    /**
     * Called only when mStreamUrl is get_series_episodes and no EPG flag is set, for the error
     * message or the parsed episode list.
     */
    public interface EpisodesListener {
        void onGetMenuError(String message, int requestCode);

        void onGetEpisodesSuccess(ArrayList<BaseStreamModel> streamsArray);
    }
}
