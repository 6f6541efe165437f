/*
 * Feeds a list or grid with LanguageBundle items, each showing a remote image and a name. setData
 * swaps in a new list and redraws. getView inflates a row only when there is no recycled one,
 * caching its two views in a Holder.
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
import nordadex.cloudio.droid100.model.LanguageBundle;

/**
 * Shows a language theme's or a bundle's image and name.
 */
public class LanguageBundleAdapter extends BaseAdapter {

	private Activity mActivity;
	/**
	 * Null until setData; getCount then reports 0, so getItem is never asked for a position.
	 */
	private ArrayList<LanguageBundle> mItems;

	public LanguageBundleAdapter(Activity activity) {
		this.mActivity = activity;
	}

	public void setData(ArrayList<LanguageBundle> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public LanguageBundle getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the bundle's id as the row id, so positions and ids differ whenever ids are not 0,
		// 1, 2 and so on.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LanguageBundle languageBundle = getItem(position);
		Holder holder;
		// A new row view is inflated only here; a recycled one brings its Holder through the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.language_bundle_item, null);
			holder.imageViewImage = (ImageView) convertView.findViewById(R.id.imageView_language_bundle);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView_language);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Picasso shows default_cloudio until the image arrives. On a recycled row, loading into
		// the same ImageView replaces the request left over from the row's previous item.
		Picasso.with(mActivity).load(languageBundle.imageUrl).placeholder(R.drawable.default_cloudio).into(holder.imageViewImage);
		holder.textViewName.setText(languageBundle.name);
		return convertView;
	}

	private static class Holder {
		public TextView textViewName;
		public ImageView imageViewImage;
	}

}
