/*
 * Shows one channel's programme guide for a week: a row of day buttons, the programme items for
 * the chosen day, a detail panel and a video view playing the channel's stream. In
 * onActivityCreated the week schedule is read from the application's shared map of date to
 * streams. If that map is empty, a network request is made and its result goes to
 * onGetResultSuccess. Otherwise the day buttons are built after a delay and the first day is
 * shown. Clicking a day clears the panel and calls parseAndShowDataForDate with that button's date
 * tag and the channel_id argument, and onDestroyView cancels the pending build and detaches the
 * loader.
 */
package nordadex.cloudio.droid100.fragments;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;
import nordadex.cloudio.droid100.network.StreamsLoader;
import nordadex.cloudio.droid100.utils.Utils;

/**
 * Receives schedule results and errors from StreamsLoader, handles the day-button clicks itself,
 * and carries surface and media-player callbacks.
 */
public class EpgProgramFragment extends Fragment implements StreamsLoader.StreamsListener, View.OnClickListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private String mTvStream;
    private LinearLayout mLinearLayoutWeekDaysContainer;
    private LinearLayout mProgrammeContainer;
    private SurfaceHolder mVideoHolder;
    private View mProgressBar;
    private TextView mProgrammeName;
    private TextView mProgrammeDescription;
    private TextView mProgrammeShowTime;
    private App mApp;
    private MediaPlayer mMediaPlayer;
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private StreamsLoader mStreamsLoader;
    private String mDate;
    private String mTimeZone;
    private View mProgramButtonsSeparator;
    private boolean isTablet;
    private TextView mTextViewChannelName;
    /**
     * Posts the delayed day-button build; onDestroyView clears every pending message on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Comes from App.getProgramme, so it is shared with the rest of the app. As a TreeMap it
     * iterates in ascending date order, which sets the left-to-right order of the day buttons.
     */
    protected TreeMap<Date, ArrayList<StreamsModel>> mTreeMapProgramme;
    private VideoView mVideoView;

    public EpgProgramFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With a null root the layout's own root layout params are ignored, and the container
        // decides the size.
        View view = inflater.inflate(R.layout.fragment_epg_program, null);

        initLayout(view);
        return view;
    }

    /**
     * Nulls the field after release, so a second call does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void initLayout(View view) {

        mProgressBar = view.findViewById(R.id.progress_bar);
        mLinearLayoutWeekDaysContainer = (LinearLayout) view.findViewById(R.id.week_days_container);
        mProgramButtonsSeparator = view.findViewById(R.id.program_button_view);
        mTextViewChannelName = (TextView) view.findViewById(R.id.textView_channel_name);
        mProgrammeContainer = (LinearLayout) view.findViewById(R.id.programs_containter);
        mProgrammeName = (TextView) view.findViewById(R.id.programme);
        mProgrammeDescription = (TextView) view.findViewById(R.id.description);
        mProgrammeShowTime = (TextView) view.findViewById(R.id.show_time);
        mVideoView = (VideoView) view.findViewById(R.id.videoView);

    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar stays visible until one of three things hides it: the delayed button
        // build, a loader success, or a loader error.
        showProgressBar();
        mApp = (App) getActivity().getApplication();
        mDate = Utils.getDate();
        mTimeZone = Utils.getTimeZone();
        isTablet = Utils.isTablet(getActivity());
        mTreeMapProgramme = mApp.getProgramme();
        // The empty case is the only path that goes to the network. In that path no day buttons
        // are built, and onGetResultSuccess fills the list directly.
        if (mTreeMapProgramme.size() == 0) {
            retrieveProgramme(mDate, 1);
        } else {
            // This delayed build is cancelled in onDestroyView, so it never touches views after
            // they are gone.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Becomes each button's view id in order, 0, 1, 2 and so on; onClick only
                    // handles ids 0 to 6.
                    int daysId = 0;
                    // The container is hidden while buttons are added and shown again once the
                    // first day is selected.
                    mLinearLayoutWeekDaysContainer.setVisibility(View.GONE);
                    for (Map.Entry<Date, ArrayList<StreamsModel>> entry : mTreeMapProgramme.entrySet()) {
                        Date key = entry.getKey();
                        ArrayList<StreamsModel> value = entry.getValue();
                        Button button = new Button(getActivity());
                        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                                "duepuntozero_regular.otf");
                        button.setTypeface(font);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Tablets show the full day name, cut with an ellipsis at the end. Phones
                        // show at most the first three characters, so "Monday" becomes "Mon", and
                        // Math.min keeps a shorter name whole.
                        if (isTablet) {
                            button.setText(Utils.dateDay(key));
                            params.setMargins(5, 0, 5, 0);
                            button.setEllipsize(TextUtils.TruncateAt.END);
                        } else {

                            String day = Utils.dateDay(key).substring(0, Math.min(Utils.dateDay(key).length(), 3));
                            button.setText(day);
                            button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            params.setMargins(2, 0, 2, 0);
                        }
                        button.setLayoutParams(params);
                        button.setSingleLine(true);
                        // A weight of 1 on each button with MATCH_PARENT width shares the row
                        // equally among the days.
                        params.weight = 1;
                        button.setTextColor(getResources().getColor(R.color.color_program_text));
                        button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        button.setId(daysId);
                        // This call replaces the transparent background set just above, so
                        // unselected buttons end up with color_button_program.
                        button.setBackgroundColor(getResources().getColor(R.color.color_button_program));
                        // The tag holds the date string, and parseAndShowDataForDate later
                        // compares it with Utils.dateToString of each map key to find that day's
                        // entries.
                        button.setTag(Utils.dateToString(key));
                        button.setOnClickListener(EpgProgramFragment.this);
                        mLinearLayoutWeekDaysContainer.addView(button);
                        daysId++;
                    }
                    // Opens the first child, which is the earliest date. This assumes the map
                    // produced at least one button; an empty map would make getChildAt(0) null.
                    parseAndShowDataForDate(mLinearLayoutWeekDaysContainer.getChildAt(0).getTag().toString(), getArguments().getInt("channel_id"));
                    selectButton(mLinearLayoutWeekDaysContainer.getChildAt(0));
                    // Records the first button as selected so the first click can restore its
                    // colours.
                    mLastButton = mLinearLayoutWeekDaysContainer.getChildAt(0);
                    mLinearLayoutWeekDaysContainer.setVisibility(View.VISIBLE);
                    mProgramButtonsSeparator.setVisibility(View.VISIBLE);
                    hideProgressBar();
                }
            }, 1500);

        }
    }

    // network request for epg
    public void retrieveProgramme(String date, int loaderId) {
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putBoolean("is_epg_for_channel", true);
        bundle.putInt("channel_id", getArguments().getInt("channel_id"));
        bundle.putString("date", date);
        bundle.putString("timezone", mTimeZone);
        bundle.putString("consumer_id", mApp.getConsumerId());
        showProgressBar();
        // The loader is kept so onDestroyView can detach its callbacks. The request carries the
        // channel id from the arguments, the date and the time zone.
        mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, loaderId, "get_epg_schedules");


    }

    private void displayErrorDialog(String errorMessage, int requestCode) {
        // Allows only one error dialog at a time, found by its tag.
        if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(),
                    errorMessage);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
            // Runs the show transaction at once, so a second error that arrives right after finds
            // the dialog by tag and is skipped.
            getFragmentManager().executePendingTransactions();
        }
    }

    // handle the loaded programme
    @Override
    public void onGetResultSuccess(ArrayList<StreamsModel> streamsModel) {

        // Each StreamsModel sets the channel title and appends its programme rows, so with several
        // models the last title remains and the rows accumulate.
        for (int i = 0; i < streamsModel.size(); i++) {
            StreamsModel channelModel = streamsModel.get(i);
            CategoryModel channel = channelModel.category;
            mTextViewChannelName.setText(channel.title);
            ArrayList<BaseStreamModel> programme = channelModel.baseStreamModelArray;
            createProgrammeForChannel(programme);
        }
        hideProgressBar();
    }

    @Override
    public void onGetWeekProgrammeSuccess(ArrayList<StreamsModel> streamsArray, int loaderId) {
    }

    /**
     * Adds one row per programme to mProgrammeContainer. An empty list instead shows the
     * empty-programme text and hides the channel title; clearViews reverses this on the next day
     * click.
     */
    private void createProgrammeForChannel(ArrayList<BaseStreamModel> programme) {
        for (int j = 0; j < programme.size(); j++) {
            BaseStreamModel bsm = programme.get(j);
            createProgrammeItem(bsm);
        }

        if (programme.size() == 0) {
            TextView emptyProgramme = (TextView) getView().findViewById(R.id.textView_empty_programme);
            TextView titleTextView = (TextView) getView().findViewById(R.id.textView_channel_name);
            emptyProgramme.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
        }
    }

    // Every bsm is a programme. for every programme item we create visual GUI element and hook up its click listener
    // When user clicks on programme item we show its name, description and show time
    private void createProgrammeItem(BaseStreamModel bsm) {
        // The row shows the start time in the id text view and the programme name beside it.
        // Clicking it fills the detail panel, for example a programme from 20:00 to 21:00 shows
        // "20:00 - 21:00".
        LinearLayout programItemLinearLayout = (LinearLayout) getActivity().getLayoutInflater().
                inflate(R.layout.programme_list_item, null);
        TextView idTextView = (TextView) programItemLinearLayout.findViewById(R.id.textView_epg_channel_id);
        TextView titleTextView = (TextView) programItemLinearLayout.findViewById(R.id.textView_epg_channel_name);
        final BaseStreamModel programme = bsm;
        idTextView.setText(String.valueOf(programme.startTime));
        titleTextView.setText(programme.name);
        programItemLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgrammeName.setText(programme.name);
                mProgrammeDescription.setText(programme.description);
                mProgrammeShowTime.setText(programme.startTime + " - " + programme.endTime);
            }
        });
        mProgrammeContainer.addView(programItemLinearLayout);
    }

    @Override
    public void onGetChannelsSuccess(ArrayList<CategoryModel> channels) {
    }

    @Override
    public void onGetMenuError(String message, int requestCode) {
        displayErrorDialog(message, requestCode);
        hideProgressBar();
    }

    /**
     * Finds the map entry whose formatted date equals the given date, ignoring case; if several
     * keys match, the last one wins. It then builds the view for every StreamsModel whose category
     * id equals channelId. If no date matches, items stays null, the loop throws, and the catch
     * prints the stack trace, so nothing is added.
     */
    public void parseAndShowDataForDate(String date, int channelId) {

        try {
            ArrayList<StreamsModel> items = null;
            for (Map.Entry<Date, ArrayList<StreamsModel>> entry : mTreeMapProgramme.entrySet()) {
                Date key = entry.getKey();
                if (Utils.dateToString(key).equalsIgnoreCase(date)) {
                    items = entry.getValue();
                }
            }
            for (int i = 0; i < items.size(); i++) {
                StreamsModel channelModel = items.get(i);
                CategoryModel category = channelModel.category;
                if (channelId == category.id) {
                    mTextViewChannelName.setText(category.title);
                    // Points the video view at the category's stream and starts playback once it
                    // is prepared. Each matching day or click sets the path again.
                    if (mVideoView != null) {
                        mVideoView.setVideoPath(category.streamingUrl);
                        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mVideoView.start();
                            }
                        });
                    }
                    ArrayList<BaseStreamModel> programme = channelModel.baseStreamModelArray;
                    createProgrammeForChannel(programme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View mLastButton;

    @Override
    public void onClick(View v) {
        // Day buttons are the only views that register this listener, and their ids are 0 to 6 for
        // the first seven days. Any other id does nothing.
        switch (v.getId()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Clears the channel title, the programme rows and the detail panel first;
                // otherwise the new day's rows would be appended after the old ones.
                clearViews(v);
                if (mLastButton != null) {
                    // Restores the previously selected button's colours before the clicked one is
                    // highlighted. Clicking the same button deselects it and then selects it
                    // again.
                    deselectButton();
                }
                parseAndShowDataForDate(v.getTag().toString(), getArguments().getInt("channel_id"));
                selectButton(v);
                mLastButton = v;
                break;
        }
    }

    private void clearViews(View v) {
        v.setBackgroundColor(getResources().getColor(R.color.color_button_program));
        mTextViewChannelName.setText("");
        mTextViewChannelName.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.textView_empty_programme).setVisibility(View.GONE);
        mProgrammeContainer.removeAllViews();
        mProgrammeName.setText("");
        mProgrammeDescription.setText("");
        mProgrammeShowTime.setText("");
    }

    private void deselectButton() {
        mLastButton.setBackgroundColor(getResources().getColor(R.color.color_button_program));
        ((Button) mLastButton).setTextColor(getResources().getColor(R.color.color_program_text));
    }

    /**
     * Marks the chosen day with the selected background and white text; deselectButton reverses
     * both.
     */
    private void selectButton(View v) {
        v.setBackgroundColor(getResources().getColor(R.color.color_button_program_selected));
        ((Button) v).setTextColor(getResources().getColor(android.R.color.white));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing every callback drops the pending day-button build. Detaching the loader stops
        // late results from reaching views that no longer exist.
        mHandler.removeCallbacksAndMessages(null);
        if (mStreamsLoader != null) {
            mStreamsLoader.removeCallbacks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the video view visible again on every resume.
        mVideoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts playback as soon as the player reports it is prepared.
        mediaPlayer.start();

    }
}
