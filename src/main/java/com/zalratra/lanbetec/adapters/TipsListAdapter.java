package com.zalratra.lanbetec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.lanbetec.R;

/**
 * One row per tip, position = array index. Like TasksListAdapter, the row layout depends on where
 * the row sits: 1 = top (also a lone tip), 2 = middle, 3 = bottom.
 */
public class TipsListAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;

	public TipsListAdapter(Context ctx, String[] tips) {
		super(ctx, 0, tips);
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			int viewType = getItemViewType(position);
			int layout = viewType == 1 ? R.layout.tip_item_row_top
					: viewType == 3 ? R.layout.tip_item_row_bottom : R.layout.tip_item_row_middle;
			convertView = mInflater.inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.list_item_text)).setText(getItem(position));
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 1;
		}
		return position == getCount() - 1 ? 3 : 2;
	}

	@Override
	public int getViewTypeCount() {
		// Types 1 to 3 are used; the recycler needs the count to cover the largest one.
		return 4;
	}
}
