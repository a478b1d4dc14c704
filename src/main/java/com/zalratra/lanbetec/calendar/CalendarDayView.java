package com.zalratra.lanbetec.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.model.task.Task;
import com.zalratra.lanbetec.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * shows event times and title for an entire day's events.
 */
public class CalendarDayView extends View {

    /**
     * TreeMap keeps the start times in ascending order, and layout, drawing and touch lookup all
     * depend on that order. Changing a bubble's startTime after adding it would break the map's
     * ordering, because the Date is the key.
     */
    Map<Date, List<Bubble>> mStartTimeToBubblesMap = new TreeMap<>();

    public enum BubbleType {
        APPOINTMENT,
        TASK
    }

    // The hour the day view starts at
    private int mStartHour;

    // The number of hours shown, from the start hour to midnight
    private int mStartHourOffset;

    // If true, display the time in 24 hour clock, otherwise am/pm
    private boolean mIs24hour;

    // To perform calendaring logic in between pixel calculations on bubbles
    private Calendar mCalendar = Calendar.getInstance();

    // Determines if when we draw, we need to recompute the RectF's of bubbles
    private boolean mShouldRecomputeBubbleBounds = true;

    private Listener mListener;

    /**
     * The height of one hour of time in pixels.
     */
    private float mHourHeight;

    /**
     * The padding, in pixels, on the left side of a bubble.
     */
    private float mBubbleOffsetLeft;

    /**
     * The padding, in pixels, on the right side of a bubble.
     */
    private float mBubbleOffsetRight;

    /**
     * The padding, in pixels, on the top side of a bubble.
     */
    private float mBubbleOffsetTop;

    /**
     * The padding, in pixels, on the bottom side of a bubble.
     */
    private float mBubbleOffsetBottom;

    /**
     * The width of the lines that mark every hour.
     */
    private float mLineWidth;

    /**
     * The x offset, in pixels, of the "1:00" text.
     */
    private float mHourTextOffsetLeft;

    /**
     * The y offset, in pixels, of the "1:00" text.
     */
    private float mHourTextOffsetTop;

    /**
     * The x offset, in pixels, of the "AM/PM" text.
     */
    private float mAMPMTextOffsetLeft;

    /**
     * The y offset, in pixels, of the "AM/PM" text.
     */
    private float mAMPMTextOffsetTop;

    /**
     * The default stroke width, in pixels.
     */
    private float mBubbleStrokeWidth;

    /**
     * Extra left padding added for every bubble that surrounds an overlapping bubble.
     */
    private float mBubbleLeftPaddingExtra;

    /**
     * The horizontal padding of the text within a bubble.
     */
    private float mBubbleTextHorizontalPadding;

    /**
     * The padding of lines for text separation.
     */
    private float mBubbleTextLineSpacingPadding;

    /**
     * The padding in the y-direction for the type text, or subtext of a bubble.
     */
    private float mBubbleTypeTextPaddingTop;

    /**
     * The padding in the y-direction for the title text, or body of a bubble.
     */
    private float mBubbleTitleTextPaddingTop;

    /**
     * The rounded corner radius, in pixels, for every bubble.
     */
    private float mBubbleCornerRadius;

    /**
     * The radius, in pixels, of the circle icon for the appointments.
     */
    private float mBubbleApptIconCircleRadius;

    /**
     * The side length, in pixels, of the square icon for the tasks.
     */
    private float mBubbleTaskIconSquareSideLength;

    /**
     * The left padding, in pixels, of the icon within a bubble.
     */
    private float mBubbleIconLeftPadding;

    /**
     * The top padding, in pixels, of the icon within a bubble.
     */
    private float mBubbleIconTopPadding;

    /**
     * The height, in pixels, of the smallest bubble.
     */
    private float mBubbleMinimumHeight;

    /**
     * The paint for the lines marking each hour.
     */
    private Paint mLinePaint;

    /**
     * The paint for the hour text.
     */
    private Paint mHourTextPaint;

    /**
     * The paint for the AM/PM text.
     */
    private Paint mAMPMTextPaint;

    /**
     * The paint used to fill the background fill color on all bubbles.
     */
    private Paint mBubbleFillPaint;

    /**
     * The paint used to stroke the bubble-stroke-width, in pixels, around the outside of every bubble.
     */
    private Paint mBubbleStrokePaint;

    /**
     * The paint used to color the icons in all bubbles.
     */
    private Paint mBubbleIconPaint;

    /**
     * The paint used to write the "appointment" or "task" text within every bubble.
     */
    private Paint mBubbleTypeTextPaint;

