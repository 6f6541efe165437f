/*
 * Lists the episodes of one series and opens a video screen for the one the user picks. The series
 * id, image URL and name come from the fragment arguments, and onActivityCreated sends a
 * get_series_episodes request with them. The loader reports back through onGetEpisodesSuccess,
 * which calls setEpisodes, or through onGetMenuError, which shows a single error dialog. On phones
 * the series image and name sit in a list header; on tablets they fill separate views.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.VideoViewActivity;
import nordadex.cloudio.droid100.adapters.EpisodesAdapter;
import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.network.StreamsLoader;
import nordadex.cloudio.droid100.utils.Utils;

public class EpisodesFragment extends Fragment implements StreamsLoader.EpisodesListener {

    private ListView mListViewEpisodes;
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private ImageView mImage;
    private TextView mTextViewSeriesName;
    private String mImageUrl;
    private boolean mIsTablet;
    private TextView mTextViewSeriesNamePhone;
    private View mProgressBar;
    private StreamsLoader mStreamsLoader;
    private String mSeriesName;
    private App mApp;

    public EpisodesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_layout, null);
        // The tablet flag is read before onActivityCreated and setEpisodes run, because both
        // branch on it.
        mIsTablet = Utils.isTablet(getActivity());
        initLayout(view);
        return view;
    }

    private void initLayout(View view) {
        mProgressBar = view.findViewById(R.id.progress_bar);
        mListViewEpisodes = (ListView) view.findViewById(R.id.listView_episodes);
        mImage = (ImageView) view.findViewById(R.id.imageView);
        mTextViewSeriesName = (TextView) view.findViewById(R.id.textView_series_name);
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
        Bundle args = getArguments();
        int seriesId = args.getInt("id");
        mImageUrl = args.getString("image_url");
        mSeriesName = args.getString("name");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Episodes");
        // The header is added here, before setEpisodes sets an adapter, because older ListView
        // versions reject headers added after an adapter is set.
        if (!mIsTablet) {
            LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.image_container, null,
                    false);
            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            mTextViewSeriesNamePhone = (TextView) view.findViewById(R.id.textView_series_name_phone);
            Picasso.with(getActivity()).load(mImageUrl).fit().centerInside().into(image);
            mListViewEpisodes.addHeaderView(view);
        }
        mApp = (App) getActivity().getApplication();
        Bundle bundle = new Bundle();
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", mApp.getDeviceType());
        bundle.putString("device_serial_number", mApp.getDeviceSerialNumber());
        bundle.putString("view", "category");
        bundle.putString("consumer_id", mApp.getConsumerId());
        bundle.putInt("id", seriesId);
        // Loader id 55 tags this request; its results come back to this fragment as an
        // EpisodesListener.
        mStreamsLoader = new StreamsLoader(getActivity(), this, bundle, 55, "get_series_episodes");
    }

    public void setEpisodes(ArrayList<BaseStreamModel> arrayEpisodes) {
        if (mIsTablet) {
            Picasso.with(getActivity()).load(mImageUrl).placeholder(R.drawable.default_cloudio).fit().into(mImage);
            mTextViewSeriesName.setText(mSeriesName);
        } else {
            // mTextViewSeriesNamePhone exists only on phones, where the header was inflated.
            mTextViewSeriesNamePhone.setText(mSeriesName);
        }
        // Each success builds a new adapter and replaces the previous list contents.
        EpisodesAdapter adapter = new EpisodesAdapter(getActivity());
        adapter.setData(arrayEpisodes);
        mListViewEpisodes.setAdapter(adapter);
        mListViewEpisodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // on phones position 0 is the image header
                if (mIsTablet || position != 0) {
                    // With a header, ListView wraps the adapter, so getItemAtPosition already
                    // accounts for the header offset.
                    BaseStreamModel bsm = (BaseStreamModel) parent.getItemAtPosition(position);
                    //stream passed to videoView in another activity
                    Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                    Bundle args = new Bundle();
                    // The player screen receives only the episode's stream URL, and its controls
                    // stay visible.
                    args.putString("streaming_url", bsm.streamUrl);
                    args.putBoolean("should_hide_controls", false);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onGetEpisodesSuccess(ArrayList<BaseStreamModel> episodes) {
        setEpisodes(episodes);
    }

    @Override
    public void onGetMenuError(String message, int requestCode) {
        displayErrorDialog(message, requestCode);
    }

    private void displayErrorDialog(String errorMessage, int requestCode) {
        // Shows at most one error dialog at a time. executePendingTransactions registers it at
        // once, so the tag check sees it on the next error.
        if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment dialog = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(),
                    errorMessage);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mStreamsLoader is assigned in onActivityCreated, which runs before onDestroyView; the
        // request outlives a pause, so the episodes still arrive when the screen resumes.
        mStreamsLoader.removeCallbacks();
    }

}
