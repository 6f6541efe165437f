/*
 * Shows one subscription bundle: its name, description, month and year prices, promo video and
 * channel grids. onActivityCreated builds a request Bundle from App device data and the fragment's
 * "bundle_id" argument and starts a loader. The loader callbacks parse the JSON response and fill
 * the views bound in onCreateView, so views must be bound before the load starts. On failure they
 * post an error dialog through mHandler, and onPause clears any post still pending. The buy
 * buttons open RegisterInfoFragment, and the promo button starts VideoViewActivity with the promo
 * URL the response supplied.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.VideoViewActivity;
import nordadex.cloudio.droid100.adapters.ChannelsPreviewAdapter;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.network.HttpAsyncTaskLoader;

public class ChannelsFragment extends Fragment implements View.OnClickListener{

    private static final String ERROR_DIALOG_TAG = "error_dialog";
    /**
     * Loader id given to initLoader. onLoadFinished destroys the loader by this same id, so each
     * later initLoader starts a fresh request instead of handing back the cached result.
     */
    private static final int CHANNELS_BUNDLE_ID = 0;
    /**
     * Passed to the error dialog as its target request code; ChoiceDialogFragment reports back
     * through onActivityResult with this code.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    private Button mButtonMonthPrice;
    private Button mButtonYearPrice;
    private ImageView mImage;
    private Button mButtonWatchPromoVideo;
    private GridView mTwoWayViewAvailableChannels;
    private GridView mTwoWayViewExtraChannels;
    private TextView mTextViewChannelsTitle;
    private TextView mTextViewChannelsDesc;
    private View mProgressBar;
    /**
     * Set only when the response carries a non-empty promo_url; otherwise it stays null and
     * playPromoVideo passes null as the stream URL.
     */
    private String mPromoUrl;
    private TextView mTextViewPromotion;
    private TextView mTextViewSubscriptionYear;
    private TextView mTextViewSubscriptionMonth;

    /**
     * Handles both outcomes of the bundle request: on success it fills the views, otherwise it
     * shows an error dialog. Either way it hides the progress bar and drops the loader.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mChannelsBundlesLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

            Loader<JSONObject> loader;
            String url = "https://media.example/api/stb/get_bundle/?platform_id=" + args.getInt("platform_id") +
                    "&device_type=" + args.getString("device_type") +
                    "&device_serial_number=" + args.getString("device_serial_number") +
                    "&bundle_id=" + args.getInt("bundle_id");
            // The same args Bundle that built the query is also handed to the loader.
            loader = new HttpAsyncTaskLoader(getActivity(), url, args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

            // isSuccessful turns true only at the end of a complete parse. A JSONException part
            // way through leaves it false, so all parsed values are dropped and the error path
            // runs. Visibility changes already made, such as showing the promo layout, stay in
            // place.
            boolean isSuccessful = false;
            String errorDescription = null;
            String name = null, desc = null, monthPrice = null, yearPrice = null;
            ArrayList<CategoryModel> price = new ArrayList<CategoryModel>();
            ArrayList<CategoryModel> channelsList = new ArrayList<CategoryModel>();
            ArrayList<CategoryModel> channelsExtra = new ArrayList<CategoryModel>();
            
            if (data != null) {
                try {
                    JSONObject response = data.getJSONObject("response");
                    String status = response.getString("status");
                    // The status check ignores case, so "SUCCESS" also counts. Any other status
                    // takes the server's "message" as the error text.
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject result = response.getJSONObject("result");
                        name = result.getString("name");
                        desc = result.getString("description");
                        // An empty promo_url leaves the promo layout as the XML set it and
                        // mPromoUrl unchanged.
                        if (result.getString("promo_url").length() != 0) {
                        	mLinearLayoutPromoVideo.setVisibility(View.VISIBLE);
                        	mPromoUrl = result.getString("promo_url");
                        }
                        JSONArray priceJSON = result.getJSONArray("price");
                        // An entry whose period is "month" fills monthPrice; an entry with any
                        // other period fills yearPrice. If several entries match, the last one
                        // wins. Example: currency_symbol "$", price 10, period "year" gives "$10.0
                        // year", because String.valueOf on a double always keeps a decimal part.
                        for (int i = 0; i < priceJSON.length(); i++) {
                            JSONObject jsonObject = priceJSON.getJSONObject(i);
                            if (jsonObject.getString("period").equals("month")) {
                            	if (String.valueOf(jsonObject.getDouble("monthly_price")).length() != 0) {
                            		mLinearLayoutSubscriptionMonth.setVisibility(View.VISIBLE);
                            	}
                            	// Only month entries can show extra_info, in the promotion
                            	// TextView.
                            	if (jsonObject.getString("extra_info").length() != 0) {
                            		mTextViewPromotion.setVisibility(View.VISIBLE);
                            		mTextViewPromotion.setText(jsonObject.getString("extra_info"));
                            	}
                                monthPrice =  String.format("%s%s %s", jsonObject.getString("currency_symbol"), 
                                		String.valueOf(jsonObject.getDouble("monthly_price")), jsonObject.getString("period"));
                            } else {
                            	if (String.valueOf(jsonObject.getDouble("price")).length() != 0) {
                            		mLinearLayoutSubscriptionYear.setVisibility(View.VISIBLE);
                            	}
                                yearPrice = String.format("%s%s %s", jsonObject.getString("currency_symbol"), 
                                		String.valueOf(jsonObject.getDouble("price")), jsonObject.getString("period"));
                            }
                        }
                        JSONArray channelsJSONArray = result.getJSONArray("channels");
                        for (int i = 0; i < channelsJSONArray.length(); i++) {
                            JSONObject channelJSONObject = channelsJSONArray.getJSONObject(i);
                            CategoryModel channel = new CategoryModel();
                            channel.id = channelJSONObject.getInt("id");
                            channel.title = channelJSONObject.getString("name");
                            channel.description = channelJSONObject.getString("description");
                            channel.streamingUrl = channelJSONObject.getString("streaming_url");
                            channel.isExtra = channelJSONObject.getInt("is_extra");
                            // A channel with no "images" object throws here, which fails the whole
                            // load.
                            JSONObject imageJSONObject = channelJSONObject.getJSONObject("images");
                            String url = null;
                            // All image keys are scanned for "264x198". If no key matches,
                            // imageUrl stays null.
                            for (Iterator<String> iterator = imageJSONObject.keys(); iterator.hasNext();) {
                            	String key = iterator.next();
                            	try {
                            		if (key.equals("264x198")) {
                                		url = (String) imageJSONObject.get(key);
                            		}
                            	}
                            	catch (JSONException e) {
                            		e.printStackTrace();
                            	}
                            }
                            channel.imageUrl = url;
                            // A channel with is_extra 0 goes to the available grid; any other
                            // value goes to the extra grid.
                            if (channel.isExtra == 0) {
                            	channelsList.add(channel);
                            } else {
                            	channelsExtra.add(channel);
                            }
                        }
                        isSuccessful = true;
                    } else {
                        errorDescription = response.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The server's message is used when the status was not success. A null response or a
            // parse error falls back to the generic error string.
            if (!isSuccessful) {
                final String errorMessage;
                if (errorDescription != null) {
                    errorMessage = errorDescription;
                } else {
                    errorMessage = getResources().getString(R.string.error);
                }
                // Posted rather than shown at once, because the loader framework does not allow
                // fragment transactions inside onLoadFinished. onPause drops the post if it has
                // not run yet.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayErrorDialog(errorMessage, ERROR_DIALOG_REQUEST_CODE);
                    }
                });
            } else {
                mTextViewChannelsTitle.setText(name);
                mTextViewChannelsDesc.setText(desc);
                // The header image comes from the fragment's own "image_url" argument, not from
                // the response.
                Picasso.with(getActivity()).load(getArguments().getString("image_url")).into(mImage);
                mTextViewSubscriptionMonth.setText(monthPrice);
                mTextViewSubscriptionYear.setText(yearPrice);
                // Each grid gets an adapter, and its container is made visible, only when it has
                // at least one channel.
                if (channelsList.size() != 0) {
                	ChannelsPreviewAdapter adapter = new ChannelsPreviewAdapter(getActivity());
                	adapter.setItems(channelsList);
                	mTwoWayViewAvailableChannels.setAdapter(adapter);
                	mAvailableContainer.setVisibility(View.VISIBLE);
                }
                if (channelsExtra.size() != 0) {
                	ChannelsPreviewAdapter adapter = new ChannelsPreviewAdapter(getActivity());
                	adapter.setItems(channelsExtra);
                	mTwoWayViewExtraChannels.setAdapter(adapter);
                	mExtraContainer.setVisibility(View.VISIBLE);
                }
                mHeaderContainer.setVisibility(View.VISIBLE);
            }
            // Runs on both paths. Destroying the loader means that returning to this fragment
            // triggers a new network request.
            hideProgressBar();
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
	/**
	 * These containers are revealed only after a successful load.
	 */
	LinearLayout mAvailableContainer;
	LinearLayout mExtraContainer;
    /**
     * Created with the fragment, so it posts to the thread that constructed it.
     */
    private Handler mHandler = new Handler();
    LinearLayout mHeaderContainer;
    LinearLayout mLinearLayoutSubscriptionMonth;
    LinearLayout mLinearLayoutSubscriptionYear;
    LinearLayout mLinearLayoutPromoVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.channels_layout, null);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mTextViewChannelsTitle = (TextView) view.findViewById(R.id.textView_title);
        mTextViewChannelsDesc = (TextView) view.findViewById(R.id.textView_description);
        mImage = (ImageView) view.findViewById(R.id.imageView_bundle);
        mTextViewSubscriptionMonth = (TextView) view.findViewById(R.id.textView_price_month);
        mLinearLayoutSubscriptionMonth = (LinearLayout) view.findViewById(R.id.month_layout);
        mLinearLayoutSubscriptionYear = (LinearLayout) view.findViewById(R.id.year_layout);
        mLinearLayoutPromoVideo = (LinearLayout) view.findViewById(R.id.promo_video_layout);
        mTextViewPromotion = (TextView) view.findViewById(R.id.textView_promotion);
        mTextViewSubscriptionYear = (TextView) view.findViewById(R.id.textView_price_year);
		// One typeface, loaded from the app's assets, is applied to all three buttons.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "duepuntozero_regular.otf");
        mButtonMonthPrice = (Button) view.findViewById(R.id.button_buy_month);
        mButtonYearPrice = (Button) view.findViewById(R.id.button_buy_year);
        mButtonWatchPromoVideo = (Button) view.findViewById(R.id.button_watch_promo_video);
        mButtonMonthPrice.setTypeface(font);
        mButtonYearPrice.setTypeface(font);
        mButtonWatchPromoVideo.setTypeface(font);
        // All three buttons share onClick, which tells them apart by view id.
        mButtonYearPrice.setOnClickListener(this);
        mButtonMonthPrice.setOnClickListener(this);
        mButtonWatchPromoVideo.setOnClickListener(this);
        mTwoWayViewAvailableChannels = (GridView) view.findViewById(R.id.twoWayViewAvailableChannels);
        mTwoWayViewExtraChannels = (GridView) view.findViewById(R.id.twoWayViewExtraChannels);
        mHeaderContainer = (LinearLayout) view.findViewById(R.id.include);
        mAvailableContainer = (LinearLayout) view.findViewById(R.id.available_container);
        mExtraContainer = (LinearLayout) view.findViewById(R.id.extra_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        App app = (App) getActivity().getApplication();
        LoaderManager loaderManager = getLoaderManager();
        Bundle bundle = new Bundle();
        // The platform id is fixed at 1. "bundle_id" is read from the fragment arguments, so the
        // fragment must be created with it (and with "image_url", which is read on success).
        bundle.putInt("platform_id", 1);
        bundle.putString("device_type", app.getDeviceType());
        bundle.putString("device_serial_number", app.getDeviceSerialNumber());
        bundle.putInt("bundle_id", getArguments().getInt("bundle_id"));
        // Shown before the load starts; onLoadFinished hides it.
        showProgressBar();
        loaderManager.initLoader(CHANNELS_BUNDLE_ID, bundle, mChannelsBundlesLoaderCallbacks);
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
        // A null token removes every pending callback, including an error dialog not yet shown.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void displayErrorDialog(String errorMessage, int requestCode) {

        // The tag check stops a second error dialog from stacking on one already shown.
        // executePendingTransactions commits the show at once, so the next check can find the
        // dialog by its tag.
        if (getFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            DialogFragment newFragment = ChoiceDialogFragment.createOkDialog(getActivity().getApplication(), errorMessage);
            newFragment.setTargetFragment(this, requestCode);
            newFragment.show(getFragmentManager(), ERROR_DIALOG_TAG);
            getFragmentManager().executePendingTransactions();
        }
    }

	@Override
	public void onClick(View v) {
		// The year and month buy buttons lead to the same registration screen; the chosen period
		// is not passed on.
		switch (v.getId()) {
		case R.id.button_watch_promo_video:
			this.playPromoVideo();
			break;
			
		case (R.id.button_buy_year):
			openRegistration();
			break;
			
		case (R.id.button_buy_month):
			openRegistration();
			break;
			
		default:
			break;
		}
	}
	
	private void openRegistration() {
		FragmentManager fm = getFragmentManager();
		// Replaces the content of splash_container and adds the change to the back stack, so Back
		// returns to this screen.
		fm.beginTransaction()
		.replace(R.id.splash_container, new RegisterInfoFragment())
		.addToBackStack(null).commit();
	}
	
	private void playPromoVideo() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("streaming_url", mPromoUrl);
        // Video controls stay visible for the promo.
        bundle.putBoolean("should_hide_controls", false);
        intent.putExtras(bundle);
        startActivity(intent);
	}

}
