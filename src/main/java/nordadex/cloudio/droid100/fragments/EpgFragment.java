/*
 * Loads a week of EPG schedules and lists today's channels. onActivityCreated records today's
 * date, the time zone and whether the device is a tablet; onResume relies on these. onResume
 * starts one StreamsLoader per date, and each result arrives in onGetWeekProgrammeSuccess, keyed
 * by date. Only when every date has arrived does it store the week in App and list today's
 * channels. A tapped channel opens EpgProgramFragment, in a side pane on tablets or in place of
 * the main content on phones. onPause tears down the loaders and any pending posts.
 */
package nordadex.cloudio.droid100.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.adapters.EpgListAdapter;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.network.StreamsLoader;
import nordadex.cloudio.droid100.utils.Utils;

public class EpgFragment extends Fragment implements StreamsLoader.StreamsListener {

    private static final String ERROR_DIALOG_TAG = "error_dialog";
    /**
     * Chooses between a side pane and a full-screen program view.
     */
    private boolean isTablet;
    private App mApp;
    private ListView mListViewChannels;
    private View mProgressBar;
    /**
     * Number of days after today to load: 6 gives seven dates in mDatesArray, at indices 0 to 6.
     */
    private int mDaysToLoad = 6;
    private StreamsLoader mStreamsLoader;
    /**
     * Keyed by Date, so the days stay in date order. The load counts as complete when its size
     * equals mDatesArray's size.
     */
    private TreeMap<Date, ArrayList<StreamsModel>> mWeekProgramme = new TreeMap<Date, ArrayList<StreamsModel>>();
    private String mTimeZone;
    private String mTodayDate;
    private TextView mTextViewProgramList;
    private ArrayList<String> mDatesArray = new ArrayList<String>();
    /**
     * List position of the last chosen channel. It is kept across reloads, so on tablets the same
     * row is checked and opened again.
     */
    private int mChannelSelected = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_epg_list, null);
        initLayout(view);
        return view;
    }

    private void initLayout(View view) {

        mProgressBar = view.findViewById(R.id.progress_bar);
        mListViewChannels = (ListView) view.findViewById(R.id.listView_epg_list);
        mTextViewProgramList = (TextView) view.findViewById(R.id.textViewProgramList);
    }

    private void showProgressBar() {

        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Both collections are rebuilt on every resume, so results from an earlier round cannot
        // count toward completion.
        mDatesArray.clear();
        mWeekProgramme = new TreeMap<Date, ArrayList<StreamsModel>>();
        Calendar calendar = Utils.DateToCalendar(Utils.stringToDate(mTodayDate));
        mDatesArray.add(mTodayDate);
        for (int i = 0; i < mDaysToLoad; i++) {
            calendar.add(Calendar.DATE, 1);
            mDatesArray.add(Utils.CalendarToString(calendar));
        }
        for (int i = 0; i < mDatesArray.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("platform_id", 1);
            bundle.putBoolean("is_epg_week_programme", true);
            bundle.putString("date", mDatesArray.get(i));
            bundle.putString("timezone", mTimeZone);
            bundle.putString("consumer_id", mApp.getConsumerId());
            showProgressBar();
            // Each pass replaces this field. onGetWeekProgrammeSuccess turns the index i back into
            // its date through mDatesArray.
            this.mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, i, "get_epg_schedules");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("EPG");
        mApp = (App) getActivity().getApplication();
        isTablet = Utils.isTablet(getActivity());
        // Must be set before onResume, which parses this date to build the week.
        mTodayDate = Utils.getDate();
        mTimeZone = Utils.getTimeZone();
    }

    private void displayErrorDialog(String errorMessage, int requestCode) {

        if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment newFragment = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
            newFragment.setTargetFragment(this, requestCode);
            newFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onGetResultSuccess(final ArrayList<StreamsModel> streamsModelArrayList) {

    }

    @Override
    public void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> streamsModelArrayList, int index) {

        // A null list is ignored. That day then never arrives, so the week never completes and the
        // progress bar stays up.
        if (streamsModelArrayList != null) {
            // Stores the list under the Date parsed from the day's string. A repeated index
            // replaces its entry, so a duplicate result cannot make the count reach the total
            // early.
            for (int i = 0; i < mDatesArray.size(); i++) {
                if (i == index) {
                    mWeekProgramme.put(Utils.stringToDate(mDatesArray.get(i)), streamsModelArrayList);
                }
            }
            // Example: with mDaysToLoad 6, this runs only once all seven days are in the map.
            if (mDatesArray.size() == mWeekProgramme.size()) {
                mTextViewProgramList.setVisibility(View.VISIBLE);
                hideProgressBar();
                mApp.setProgramme(mWeekProgramme);
                ArrayList<StreamsModel> arrayStreams =
                        mWeekProgramme.get(Utils.stringToDate(mTodayDate));
                setChannels(arrayStreams);
            }
        }
    }
    private Handler mHandler = new Handler();

    /**
     * Each StreamsModel adds its category as one list row, in order. The list is also stored in
     * App.
     */
    public void setChannels(ArrayList<StreamsModel> arrayStreams) {

        ArrayList<CategoryModel> categoryModelArrayList = new ArrayList<CategoryModel>();
        CategoryModel categoryModel;
        for (int i = 0; i < arrayStreams.size(); i++) {
            categoryModel = arrayStreams.get(i).category;
            categoryModelArrayList.add(categoryModel);
        }

        EpgListAdapter epgListAdapter = new EpgListAdapter(getActivity(), mApp);
        epgListAdapter.setData(categoryModelArrayList);
        mApp.setProgrammeArray(categoryModelArrayList);
        mListViewChannels.setAdapter(epgListAdapter);
        if (isTablet) {
            mListViewChannels.setItemChecked(mChannelSelected, true);

        }
        final ArrayList<CategoryModel> channelsArray = categoryModelArrayList;
        // Posted, so the side-pane transaction runs after this callback returns. On tablets it
        // opens the program for the row at mChannelSelected; onPause removes the post if it has
        // not run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTablet) {
                    EpgProgramFragment epgProgramFragment = new EpgProgramFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("channel_id", channelsArray.get(mChannelSelected).id);
                    bundle.putString("name", channelsArray.get(mChannelSelected).title);
                    bundle.putString("streaming_url", channelsArray.get(mChannelSelected).streamingUrl);
                    // The whole week's dates go to the program fragment.
                    bundle.putStringArrayList("dates", mDatesArray);
                    epgProgramFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_frame_program, epgProgramFragment, "program").commit();
                }
            }
        });

        mListViewChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CategoryModel channel;
                channel = (CategoryModel) parent.getItemAtPosition(position);
                // Remembered so that the next reload checks and opens this channel again.
                mChannelSelected = position;
                EpgProgramFragment epgProgramFragment = new EpgProgramFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("channel_id", channel.id);
                bundle.putString("name", channel.title);
                bundle.putString("streaming_url", channel.streamingUrl);
                bundle.putStringArrayList("dates", mDatesArray);
                Log.d("ID", String.valueOf(channel.id) + "/" + channel.title);
                epgProgramFragment.setArguments(bundle);

                // On tablets the side pane is replaced with no back-stack entry. On phones the
                // main frame is replaced and the change is added to the back stack, so Back
                // returns to the list.
                if (isTablet) {
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_frame_program, epgProgramFragment, "program").commit();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_frame, epgProgramFragment).addToBackStack(null).commit();
                }
            }
        });

    }
    @Override
    public void onGetChannelsSuccess(ArrayList<CategoryModel> channels) {

    }

    @Override
    public void onGetMenuError(String error, int loaderId) {

        // The failing loader's id becomes the dialog's request code. The progress bar is hidden
        // even though other days may still be loading.
        displayErrorDialog(error, loaderId);
        hideProgressBar();
    }

    @Override
    public void onPause() {

        super.onPause();
        // mStreamsLoader is the last day's loader; the days before it have ids 0 onwards.
        for (int i = 0; i < mDaysToLoad; i++) {
            getActivity().getSupportLoaderManager().destroyLoader(i);
        }
        mStreamsLoader.removeCallbacks();
        // Drops a side-pane transaction that was posted but has not run yet.
        mHandler.removeCallbacksAndMessages(null);

    }

}