    /**
     * The paint used to write the title text of a bubble.
     */
    private Paint mBubbleTitleTextPaint;

    private static final float HOUR_HEIGHT_UNSCALED = 60f;
    // This is for the left side line padding from the outer-left-edge of the view
    private static final float BUBBLE_OFFSET_LEFT_UNSCALED = 50f;
    private static final float BUBBLE_OFFSET_RIGHT_UNSCALED = 15f;
    // This is to offset from the top-edge of the view to the top of the first hour line
    private static final float BUBBLE_OFFSET_TOP_UNSCALED = 10f;
    // Extra space added below the last hour line
    private static final float BUBBLE_OFFSET_BOTTOM_UNSCALED = 30f;
    private static final float LINE_WIDTH_UNSCALED = .75f;
    private static final float HOUR_TEXT_OFFSET_LEFT_UNSCALED = 10.67f;
    private static final float HOUR_TEXT_OFFSET_TOP_UNSCALED = 13.33f;
    private static final float AMPM_TEXT_OFFSET_LEFT_UNSCALED = 26.67f;
    private static final float AMPM_TEXT_OFFSET_TOP_UNSCALED = 13.33f;
    private static final float BUBBLE_STROKE_WIDTH_UNSCALED = 1f;
    private static final float BUBBLE_LEFT_PADDING_EXTRA_UNSCALED = 5f;
    private static final float BUBBLE_TEXT_HORIZONTAL_PADDING_UNSCALED = 19.33f;
    private static final float BUBBLE_TEXT_LINE_SPACING_PADDING_UNSCALED = 3.33f;
    private static final float BUBBLE_TYPE_TEXT_PADDING_TOP_UNSCALED = 16.67f;
    private static final float BUBBLE_TITLE_TEXT_PADDING_TOP_UNSCALED = 30f;
    // For every bubble, the corner radius
    private static final float BUBBLE_CORNER_RADIUS_UNSCALED = 6.67f;
    // The radius of the circle for appointment bubbles.
    private static final float BUBBLE_APPT_ICON_CIRCLE_RADIUS_UNSCALED = 4f;
    // The side length of the square for task bubbles.
    private static final float BUBBLE_TASK_ICON_SQUARE_SIDE_LENGTH_UNSCALED = 8f;
    // The padding from the top left corner of the bubble to the top left corner of the icon.
    private static final float BUBBLE_ICON_LEFT_PADDING_UNSCALED = 6f;
    private static final float BUBBLE_ICON_TOP_PADDING_UNSCALED = 8f;
    // The higher the number, the longer the minimum height of a calendar-bubble
    private static final float BUBBLE_MINIMUM_HEIGHT_UNSCALED = 45f;

