/*
 * Feeds a grid or list with BaseStreamModel rows, each showing the stream's name and an image
 * loaded by Picasso from imageUrl. The type string fixed at construction only picks the
 * placeholder drawable and whether the image is fitted to the ImageView; it does not change which
 * data is shown. Items arrive through the constructor or setItems, and rows are recycled through a
 * Holder kept in the view's tag.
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
import nordadex.cloudio.droid100.model.BaseStreamModel;

public class StreamsAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<BaseStreamModel> mItems;
	/**
	 * Read on every getView call with equalsIgnoreCase called on it, so it must be non-null
	 * whenever rows are drawn.
	 */
	private String mType;

	public StreamsAdapter(Activity activity, ArrayList<BaseStreamModel> result, String type) {
		this.mActivity = activity;
		this.mItems = result;
		this.mType = type;

	}
	public StreamsAdapter(Activity activity, String type) {
		this.mActivity = activity;
		this.mType = type;
	}

	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	public void setItems(ArrayList<BaseStreamModel> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public BaseStreamModel getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BaseStreamModel bsm = getItem(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.language_bundle_item, null);
			holder.imageViewImage = (ImageView) convertView.findViewById(R.id.imageView_language_bundle);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView_language);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// fit() scales the download to the ImageView's measured size; for example type "promotion"
		// gets default432 and is fitted, while an unlisted type such as "search" falls to the last
		// branch with default_cloudio and no fit.
		if (mType.equalsIgnoreCase("promotion_tv")) {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default640).fit().into(holder.imageViewImage);
		} else if (mType.equalsIgnoreCase("promotion")) {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default432).fit().into(holder.imageViewImage);
		} else if (mType.equalsIgnoreCase("get_music")) {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default200).fit().into(holder.imageViewImage);
		} else if (mType.equalsIgnoreCase("get_channels")) {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default264).fit().into(holder.imageViewImage);
		} else if (mType.equalsIgnoreCase("get_shows") || mType.equalsIgnoreCase("get_series") || mType.equalsIgnoreCase("get_videos")) {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default223).fit().into(holder.imageViewImage);
		} else {
			Picasso.with(mActivity).load(bsm.imageUrl).placeholder(R.drawable.default_cloudio).into(holder.imageViewImage);
		}

		holder.textViewName.setText(bsm.name);
		return convertView;
	}

	private static class Holder {
		public TextView textViewName;
		public ImageView imageViewImage;
	}

}
