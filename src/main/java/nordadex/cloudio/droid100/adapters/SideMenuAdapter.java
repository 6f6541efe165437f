/*
 * Supplies rows for a side menu from a list of string tags, where each tag is both the row's label
 * and the key for its icon. setData replaces the tags and setActiveItem records which tag is
 * highlighted; both call notifyDataSetChanged so visible rows are rebound. getView reuses rows
 * through a ViewHolder kept in the view tag, then colours the row by comparing its tag with the
 * active one and picks an icon by exact, case-sensitive match against a fixed set of names.
 */
package nordadex.cloudio.droid100.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nordadex.cloudio.droid100.R;

/**
 * This adapter is used for retrieving information about side list menu items
 */
public class SideMenuAdapter extends BaseAdapter {

    private List<String> mItems;
    /**
     * Tag of the highlighted row, compared with equals against each item; while it is null no row
     * matches, so every row gets the normal styling.
     */
    private String mActiveItemTag;
    private Application mApplication;
    private Context mContext;

	public SideMenuAdapter(Context context, Application application) {
        mContext = context;
        mApplication = application;
	}

    public void setData(List<String> items) {
		mItems = items;
        notifyDataSetChanged();
	}

    public void setActiveItem(String activeItemTag) {
        mActiveItemTag = activeItemTag;
        notifyDataSetChanged();
    }

	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with false gives the row the parent's layout params without attaching
			// it, since the list attaches the returned view itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.side_menu_item, parent, false);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.image);
			holder.mText = (TextView) convertView.findViewById(R.id.menu_text_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        String menuTag = mItems.get(position);
        // Both branches set background and text colour on every bind because a recycled row may
        // still carry the other state's styling.
        if(menuTag.equals(mActiveItemTag)) {
            holder.mText.setBackgroundResource(R.color.sidemenu_selected);
            holder.mImage.setBackgroundResource(R.color.sidemenu_selected);
            holder.mText.setTextColor(mContext.getResources().getColor(R.color.sidemenu_text_color_selected));
        } else {
            holder.mText.setBackgroundResource(R.drawable.side_menu_background_selector);
            holder.mImage.setBackgroundResource(R.drawable.side_menu_background_selector);
            holder.mText.setTextColor(mContext.getResources().getColor(R.color.sidemenu_text_color));
        }
        // A tag matching none of these seven names gets no setImageResource call, so the ImageView
        // keeps whatever icon that view last held.
        if (menuTag.equals("TV")) {
            holder.mImage.setImageResource(R.drawable.tv);
        } else if (menuTag.equals("Movies")) {
            holder.mImage.setImageResource(R.drawable.movies);
        } else if (menuTag.equals("Series")) {
            holder.mImage.setImageResource(R.drawable.series);
        } else if (menuTag.equals("Shows")) {
            holder.mImage.setImageResource(R.drawable.shows);
        } else if (menuTag.equals("Music")) {
            holder.mImage.setImageResource(R.drawable.music);
        } else if (menuTag.equals("EPG")) {
            holder.mImage.setImageResource(R.drawable.epg);
        } else if (menuTag.equals("Profile")) {
            holder.mImage.setImageResource(R.drawable.profile);
        }
		holder.mText.setText(menuTag);
		return convertView;
	}

	private static class ViewHolder {
		public TextView mText;
		public ImageView mImage;
	}

}