    public CalendarDayView(Context context) {
        super(context);
        // The unscaled constants are in dp. Multiplying by density turns them into pixels.
        // Example: at density 2 one hour is 120 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        mHourHeight = HOUR_HEIGHT_UNSCALED * density;
        mBubbleOffsetLeft = BUBBLE_OFFSET_LEFT_UNSCALED * density;
        mBubbleOffsetRight = BUBBLE_OFFSET_RIGHT_UNSCALED * density;
        mBubbleOffsetTop = BUBBLE_OFFSET_TOP_UNSCALED * density;
        mBubbleOffsetBottom = BUBBLE_OFFSET_BOTTOM_UNSCALED * density;
        mLineWidth = LINE_WIDTH_UNSCALED * density;
        mHourTextOffsetLeft = HOUR_TEXT_OFFSET_LEFT_UNSCALED * density;
        mHourTextOffsetTop = HOUR_TEXT_OFFSET_TOP_UNSCALED * density;
        mAMPMTextOffsetLeft = AMPM_TEXT_OFFSET_LEFT_UNSCALED * density;
        mAMPMTextOffsetTop = AMPM_TEXT_OFFSET_TOP_UNSCALED * density;
        mBubbleStrokeWidth = BUBBLE_STROKE_WIDTH_UNSCALED * density;
        mBubbleLeftPaddingExtra = BUBBLE_LEFT_PADDING_EXTRA_UNSCALED * density;
        mBubbleTextHorizontalPadding = BUBBLE_TEXT_HORIZONTAL_PADDING_UNSCALED * density;
        mBubbleTextLineSpacingPadding = BUBBLE_TEXT_LINE_SPACING_PADDING_UNSCALED * density;
        mBubbleTypeTextPaddingTop = BUBBLE_TYPE_TEXT_PADDING_TOP_UNSCALED * density;
        mBubbleTitleTextPaddingTop = BUBBLE_TITLE_TEXT_PADDING_TOP_UNSCALED * density;
        mBubbleCornerRadius = BUBBLE_CORNER_RADIUS_UNSCALED * density;
        mBubbleApptIconCircleRadius = BUBBLE_APPT_ICON_CIRCLE_RADIUS_UNSCALED * density;
        mBubbleTaskIconSquareSideLength = BUBBLE_TASK_ICON_SQUARE_SIDE_LENGTH_UNSCALED * density;
        mBubbleIconLeftPadding = BUBBLE_ICON_LEFT_PADDING_UNSCALED * density;
        mBubbleIconTopPadding = BUBBLE_ICON_TOP_PADDING_UNSCALED * density;
        mBubbleMinimumHeight = BUBBLE_MINIMUM_HEIGHT_UNSCALED * density;


        // Only the hour of the setting is used. Minutes of the day start are ignored.
        mStartHour = SettingsManager.getInstance(getContext()).getDayStartTime().getHours();
        mIs24hour = SettingsManager.getInstance(getContext()).getDefaultClockType() == ClockType.CLOCK_24_HOUR;
        // Example: a start hour of 6 gives 18 hours, down to midnight.
        mStartHourOffset = 24 - mStartHour;

        // Prepare the hour lines
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mHourTextPaint = new Paint();
        mHourTextPaint.setColor(Color.BLACK);
        mHourTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mHourTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.day_view_hour_text_size));
        mHourTextPaint.setAntiAlias(true);

        mAMPMTextPaint = new Paint();
        mAMPMTextPaint.setColor(Color.LTGRAY);
        mAMPMTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.day_view_hour_text_size));
        mAMPMTextPaint.setAntiAlias(true);

        // prep bubble paints
        mBubbleFillPaint = new Paint();
        mBubbleFillPaint.setStyle(Paint.Style.FILL);
        mBubbleStrokePaint = new Paint();
        mBubbleStrokePaint.setStyle(Paint.Style.STROKE);
        mBubbleStrokePaint.setStrokeWidth(mBubbleStrokeWidth);
        mBubbleStrokePaint.setAntiAlias(true);
        mBubbleIconPaint = new Paint();
        mBubbleIconPaint.setAntiAlias(true);
        mBubbleTypeTextPaint = new Paint();
        mBubbleTypeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mBubbleTypeTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.day_view_bubble_text_size));
        mBubbleTypeTextPaint.setAntiAlias(true);
        mBubbleTitleTextPaint = new Paint();
        mBubbleTitleTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.day_view_bubble_text_size));
        mBubbleTitleTextPaint.setAntiAlias(true);
        mBubbleTitleTextPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mShouldRecomputeBubbleBounds = true;
    }

    /**
     * The order sets the layering. The background comes first, then the lines and hour text, then
     * the bubbles, so bubbles cover the lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the background color
        canvas.drawRGB(255, 255, 255);

        // Draw the hour lines, and the text to indicate the hours on the side of the view
        drawLines(canvas);
        drawHourText(canvas);

        // Now draw the bubbles
        if(mShouldRecomputeBubbleBounds) {
            // TODO remove this out of onDraw
            computeBubbleBounds();
            // The bounds are reused on later draws until redrawBubbles or a change of size sets
            // the flag again.
            mShouldRecomputeBubbleBounds = false;
        }
        drawBubbles(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the parent's spec whatever its mode. Only the height is
        // computed.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = calculateHeight();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Check to see if user selects on bubble
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acting on ACTION_UP needs the true return below, because a view that returns false for
        // ACTION_DOWN gets no further events in that gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            Bubble selectedBubble = null;
            for(List<Bubble> bubbleList: mStartTimeToBubblesMap.values()){
                for(Bubble bubble: bubbleList){
                    // RectF.intersects with equal edges is true only when the point lies strictly
                    // inside the bounds, so a touch exactly on an edge selects nothing. The loop
                    // keeps the last match. That is the bubble drawn last, which is the one on
                    // top.
                    if(bubble.bubbleBounds.intersects(x, y, x, y)){
                        selectedBubble = bubble;
                    }
                }
            }

            if(selectedBubble != null && mListener != null) {
                if (selectedBubble.type == BubbleType.APPOINTMENT) {
                    mListener.onSelectAppt(selectedBubble.appt);
                } else {
                    mListener.onSelectTask(selectedBubble.task);
                }
            }
        }

        // Sink all touches, including those on the background
        return true;
    }

    /**
     * The compound += converts each step back to int, which drops fractions. Example at density 2
     * with mStartHour 6: 18 × 120 + 20 + 60 = 2240 px.
     */
    private int calculateHeight() {
        int height = 0;

        // for first hour line to end
        height += mHourHeight * mStartHourOffset;

        // for top
        height += mBubbleOffsetTop;

        // for bottom
        height += mBubbleOffsetBottom;
        return height;
    }

    /**
     * Draw the hour lines.
     *
     * @param canvas
     */
    private void drawLines(Canvas canvas) {
        // draw single line for the left side of the line column
        canvas.drawLine(mBubbleOffsetLeft, 0, mBubbleOffsetLeft, getHeight(), mLinePaint);

        // Draw a line for every hour from the start hour to midnight
        int heightPos = 0;
        // 24 is inclusive, so mStartHourOffset + 1 lines are drawn, the last one marking midnight
        // at the end of the day.
        for (int i = mStartHour; i <= 24; i++) {
            canvas.drawLine(mBubbleOffsetLeft, heightPos * mHourHeight + mBubbleOffsetTop, getWidth(), heightPos * mHourHeight + mBubbleOffsetTop, mLinePaint);
            heightPos++;
        }
    }

    /**
     * Write the "5", "12", "8:00", etc on the left of the view next to every hour.
     *
     * @param canvas
     */
    private void drawHourText(Canvas canvas) {
        // Find if it's 24 hour mode
        boolean is24hour;
        // The setting is read again on every draw. mIs24hour from the constructor is not used
        // here.
        if (SettingsManager.getInstance(getContext()).getDefaultClockType() == ClockType.CLOCK_24_HOUR) {
            is24hour = true;
        } else {
            is24hour = false;
        }

        // Now draw the text being aware of the 24 hour mode and the position
        int heightPos = 0;
        for (int i = mStartHour; i <= 24; i++) {
            if (is24hour) {
                // i is never above 24, so i % 25 leaves it unchanged and the last line reads
                // "24:00".
                String hour = String.format("%2d:00", i % 25);
                canvas.drawText(hour, mHourTextOffsetLeft, heightPos * mHourHeight + mHourTextOffsetTop, mHourTextPaint);
            } else {
                // Hours 0, 12 and 24 all show as 12.
                String hour = String.format("%2d", i % 12 == 0 ? 12 : i % 12);
                canvas.drawText(hour, mHourTextOffsetLeft, heightPos * mHourHeight + mHourTextOffsetTop, mHourTextPaint);
                // Hour 24 is the closing midnight, so it is marked AM.
                if (i >= 12 && i != 24) {
                    canvas.drawText("PM", mAMPMTextOffsetLeft, heightPos * mHourHeight + mAMPMTextOffsetTop, mAMPMTextPaint);
                } else {
                    canvas.drawText("AM", mAMPMTextOffsetLeft, heightPos * mHourHeight + mAMPMTextOffsetTop, mAMPMTextPaint);
                }
            }
            heightPos++;
        }
    }

    /**
     * Compute the correct RectF's for each bubble. Writes the RectF's directly to the bubble object
     * within mStartTimeToBubblesMap.
     */
    private void computeBubbleBounds() {
        // Keep track of already visited values, to smartly skip
        Set<Date> startTimesWithBubbleValuesSet = new HashSet<>();
        for(Date startTime: mStartTimeToBubblesMap.keySet()){
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(startTime);
            // This sort runs before the skip check, so every list ends up ordered by start time,
            // then title. That order is also the drawing order in drawBubbles.
            Collections.sort(bubblesAtStartTime);
            // Smart skipping of bubbles that we've already visited
            if(startTimesWithBubbleValuesSet.contains(startTime)){
                continue;
            }
            // The group is every bubble whose start time is at or less than 30 minutes after
            // startTime. Its members share the width of the view, one column each, in the order
            // the group list holds them.
            List<Bubble> bubblesAtOrWithinHalfHourOfStartTime = getBubblesWithinHalfHourForwardOfStartTime(startTime, mStartTimeToBubblesMap);
            int bubbleIndexAtOrWithinHalfHourOfStartTime = 0;
            float leftPaddingExtra = 0f;
            for(Bubble bubble: bubblesAtOrWithinHalfHourOfStartTime){
                // Every start time in the group is marked here, so later keys inside the group are
                // skipped and keep the bounds set in this pass.
                startTimesWithBubbleValuesSet.add(bubble.startTime);
                // Find the region that this bubble has to be placed
                mCalendar.setTime(bubble.startTime);
                int bubbleStartHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                int bubbleStartMinute = mCalendar.get(Calendar.MINUTE);
                mCalendar.setTime(bubble.endTime);
                int bubbleEndHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                int bubbleEndMinute = mCalendar.get(Calendar.MINUTE);
                float bubbleStartYPosFromTime;
                float bubbleHeightFromTime;
                // A bubble that starts in the midnight hour and ends after the day start is clipped
                // to the day start. Example with mStartHour 6, 0:30 to 8:00: y = 0 hours, height =
                // 8 - 6 - 0 = 2 hours; with mStartHour 0 it keeps y = 0.5 and height 7.5.
                if(bubbleStartHour == 0 && bubbleEndHour > mStartHour){
                    bubbleStartYPosFromTime = Math.max(0f, bubbleStartMinute/60f - mStartHour);
                    bubbleHeightFromTime = bubbleEndHour + bubbleEndMinute/60f - mStartHour - bubbleStartYPosFromTime;
                }
                else {
                    // Both values are in hours, counted from the first hour line. Example with
                    // mStartHour 6, 9:15 to 10:45: y = 3.25, height = 1 + 0.5 = 1.5.
                    bubbleStartYPosFromTime = bubbleStartHour - mStartHour + bubbleStartMinute/60f;
                    bubbleHeightFromTime = bubbleEndHour - bubbleStartHour + (bubbleEndMinute - bubbleStartMinute)/60f;
                    if(bubbleStartYPosFromTime < 0){
                        // A bubble starting before the day start time is clipped at the top, its height reduced by the amount it exceeds the start of day time.
                        bubbleHeightFromTime = bubbleEndHour - bubbleStartHour + (bubbleEndMinute - bubbleStartMinute)/60f + bubbleStartYPosFromTime;
                        bubbleStartYPosFromTime = 0f;
                        // If nothing is left within the day's range, move the bubble above the first hour line
                        if(bubbleHeightFromTime <= 0f){
                            // This is one hour height above the first line, so the top can be
                            // above mBubbleOffsetTop and even above the view.
                            bubbleStartYPosFromTime = -1f;
                        }
                    }
                }

                // recompute how to sort out the bubbles for the sections with > 1 bubbles if it's the first in such a section
                if(bubbleIndexAtOrWithinHalfHourOfStartTime == 0){
                    // This is computed only for the first bubble of a group, and the whole group
                    // reuses it, so its columns shift right together. The width is not reduced, so
                    // the right edge moves by the same amount.
                    leftPaddingExtra = numBubblesSurroundingBubble(bubble, mStartTimeToBubblesMap) * mBubbleLeftPaddingExtra;
                }

                // compute the left right and the bounds of the bubble to be able to touch if necessary
                float bubbleWidth = (getWidth() - mBubbleOffsetLeft - mBubbleOffsetRight)/bubblesAtOrWithinHalfHourOfStartTime.size();
                float bubbleLeft = mBubbleOffsetLeft + bubbleIndexAtOrWithinHalfHourOfStartTime * bubbleWidth + leftPaddingExtra;
                float bubbleTop = mBubbleOffsetTop + mHourHeight * bubbleStartYPosFromTime;
                float bubbleRight = bubbleLeft + bubbleWidth;
                float bubbleBottom = bubbleTop + mHourHeight * bubbleHeightFromTime;
                // Short events are stretched to the minimum height so the icon and the type text
                // have room. The stretched bottom may cover the next bubble.
                if(bubbleBottom - bubbleTop < mBubbleMinimumHeight){
                    bubbleBottom = bubbleTop + mBubbleMinimumHeight;
                }
                RectF bubbleBounds = new RectF(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom);
                bubble.bubbleBounds = bubbleBounds;
                // We must increment the number of bubbles in this "half hour forward time range".
                bubbleIndexAtOrWithinHalfHourOfStartTime++;
            }
        }
    }

    /**
     * Given a start time, finds bubbles that start at or less than half an hour after the start time,
     * so they can share the horizontal space.
     *
     * Example:
     * "3:00", "3:13", "3:33", "4:00" would return a list of a bubbles with start times equal to "3:00", "3:13".
     *
     * @param startTime the start time of interest
     * @param startTimeToBubblesMap the map of start time to bubbles
     * @return the list of bubbles starting at or before the next 3:30, exclusive. In the above example,
     * the 3:33 and 4:00 bubbles are excluded.
     */
    private List<Bubble> getBubblesWithinHalfHourForwardOfStartTime(Date startTime, Map<Date, List<Bubble>> startTimeToBubblesMap){
        List<Bubble> bubblesWithinHalfHour = new ArrayList<>();
        // 1,800,000 ms. This fits in an int before it is widened to long.
        long halfHourInMillis = 30 * 60 * 1000;
        for(Date startTimeToCheck: startTimeToBubblesMap.keySet()){
            long differenceBetweenTimes = startTimeToCheck.getTime() - startTime.getTime();
            // The start time itself matches, because the difference is 0. A bubble exactly 30
            // minutes later does not match. Every key is scanned, so each call costs time linear
            // in the number of start times.
            if(differenceBetweenTimes >= 0L && differenceBetweenTimes < halfHourInMillis){
                bubblesWithinHalfHour.addAll(startTimeToBubblesMap.get(startTimeToCheck));
            }
        }
        return bubblesWithinHalfHour;
    }

    /**
     * Counts the bubbles that the given bubble starts within, i.e. the first bubble of each half hour
     * group that starts before it and ends after its start.
     *
     * @param bubble the bubble to check
     * @param startTimeToBubblesMap the map of start time to bubbles
     * @return the number of bubbles surrounding the given bubble
     */
    private int numBubblesSurroundingBubble(Bubble bubble, Map<Date, List<Bubble>> startTimeToBubblesMap){
        int numBubblesSurrounding = 0;
        // Keep track of already visited values, to smartly skip
        Set<Date> startTimesWithBubbleValuesSet = new HashSet<>();
        for(Date startTime: startTimeToBubblesMap.keySet()) {
            if (startTimesWithBubbleValuesSet.contains(startTime)) {
                continue;
            }
            // Collect the group of bubbles starting within half an hour of this start time
            List<Bubble> bubblesAtOrWithinHalfHourOfStartTime = getBubblesWithinHalfHourForwardOfStartTime(startTime, mStartTimeToBubblesMap);
            for (Bubble bubbleToSet : bubblesAtOrWithinHalfHourOfStartTime) {
                startTimesWithBubbleValuesSet.add(bubbleToSet.startTime);
            }
            if (bubblesAtOrWithinHalfHourOfStartTime.isEmpty()) {
                continue;
            }
            // The first element comes from the earliest key in the group, because addAll follows
            // the ascending key order.
            Bubble bubbleToCheck = bubblesAtOrWithinHalfHourOfStartTime.get(0);
            // Both comparisons are strict, so a bubble that starts exactly when another starts or
            // ends is not counted as surrounded.
            if (bubble.startTime.compareTo(bubbleToCheck.startTime) > 0 && bubble.startTime.compareTo(bubbleToCheck.endTime) < 0) {
                numBubblesSurrounding++;
            }
        }
        return numBubblesSurrounding;
    }

    /**
     * Draw the bubbles.
     *
     * @param canvas
     */
    private void drawBubbles(Canvas canvas) {
        for(Date startTime: mStartTimeToBubblesMap.keySet()){
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(startTime);
            for(Bubble bubble: bubblesAtStartTime) {
                // Color the paints using the appointment color
                int categoryColor = bubble.category.getBubbleFillColor();
                int categoryStroke = bubble.category.getBubbleStrokeColor();
                mBubbleIconPaint.setColor(categoryStroke);
                mBubbleTypeTextPaint.setColor(categoryStroke);
                mBubbleStrokePaint.setColor(categoryStroke);
                // A fill color of 0 means unset. The category fill is then stored in the bubble on
                // its first draw and kept after that. A fully transparent black fill can't be
                // chosen, because 0 is read as unset.
                if (bubble.bubbleFillColor == 0) {
                    bubble.bubbleFillColor = categoryColor;
                }
                mBubbleFillPaint.setColor(bubble.bubbleFillColor);

                // Fill the appointment bubble
                RectF bubbleRect = bubble.bubbleBounds;
                canvas.drawRoundRect(bubbleRect, mBubbleCornerRadius, mBubbleCornerRadius, mBubbleFillPaint);

                // Draw the appointment bubble stroke (outlining the appointment bubble)
                RectF bubbleStrokeRect = new RectF(bubbleRect);
                // A stroke is centered on its path. Insetting by half its width keeps the outline
                // inside the filled area. Example: a 1 dp stroke at density 2 is a 1 px inset.
                float bubbleStrokeWidthHalved = mBubbleStrokeWidth / 2f;
                bubbleStrokeRect.left += bubbleStrokeWidthHalved;
                bubbleStrokeRect.top += bubbleStrokeWidthHalved;
                bubbleStrokeRect.right -= bubbleStrokeWidthHalved;
                bubbleStrokeRect.bottom -= bubbleStrokeWidthHalved;
                canvas.drawRoundRect(bubbleStrokeRect, mBubbleCornerRadius, mBubbleCornerRadius, mBubbleStrokePaint);

                // Draw icon if it fits in the horizontal slot allotted
                if (bubbleRect.width() - mBubbleIconLeftPadding - mBubbleTaskIconSquareSideLength > 0) {
                    if (bubble.type == BubbleType.APPOINTMENT) {
                        canvas.drawCircle(bubbleRect.left + mBubbleIconLeftPadding + mBubbleApptIconCircleRadius,
                                bubbleRect.top + mBubbleIconTopPadding + mBubbleApptIconCircleRadius,
                                mBubbleApptIconCircleRadius,
                                mBubbleIconPaint);
                    } else {
                        canvas.drawRect(bubbleRect.left + mBubbleIconLeftPadding,
                                bubbleRect.top + mBubbleIconTopPadding,
                                bubbleRect.left + mBubbleIconLeftPadding + mBubbleTaskIconSquareSideLength,
                                bubbleRect.top + mBubbleIconTopPadding + mBubbleTaskIconSquareSideLength,
                                mBubbleIconPaint);
                    }
                }

                // TODO put this in a precompute function that runs once based on the bubble duration and bubble bounds rect
                // Write the appointment type (appointment/task) below the icon
                String s;
                if (bubble.type == BubbleType.APPOINTMENT) {
                    s = "APPOINTMENT";
                } else {
                    s = "TASK";
                }
                // TODO do so without making a new rect each time
                Rect typeTextBounds = new Rect();
                mBubbleTypeTextPaint.getTextBounds(s, 0, s.length(), typeTextBounds);
                float typeTextAreaWidth = Math.max(bubbleRect.width() - mBubbleTextHorizontalPadding, 0f);
                // Index of text endpoint
                int typeEndIndexOnePast = mBubbleTypeTextPaint.breakText(s, true, typeTextAreaWidth, null);
                canvas.drawText(s, 0, typeEndIndexOnePast,
                        bubbleRect.left + mBubbleTextHorizontalPadding, bubbleRect.top + mBubbleTypeTextPaddingTop, mBubbleTypeTextPaint);

                // Compose the subject title text below the type text
                drawBubbleTitleText(canvas, bubble.title, bubbleRect);
            }
        }
    }

    /**
     * Given a ARGB color, decides if it's too light or dark, and ensures that it's not too close
     * to being a completely *dark* or *light* color.
     *
     * @param color the ARGB color
     * @return the toned down color, with a high alpha
     */
    private int getColorTonedDown(int color) {
        // Get the RGB components of the color (doesn't separate alpha)
        int r = ((color & 0x00FF0000) >>> 16);
        int g = ((color & 0x0000FF00) >>> 8);
        int b = ((color & 0x000000FF));
        int amtToIncreaseIfTooDark = 0x7F;
        int amtToDecreaseIfTooBright = 0x32;
        // go darker or whiter, per component
        if (r > 0x7F) {
            r = Math.max(0x00, r - amtToDecreaseIfTooBright);
        } else {
            r = Math.min(0xFF, r + amtToIncreaseIfTooDark);
        }
        if (g > 0x7F) {
            g = Math.max(0x00, g - amtToDecreaseIfTooBright);
        } else {
            g = Math.min(0xFF, g + amtToIncreaseIfTooDark);
        }
        if (b > 0x7F) {
            b = Math.max(0x00, b - amtToDecreaseIfTooBright);
        } else {
            b = Math.min(0xFF, b + amtToIncreaseIfTooDark);
        }

        // set alpha to something big
        int alpha = 0xF0;
        return Color.argb(alpha, r, g, b);
    }

    private void drawBubbleTitleText(Canvas canvas, String title, RectF bubbleRect) {
        // A bubble without a title shows only its icon and type text.
        if (title == null) {
            return;
        }
        Rect titleBounds = new Rect();
        mBubbleTitleTextPaint.getTextBounds(title, 0, title.length(), titleBounds);
        float titleWidth, titleHeight;
        titleWidth = titleBounds.width();
        // use text height+padding height as the height of text
        titleHeight = titleBounds.height() + mBubbleTextLineSpacingPadding;
        // Padding is removed from both sides here, but only once for the type text.
        float bubbleTextAreaWidth = Math.max(bubbleRect.width() - mBubbleTextHorizontalPadding * 2f, 0f);
        float bubbleTextAreaHeight = Math.max(bubbleRect.height() - mBubbleTitleTextPaddingTop, 0f);
        // With no width for text, nothing is drawn.
        if (bubbleTextAreaWidth <= 0f) {
            return;
        }
        // Start with full number of lines, and keep reducing number of lines until text fits
        int numLines = (int) Math.ceil(titleWidth / bubbleTextAreaWidth);
        int numLinesCanFit = numLines;
        while (numLinesCanFit * titleHeight > bubbleTextAreaHeight) {
            numLinesCanFit--;
        }
        // Now write each line, carrying the string forward
        String titleWithBreak = title;
        int lineTextEndIndexOnePast;
        for (int i = 0; i < numLinesCanFit; i++) {
            // breakText counts the characters that fit, cutting mid-word when needed. The loop is
            // bounded by numLinesCanFit, so it ends even when breakText returns 0.
            lineTextEndIndexOnePast = mBubbleTitleTextPaint.breakText(titleWithBreak, true, bubbleTextAreaWidth, null);
            canvas.drawText(titleWithBreak, 0, lineTextEndIndexOnePast,
                    bubbleRect.left + mBubbleTextHorizontalPadding,
                    bubbleRect.top + mBubbleTitleTextPaddingTop + (i * titleHeight), mBubbleTitleTextPaint);
            // The rest of the title moves on to the next line.
            titleWithBreak = titleWithBreak.substring(lineTextEndIndexOnePast, titleWithBreak.length());
        }
    }

    /**
     * Sets the bubble on touch listener. See {@link CalendarDayView.Listener}.
     *
     * @param listener the listner that implements the two callbacks
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Use this method after adding or removing bubbles to redraw the bubbles.
     */
    public void redrawBubbles(){
        mShouldRecomputeBubbleBounds = true;
        invalidate();
    }

    /**
     * Get the number of pixels to offset a scroll by to make sure that the view is in the hour direction.
     *
     * @param hour the hour where the scroll view should scroll to as its zero offset
     * @return the pixel offset to apply
     */
    public int getYScrollOffsetForHour(int hour){
        // Example at density 2 with mStartHour 6: hour 9 gives 360 px. mBubbleOffsetTop is not
        // applied.
        return (int) (mHourHeight * (hour - mStartHour));
    }

    /**
     * This doesn't trigger layout or drawing. Call redrawBubbles afterwards. Bubbles with equal
     * start times share one list.
     */
    public void addBubble(Bubble bubble){
        if(mStartTimeToBubblesMap.containsKey(bubble.startTime)){
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(bubble.startTime);
            bubblesAtStartTime.add(bubble);
        }
        else{
            List<Bubble> bubblesAtStartTime = new ArrayList<>();
            bubblesAtStartTime.add(bubble);
            mStartTimeToBubblesMap.put(bubble.startTime, bubblesAtStartTime);
        }
    }

    /**
     * The view is not invalidated here. Call redrawBubbles to show the empty day.
     */
    public void removeAllBubbles(){
        mStartTimeToBubblesMap.clear();
    }

    /**
     * The listener class with callbacks whenever a user touches a bubble, type included.
     */
    public interface Listener{
        void onSelectAppt(Appointment appt);
        void onSelectTask(Task task);
    }

    /**
     * A class that groups the fields needed to draw a bubble onto the day view, such as
     * the fill color and a bounding rectangle.
     */
    public static final class Bubble implements Comparable<Bubble>{
        Date startTime;
        Date endTime;
        String title;
        BubbleType type;
        Task task;
        Appointment appt;
        int bubbleFillColor;
        Category category;
        RectF bubbleBounds;

        public Bubble(){

        }

        /**
         * Orders by start time, then by title. A null start time or null title sorts first.
         */
        @Override
        public int compareTo(Bubble another) {
            int compare;
            if(this.startTime == null){
                compare = -1;
            }
            else if(another.startTime == null){
                compare = 1;
            }
            else {
                compare = this.startTime.compareTo(another.startTime);
                if(compare == 0){
                    if(this.title == null){
                        compare = -1;
                    }
                    else if(another.title == null){
                        compare = 1;
                    }
                    else {
                        compare = this.title.compareTo(another.title);
                    }
                }
            }
            return compare;
        }
    }


}
