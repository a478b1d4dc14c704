/*
 * Supplies task rows for a list from a cursor with title, category and completed columns. getView
 * uses getItemViewType to pick one of four row layouts from the row's place in the list. It caches
 * the title and left views in a ViewHolder tag, then moves the cursor to the row and binds it.
 * Completed tasks show a category-coloured check image sized by screen density, and open tasks
 * show a plain box filled with the category colour.
 */
package com.zalratra.lanbetec.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;

public class TasksListAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private Cursor mCursor;
	private DisplayMetrics metrics;

	public TasksListAdapter(Context ctx, Cursor cursor, DisplayMetrics metrics) {
		super(ctx, cursor);
		mCursor = cursor;
		mInflater = LayoutInflater.from(ctx);
		this.metrics = metrics;
	}

	/**
	 * The ListView recycles convertView within the same view type, so a reused row already has the
	 * top, middle, bottom or single layout its position needs, and only new rows are inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Getting different row layouts depending upon the position
			// (1 = top, 2 = middle, 3 = bottom, 0 = single)
			if (getItemViewType(position) == 1) {
				convertView = mInflater.inflate(R.layout.task_item_row_top,
						null);
			} else if (getItemViewType(position) == 2) {
				convertView = mInflater.inflate(R.layout.task_item_row_middle,
						null);
			}
			 else if (getItemViewType(position) == 3) {
				convertView = mInflater.inflate(R.layout.task_item_row_bottom,
						null);
			} else {
				convertView = mInflater.inflate(R.layout.task_item_row_single,
						null);
			}

			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.list_item_text);
			holder.leftView = convertView
					.findViewById(R.id.list_item_left_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// move the cursor to the proper position
		mCursor.moveToPosition(position);

		// get values from the cursor and set them in TextView
		String taskTitle = mCursor.getString(mCursor
				.getColumnIndex("title"));
		// Category.valueOf needs the stored text to match an enum constant name exactly; any other
		// value throws IllegalArgumentException.
		Category taskCategory = Category
				.valueOf(mCursor.getString(mCursor
						.getColumnIndex("category")));
		// Only the value 1 counts as completed; 0 or any other integer is treated as open.
		boolean completed = mCursor.getInt(mCursor
				.getColumnIndex("completed")) == 1 ? true
				: false;

		holder.title.setText(taskTitle);

		if (completed) {
			String taskCategoryName = taskCategory.getDisplayName();
			int widthHeight = 0;
			// The size is in pixels for each density bucket, scaled from 18 at medium. For
			// example, 18 × 0.75 ≈ 14 and 18 × 1.5 = 27. Other densities scale 18 the same way.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				widthHeight = 14;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				widthHeight = 18;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				widthHeight = 27;
				break;
			default:
				widthHeight = (int) (18 * metrics.density);
				break;
			}
			Log.d("TasksListAdapter", "DisplayMetrics dpi: " + metrics.densityDpi);
			// Width and height get the same value, so the check image is a square whose side is
			// the density-scaled size.
			holder.leftView.setLayoutParams(new LinearLayout.LayoutParams(
					widthHeight, widthHeight));
			if (taskCategoryName.equals(Category.NONE.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_black);
			} else if (taskCategoryName.equals(Category.RED.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_red);
			} else if (taskCategoryName.equals(Category.GREEN.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_green);
			} else if (taskCategoryName.equals(Category.BLUE.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_blue);
			} else if (taskCategoryName.equals(Category.YELLOW.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_yellow);
			} else if (taskCategoryName.equals(Category.FACEBOOK.getDisplayName())) {
				holder.leftView.setBackgroundResource(R.drawable.task_check_purple);
			}
		} else {

			// Open tasks get a new solid drawable in the category colour instead of a check image.
			GradientDrawable catBoxDrawable = new GradientDrawable();
			catBoxDrawable.setColor(taskCategory.getColor());
			holder.leftView.setBackgroundDrawable(catBoxDrawable);
		}
		return convertView;
	}

	/**
	 * Returns 0 for a one-row list, 1 for the first of several rows, 3 for the last and 2 for rows
	 * between. For example, a three-row list gives 1, 2, 3 and a two-row list gives 1, 3. These
	 * values stay within getViewTypeCount, because ListView requires types from 0 to the count
	 * minus one.
	 */
	public int getItemViewType(int position) {
		int listSize = mCursor.getCount();
		int listBottomPos = listSize - 1;
		int viewType = -1;

		if (position == 0) {
			if (listSize == 1) {
				viewType = 0;
			} else {
				viewType = 1;
			}
		} else if (position == listBottomPos) {
			viewType = 3;
		} else {
			viewType = 2;
		}

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Holds the two child views found at inflation, so reused rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView title;
		View leftView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

}
