/*
 * Binds a list of calendar tasks to row views, each showing a small category-colored square, the
 * task title and a time. getView reuses recycled rows through a ViewHolder stored as the row's
 * tag, so child lookups run once per row. The time uses the due date when present, else the start
 * date, formatted as 24-hour or 12-hour according to the app's default clock setting.
 */
package com.zalratra.lanbetec.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class CalendarTaskListAdapter extends ArrayAdapter<Task> {

    private Context context;
    private LayoutInflater inflater;
    private final List<Task> list;

    /**
     * Holds a row's child views and its own drawable, attached to the row as its tag so a recycled
     * row skips the view lookups.
     */
    public static class ViewHolder {

        View boxView;
		GradientDrawable box;
		TextView titleText;
		TextView timeText;
	}

    public CalendarTaskListAdapter(Context context, List<Task> list) {
        super(context, R.id.calendarTaskListRow, list);
        this.list = list;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        boolean is24hour = false;
	    ViewHolder holder;

		// Null means no recycled row is available, so one is inflated and given a new holder;
		// otherwise the holder attached earlier is reused.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.calendar_task_list_row, null);

			holder = new ViewHolder();


	        holder.boxView = convertView.findViewById(R.id.calTaskListIcon);
	        // Each row keeps this one drawable and recolors it on every bind.
	        holder.box = new GradientDrawable();
	        holder.titleText = (TextView) convertView.findViewById(R.id.calTaskListTitleText);
            holder.timeText = (TextView) convertView.findViewById(R.id.calTaskListTimeText);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

        // 12dp square for the category color box
        final int px = (int) (12 * context.getResources().getDisplayMetrics().density);

        // The 12dp size becomes, for example, 24 px at density 2.0 (the cast drops fractions) and
        // is used for both width and height.
        TableRow.LayoutParams categoryViewLayoutParams = new TableRow.LayoutParams(px, px);
        holder.boxView.setLayoutParams(categoryViewLayoutParams);

        holder.box.setColor(list.get(position).category.getColor());
        holder.box.setShape(GradientDrawable.RECTANGLE);

        holder.boxView.setBackgroundDrawable(holder.box);

        holder.titleText.setText(list.get(position).getTitle());

        // Read on every bind, so a changed clock setting shows once rows are redrawn.
        is24hour = (SettingsManager.getInstance(getContext()).getDefaultClockType() == ClockType.CLOCK_24_HOUR);

        // Show the due time if set, otherwise the start time
        if(is24hour)
        {
            // A 14:05 time shows as "14:05" here and as "2:05 PM" with the 12-hour pattern below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");

            if(list.get(position).getDueDate() == null) {
                holder.timeText.setText(dateFormat.format(list.get(position).getStartDate()));
            }
            else {
                holder.timeText.setText(dateFormat.format(list.get(position).getDueDate()));
            }
        }
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");

            if(list.get(position).getDueDate() == null) {
                holder.timeText.setText(dateFormat.format(list.get(position).getStartDate()));
            }
            else {
                holder.timeText.setText(dateFormat.format(list.get(position).getDueDate()));
            }
        }

		return convertView;
	}
}
