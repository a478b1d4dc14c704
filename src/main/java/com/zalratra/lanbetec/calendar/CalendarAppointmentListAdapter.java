/*
 * Adapts a list of appointments to rows that show a small dot in the category colour, the title,
 * and either "All Day" or the start time. getView reuses row views through a ViewHolder stored as
 * the view's tag. The child views and the dot drawable are therefore looked up or created once per
 * row view and only refilled on later binds. The clock-type setting is read on every bind, so a
 * change appears on the next redraw.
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
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class CalendarAppointmentListAdapter extends ArrayAdapter<Appointment> {
	
	/**
	 * The same list handed to the superclass; getView reads each appointment from it by position.
	 */
	private final List<Appointment> list;
	private Context context;
	private LayoutInflater inflater;
    
    public CalendarAppointmentListAdapter(Context context, List<Appointment> objects) {
            super(context, R.id.calendarAppointmentListRow, objects);
            this.list = objects;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
    }
    
    /**
     * Cached child views of one row, plus the drawable reused as the dot's background each time
     * the row is rebound.
     */
    public static class ViewHolder {
            View boxView;
            GradientDrawable circle;
            TextView titleText;
            TextView timeText;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	
    	if (convertView == null) {
            convertView = inflater.inflate(R.layout.calendar_appointment_list_row, null);
            holder = new ViewHolder();
            
            holder.boxView = convertView.findViewById(R.id.calApptListIcon);
            holder.circle = new GradientDrawable();
            holder.titleText = (TextView) convertView.findViewById(R.id.calApptListTitleText);
            holder.timeText = (TextView) convertView.findViewById(R.id.calApptListTimeText);
            convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}
    	       
        // 12 dp converted to pixels, so a density of 2.0 gives a 24-pixel square dot.
        final float scale = context.getResources().getDisplayMetrics().density;
        int widthHeight = (int)(12*scale);
        TableRow.LayoutParams categoryViewLayoutParams = new TableRow.LayoutParams(widthHeight, widthHeight);
        holder.boxView.setLayoutParams(categoryViewLayoutParams);
        holder.circle.setColor(list.get(position).category.getColor());
        
        holder.circle.setShape(GradientDrawable.OVAL);
        holder.boxView.setBackgroundDrawable(holder.circle);
        
        String title = list.get(position).event.getTitle();
        // Null or empty titles show a placeholder instead of a blank row.
        if (title != null && title.length() > 0) {
        	holder.titleText.setText(title);
        } else {
        	holder.titleText.setText("(No title)");
        }
        
        if (list.get(position).event.isAllDay()) {
        	holder.timeText.setText("All Day");
        } else {
        	boolean is24hour = false;
    		// Only the 24-hour setting gives "H:mm"; any other value gives "h:mm a", so a 14:05
    		// start shows as 14:05 or 2:05 PM.
    		if (SettingsManager.getInstance(getContext()).getDefaultClockType()== ClockType.CLOCK_24_HOUR){
    			is24hour = true;
    		}
    		
    		if (is24hour) {
    			SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
    			holder.timeText.setText(dateFormat.format(list.get(position).event.getStartDate()));
    		} else {
    			SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    			holder.timeText.setText(dateFormat.format(list.get(position).event.getStartDate()));
    		}
        }
        
        return convertView;
    }

}
