/*
 * Feeds a list with CategoryModel rows, each showing the category's numeric id and title. setData
 * swaps in a whole new list and redraws. getView reuses recycled rows through a Holder kept in the
 * row's tag.
 */
package nordadex.cloudio.droid100.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nordadex.cloudio.droid100.App;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.model.CategoryModel;

/**
 * Lists the EPG's channels, one a row, with the channel's id and name.
 */
public class EpgListAdapter extends BaseAdapter {

	private Activity mActivity;
	/**
	 * Null until setData is called; getCount treats null as an empty list, so no getView or
	 * getItem call happens before data arrives.
	 */
	private ArrayList<CategoryModel> mItems;

	public EpgListAdapter(Activity activity, App app) {
		this.mActivity = activity;
	}

	/**
	 * Keeps the given list itself, so later changes to it show only after another
	 * notifyDataSetChanged.
	 */
	public void setData(ArrayList<CategoryModel> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public CategoryModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the category's own id, e.g. a channel with id 101 gives item id 101.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CategoryModel channel = getItem(position);
		Holder holder;
		// A recycled row already carries its Holder, so inflation and view lookups happen once per
		// row view.
		if (convertView == null) {
			holder = new Holder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.programme_list_item, null);
			holder.textViewId = (TextView) convertView.findViewById(R.id.textView_epg_channel_id);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView_epg_channel_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.textViewId.setText(String.valueOf(channel.id));
		holder.textViewName.setText(channel.title);
		return convertView;
	}

	private static class Holder {
		public TextView textViewId;
		public TextView textViewName;
	}

}
