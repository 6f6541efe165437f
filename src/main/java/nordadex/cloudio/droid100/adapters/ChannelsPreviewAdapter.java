/*
 * Feeds a list or grid with one row per CategoryModel, showing the category's title and its image
 * loaded by Picasso from imageUrl, with a placeholder drawable shown until the download completes.
 * Items come from the constructor or later from setItems, which swaps the list reference and asks
 * the attached view to redraw. Rows are recycled through a Holder stored as the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package nordadex.cloudio.droid100.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.model.CategoryModel;

public class ChannelsPreviewAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<CategoryModel> mItems;
	private String mType;

	public ChannelsPreviewAdapter(Activity activity, ArrayList<CategoryModel> result) {
		this.mActivity = activity;
		this.mItems = result;

	}
	public ChannelsPreviewAdapter(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setItems supplies
		// data and getView is never asked for a row.
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	public void setItems(ArrayList<CategoryModel> items) {
		mItems = items;
		// Without this call the attached view keeps the old row count and stale contents.
		notifyDataSetChanged();
	}

	@Override
	public CategoryModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CategoryModel channel = getItem(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.channel_item, null);
			holder.imageViewImage = (ImageView) convertView.findViewById(R.id.imageView_language_bundle);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView_language);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Picasso.with(mActivity).load(channel.imageUrl).placeholder(R.drawable.default264).into(holder.imageViewImage);
		holder.textViewName.setText(channel.title);
		return convertView;
	}

	private static class Holder {
		public TextView textViewName;
		public ImageView imageViewImage;
	}

}
