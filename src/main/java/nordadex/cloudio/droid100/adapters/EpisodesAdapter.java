package nordadex.cloudio.droid100.adapters;

import android.app.Activity;

import java.util.ArrayList;

import nordadex.cloudio.droid100.model.BaseStreamModel;

/**
 * Shows each episode's image and name, as StreamsAdapter does for other streams.
 */
public class EpisodesAdapter extends StreamsAdapter {

	public EpisodesAdapter(Activity activity) {
		super(activity, "get_series_episodes");
	}

	public void setData(ArrayList<BaseStreamModel> items) {
		setItems(items);
	}

}
