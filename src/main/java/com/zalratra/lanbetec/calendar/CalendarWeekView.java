/*
 * Draws a week grid of seven day columns and one row per hour, from the configured day start hour
 * to midnight, and places appointment and task bubbles on it. Callers add Bubble objects, which
 * are grouped by start time in a sorted map. On the next draw, computeBubbleBounds turns each
 * bubble's start and end times into a rectangle, and drawBubbles paints the fill, stroke, icon,
 * type label and wrapped title inside it. The rectangles stay on the bubbles and are reused by
 * onTouchEvent, which reports a tapped bubble to the Listener. Layout sizes are density-scaled
 * fields, with extra shifts when the 24-hour clock setting is on.
 */
package com.zalratra.lanbetec.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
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

public class CalendarWeekView extends View {

    /**
     * Sizes in density-independent units. Each is multiplied by the display density in the
     * matching field below, so at density 2.0 an hour row becomes 120 px and a day column 86 px.
     */
    private static final float WEEK_DAY_OFFSET_LEFT_UNSCALED = 25;
    private static final float WEEK_DAY_OFFSET_TOP_UNSCALED = 5;
    private static final float HOUR_HEIGHT_UNSCALED = 60;
    private static final float DAY_WIDTH_UNSCALED = 43;

    /**
     * The left offset is where the grid starts, leaving room for the hour labels. The top and
     * bottom offsets pad the grid inside the view height.
     */
    private static final float BUBBLE_OFFSET_LEFT_UNSCALED = 18.67f;
    private static final float BUBBLE_OFFSET_TOP_UNSCALED = 10;
    private static final float BUBBLE_OFFSET_BOTTOM_UNSCALED = 40;
    private static final float LINE_WIDTH_UNSCALED = 1;

    private static final float HOUR_TEXT_OFFSET_LEFT_UNSCALED = 2.67f;
    private static final float HOUR_TEXT_OFFSET_TOP_UNSCALED = 13.33f;
    private static final float AMPM_TEXT_OFFSET_LEFT_UNSCALED = 1;
    private static final float AMPM_TEXT_OFFSET_TOP_UNSCALED = 27.33f;

    private static final float BUBBLE_STROKE_WIDTH_UNSCALED = 1.5f;
    private static final float BUBBLE_TYPE_TEXT_HORIZONTAL_PADDING = 13.67f;
    private static final float BUBBLE_TEXT_HORIZONTAL_PADDING = 5.0f;
    private static final float BUBBLE_TEXT_LINE_SPACING_PADDING = 3.33f;

    /**
     * These are vertical baselines for the type label and the first title line, measured from the
     * bubble's top edge.
     */
    private static final float BUBBLE_TYPE_TEXT_PADDING_TOP = 16.67f;
    private static final float BUBBLE_TITLE_TEXT_PADDING_TOP = 30;
    private static final float BUBBLE_CORNER_RADIUS = 6.67f;
    /**
     * The circle radius is half the square side, so both icons span the same 8-unit box that
     * drawBubbles tests against.
     */
    private static final float BUBBLE_APPT_ICON_CIRCLE_RADIUS = 4;
    private static final float BUBBLE_TASK_ICON_SQUARE_SIDE_LENGTH = 8;
    private static final float BUBBLE_ICON_LEFT_PADDING = 4;
    private static final float BUBBLE_ICON_TOP_PADDING = 8;

    /**
     * Chooses the icon shape, the label text and which Listener method a tap calls.
     */
    public enum BubbleType {
        APPOINTMENT,
        TASK
    }

    /**
     * These initializers run after super(context) returns and before the constructor body, so
     * getContext() is already available to supply the density.
     */
    private float mWeekDayTextOffsetLeft = (WEEK_DAY_OFFSET_LEFT_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mWeekDayTextOffsetTop = (WEEK_DAY_OFFSET_TOP_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mHourHeight = (HOUR_HEIGHT_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mDayWidth = (DAY_WIDTH_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);

    private float mBubbleOffsetLeft = (BUBBLE_OFFSET_LEFT_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleOffsetTop = (BUBBLE_OFFSET_TOP_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleOffsetBottom = (BUBBLE_OFFSET_BOTTOM_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mLineWidth = (LINE_WIDTH_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mHourTextOffsetLeft = (HOUR_TEXT_OFFSET_LEFT_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mHourTextOffsetTop = (HOUR_TEXT_OFFSET_TOP_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mAMPMTextOffsetLeft = (AMPM_TEXT_OFFSET_LEFT_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mAMPMTextOffsetTop = (AMPM_TEXT_OFFSET_TOP_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);

    private float mBubbleStrokeWidth = (BUBBLE_STROKE_WIDTH_UNSCALED *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleTypeTextHorizontalPadding = (BUBBLE_TYPE_TEXT_HORIZONTAL_PADDING *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleTextHorizontalPadding = (BUBBLE_TEXT_HORIZONTAL_PADDING *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleTextLineSpacingPadding
            = (BUBBLE_TEXT_LINE_SPACING_PADDING *
            getContext().getResources().getDisplayMetrics().density);

    private float mBubbleTypeTextPaddingTop = (BUBBLE_TYPE_TEXT_PADDING_TOP *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleTitleTextPaddingTop = (BUBBLE_TITLE_TEXT_PADDING_TOP *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleCornerRadius = (BUBBLE_CORNER_RADIUS *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleApptIconCircleRadius = (BUBBLE_APPT_ICON_CIRCLE_RADIUS *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleTaskIconSquareSideLength = (BUBBLE_TASK_ICON_SQUARE_SIDE_LENGTH *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleIconLeftPadding = (BUBBLE_ICON_LEFT_PADDING *
            getContext().getResources().getDisplayMetrics().density);
    private float mBubbleIconTopPadding = (BUBBLE_ICON_TOP_PADDING *
            getContext().getResources().getDisplayMetrics().density);

    /**
     * Hour of day (0-23) of the grid's first row, read from settings once at construction.
     */
    private int mStartHour;
    private boolean mIs24hour;
    /**
     * Number of hour rows from the start hour to midnight; start hour 8 gives 16.
     */
    private int mStartHourOffset;

    private Paint mWeekDayPaint;
    private Paint mLinePaint;
    private Paint mHourTextPaint;
    private Paint mAMPMTextPaint;
    private Paint mBubbleFillPaint;
    private Paint mBubbleStrokePaint;
    private Paint mBubbleIconPaint;
    private Paint mBubbleTypeTextPaint;
    private Paint mBubbleTitleTextPaint;

    /**
     * Bubbles grouped by exact start time. The TreeMap keeps keys in ascending time order, and
     * that order is used for layout, for drawing (later starts paint on top) and for hit testing.
     */
    Map<Date, List<Bubble>> mStartTimeToBubblesMap = new TreeMap<>();
    /**
     * Scratch calendar in the default time zone, reused to split bubble times into day, hour and
     * minute.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * When true, the next onDraw places bubbles before painting them. It starts true so the first
     * draw computes bounds.
     */
    private boolean mShouldRecomputeBubbleBounds = true;

    private Listener mListener;

    public CalendarWeekView (Context context) {
        super(context);

        // Settings are read once here. The 24-hour shifts below are added as plain pixel amounts,
        // not multiplied by density.
        mStartHour = SettingsManager.getInstance(getContext()).getDayStartTime().getHours();
        mIs24hour = (SettingsManager.getInstance(getContext())
                        .getDefaultClockType() == ClockType.CLOCK_24_HOUR);
        mStartHourOffset = 24 - mStartHour;

        // In 24-hour mode the grid moves 16 px right and each column narrows by 2.33 px. The
        // grid's right edge (offset plus seven widths) therefore moves by 16 - 7 × 2.33 = -0.31 px
        // and stays almost where it was.
        if (mIs24hour) {
            mBubbleOffsetLeft += 16;
            mWeekDayTextOffsetLeft += 7;
            mDayWidth -= 2.33f;
            mHourTextOffsetLeft -= 3.33f;
        }

        // Week-day, hour and AM/PM text share one text size resource; only their color and weight
        // differ.
        mWeekDayPaint = new Paint();
        mWeekDayPaint.setColor(Color.RED);
        mWeekDayPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mWeekDayPaint.setTextSize(getContext().getResources()
                .getDimensionPixelSize(R.dimen.day_view_hour_text_size));
        mWeekDayPaint.setAntiAlias(true);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mHourTextPaint = new Paint();
        mHourTextPaint.setColor(Color.BLACK);
        mHourTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mHourTextPaint.setTextSize(getContext().getResources()
                .getDimensionPixelSize(R.dimen.day_view_hour_text_size));
        mHourTextPaint.setAntiAlias(true);

        mAMPMTextPaint = new Paint();
        mAMPMTextPaint.setColor(Color.GRAY);
        mAMPMTextPaint.setTextSize(getContext().getResources()
                .getDimensionPixelSize(R.dimen.day_view_hour_text_size));
        mAMPMTextPaint.setAntiAlias(true);

        // Fill, stroke, icon and type-label colors are not set here because drawBubbles sets them
        // per bubble from its category.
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
        mBubbleTypeTextPaint.setTextSize(getContext().getResources()
                .getDimensionPixelSize(R.dimen.day_view_bubble_text_size));
        mBubbleTypeTextPaint.setAntiAlias(true);

        mBubbleTitleTextPaint = new Paint();
        mBubbleTitleTextPaint.setTextSize(getContext().getResources()
                .getDimensionPixelSize(R.dimen.day_view_bubble_text_size));
        mBubbleTitleTextPaint.setAntiAlias(true);
        mBubbleTitleTextPaint.setColor(Color.BLACK);
    }

    /**
     * Interface that allows for interaction between this view and other objects.
     */
    public interface Listener {
        /**
         * Called from onTouchEvent with the tapped bubble's appointment; for a task bubble,
         * onSelectTask receives its task instead.
         */
        public void onSelectAppt(Appointment appt);
        public void onSelectTask(Task task);
    }

    /**
     * Represents a bubble to be drawn on this view.
     */
    public static final class Bubble implements Comparable<Bubble> {
        /**
         * The caller fills these fields before addBubble. bubbleBounds stays null until
         * computeBubbleBounds sets it.
         */
        Date startTime;
        Date endTime;
        BubbleType type;
        String title;
        Task task;
        Appointment appt;
        Category category;
        /**
         * A value of 0 means unset, and drawBubbles then copies in the category fill color.
         */
        int bubbleFillColor;
        RectF bubbleBounds;

        @Override
        public int compareTo(Bubble another) {
            // Orders by start time, then by title, so bubbles with the same start get a repeatable
            // left-to-right order. Titles must be non-null wherever start times tie.
            int compare = startTime.compareTo(another.startTime);
            if (compare == 0) {
                compare = title.compareTo(another.title);
            }
            return compare;
        }
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // The white background goes first, then grid lines and hour labels, then bubbles, so
        // bubbles cover the lines.
        canvas.drawRGB(255, 255, 255);

        drawLines(canvas);
        drawHourText(canvas);

        // Bounds are computed only when the flag is set. Bubbles added after the last compute need
        // redrawBubbles before they are drawn; otherwise drawBubbles reads null bounds.
        if (mShouldRecomputeBubbleBounds) {
            computeBubbleBounds();
            mShouldRecomputeBubbleBounds = false;

        }

        drawBubbles(canvas);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers, whatever its mode; the height is fixed by the hour
        // count.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, calculateHeight());
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Only the finger-up action selects a bubble. Returning true for every action keeps the
        // gesture's later events, including ACTION_UP, coming to this view.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            float touchedX = event.getX();
            float touchedY = event.getY();

            Bubble touchedBubble = null;

            Log.d("CalendarWeekView", "X: " + touchedX + " Y: " + touchedY);

            // Every bubble is tested and the last match wins. Since drawBubbles paints in the same
            // order, that is the bubble drawn on top.
            for (List<Bubble> bubbles : mStartTimeToBubblesMap.values()) {
                for (Bubble b : bubbles) {
                    // A zero-size rectangle at the touch point intersects only when the point lies
                    // strictly inside the bounds.
                    if (b.bubbleBounds.intersects(touchedX, touchedY, touchedX, touchedY)) {
                        touchedBubble = b;
                    }
                }
            }

            if (touchedBubble != null && mListener != null) {
                // The bubble type decides which of appt or task is passed on; the other field is
                // not read.
                if (touchedBubble.type == BubbleType.APPOINTMENT) {
                    mListener.onSelectAppt(touchedBubble.appt);
                } else {
                    mListener.onSelectTask(touchedBubble.task);
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Each += narrows to int, so fractions are dropped at every step. Start hour 8 at density 2
     * gives 16 × 120 + 20 + 80 = 2020.
     */
    private int calculateHeight () {
        int h = 0;

        // Add in each hour's height.
        h += mHourHeight * (mStartHourOffset);

        // Add in top and bottom offset.
        h += mBubbleOffsetTop;
        h += mBubbleOffsetBottom;
        return h;
    }

    /**
     * Eight vertical lines bound seven day columns, the first at the grid's left offset.
     */
    private void drawLines (Canvas canvas) {
        int heightPos = 0;
        // Draw left vertical line.
        canvas.drawLine(mBubbleOffsetLeft, 0,
                this.mBubbleOffsetLeft, getHeight(), mLinePaint);

        // Draw vertical lines.
        int i = 0;
        for (i = 1; i < 8; i++) {
            canvas.drawLine(mBubbleOffsetLeft + (i * mDayWidth), 0,
                    mBubbleOffsetLeft + (i * mDayWidth), getHeight(), mLinePaint);
        }

        // Draw hour lines.
        for (i = mStartHour; i <= 24; i++) {
            // The loop runs from the start hour through 24 inclusive, one more line than there are
            // rows. The last line lands mStartHourOffset hour heights below the top offset, just
            // above the bottom padding.
            canvas.drawLine(mBubbleOffsetLeft, mBubbleOffsetTop + (heightPos * mHourHeight),
                    getWidth(),
                    mBubbleOffsetTop + (heightPos * mHourHeight), mLinePaint);
            heightPos++;
        }
    }

    /**
     * This and the matching getters return values that include the 24-hour shifts applied in the
     * constructor.
     */
    public float getWeekDayTextOffsetLeft() {
        return  mWeekDayTextOffsetLeft;
    }

    public float getWeekDayTextOffsetTop() {
        return  mWeekDayTextOffsetTop;
    }

    private void drawHourText (Canvas canvas) {
        int heightPos = 0;
        String hour = "";
        // Label format follows the clock setting as it is at each draw. The layout shifts stay as
        // they were set at construction.
        mIs24hour = (SettingsManager.getInstance(getContext())
                .getDefaultClockType() == ClockType.CLOCK_24_HOUR);

        // One label per hour line from drawLines, each placed by the same row index heightPos.
        for (int i = mStartHour; i <= 24; i++) {

            if (mIs24hour) {
                // Pads to two characters, so 8 becomes " 8:00" and 24 becomes "24:00".
                hour = String.format("%2d:00", (i % 25));
                canvas.drawText(hour, mHourTextOffsetLeft,
                        mHourTextOffsetTop + (heightPos * mHourHeight), mHourTextPaint);
            } else {
                // Hours 12 and 24 both show 12, and 13 shows 1.
                hour = String.format("%2d", (i % 12 == 0 ? 12 : (i % 12)));
                canvas.drawText(hour, mHourTextOffsetLeft,
                        mHourTextOffsetTop + (heightPos * mHourHeight), mHourTextPaint);

                // The AM/PM suffix is drawn below the number only on the rows this condition
                // selects; other rows show just the number.
                if (i == 0 || i==11 || i == 24) {
                    canvas.drawText("AM", mAMPMTextOffsetLeft,
                            mAMPMTextOffsetTop + (heightPos * mHourHeight), mAMPMTextPaint);
                } else if (i==12) {
                    canvas.drawText("PM", mAMPMTextOffsetLeft,
                            mAMPMTextOffsetTop + (heightPos * mHourHeight), mAMPMTextPaint);
                }
            }

            heightPos ++;
        }
    }

    /**
     * Lays out bubbles in ascending start-time order. Start times within half an hour after the
     * earliest unvisited time form one group, whose members sit side by side in one day column,
     * indexed in group order. Bubbles that already have bounds keep them but still take an index
     * slot.
     */
    private void computeBubbleBounds() {
        // Set to keep track of all startTimes that we have computed bounds for.
        Set<Date> startTimesWithBubbleValuesSet = new HashSet<>();

        // Carries over between groups within one call, and sets the shrinking width of bubbles
        // that start inside another group's time span.
        int surroundingBubblesOffset = 1;

        for (Date startTime : mStartTimeToBubblesMap.keySet()) {
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(startTime);
            // We must sort the bubbles based on title, since the bubbles at this startTime need
            // to be ordered in a consistent way.
            Collections.sort(bubblesAtStartTime);

            // A start time already swept into an earlier group is skipped, so each bubble is
            // placed at most once per call.
            if (!startTimesWithBubbleValuesSet.contains(startTime)) {
                // With keys 9:00, 9:20 and 9:30, the 9:00 group holds the 9:00 and 9:20 bubbles,
                // and 9:30 starts its own group.
                List<Bubble> bubblesAtOrWithinHalfHourOfStartTime =
                        getBubblesWithinHalfHourForwardOfStartTime(startTime,
                                mStartTimeToBubblesMap);

                // Used to determine the offset of each bubble.
                int bubbleIndexAtOrWithinHalfHourOfStartTime = 0;
                float leftPaddingExtra = 0;

                for (Bubble bubble : bubblesAtOrWithinHalfHourOfStartTime) {
                    startTimesWithBubbleValuesSet.add(bubble.startTime);
                    if (bubble.bubbleBounds == null) {
                        startTimesWithBubbleValuesSet.add(bubble.startTime);

                        mCalendar.setTime(bubble.startTime);
                        // The column comes from the start day alone.
                        int bubbleStartDay = mCalendar.get(Calendar.DAY_OF_WEEK); // [1-7]
                        int bubbleStartHour = mCalendar.get(Calendar.HOUR_OF_DAY); // [0-23]
                        int bubbleStartMinute = mCalendar.get(Calendar.MINUTE); // [0-59]

                        mCalendar.setTime(bubble.endTime);
                        int bubbleEndHour = mCalendar.get(Calendar.HOUR_OF_DAY); // [0-23]
                        int bubbleEndMinute = mCalendar.get(Calendar.MINUTE); // [0-59]

                        // Compute Y position and height from start and end time.
                        float bubbleStartYPosFromTime;
                        float bubbleHeightFromTime;
                        // Y position and height are in hours from the grid's first row. A bubble
                        // starting at hour 0 that ends after the start hour is clipped to the
                        // start hour. For example, 00:30–10:00 with start hour 8 gives top 0 and
                        // height 2.
                        if (bubbleStartHour == 0 && bubbleEndHour > mStartHour) {
                            bubbleStartYPosFromTime =
                                    Math.max(0f, bubbleStartMinute / 60f - mStartHour);
                            bubbleHeightFromTime =
                                    bubbleEndHour + (bubbleEndMinute / 60f) - mStartHour
                                            - bubbleStartYPosFromTime;
                        } else {
                            // Example: 10:15 to 11:45 with start hour 8 gives a top of 2.25 and a
                            // height of 1.5 hours.
                            bubbleStartYPosFromTime =
                                    (bubbleStartHour - mStartHour + (bubbleStartMinute / 60f));
                            bubbleHeightFromTime =
                                    (bubbleEndHour - bubbleStartHour) +
                                            ((bubbleEndMinute - bubbleStartMinute) / 60f);
                            // A bubble starting before the first row is clipped. For 7:00 to 9:00
                            // with start hour 8, the top is -1, so the height becomes 2 - 1 = 1
                            // and the top 0. One ending by the first row, such as 6:00 to 7:00,
                            // gets a non-positive height and a top of -1.
                            if(bubbleStartYPosFromTime < 0)    {
                                bubbleHeightFromTime = (bubbleEndHour - bubbleStartHour) +
                                        ((bubbleEndMinute - bubbleStartMinute) / 60f) +
                                        bubbleStartYPosFromTime;
                                bubbleStartYPosFromTime = 0;
                                if(bubbleHeightFromTime <= 0)    {
                                    bubbleStartYPosFromTime=-1;
                                }
                            }
                        }


                        float bubbleWidth;
                        // Example: after a group of three the offset is 3. A bubble starting
                        // inside a group leader's span then raises it to 4 and gets 1 - 0.32, or
                        // 68%, of the day width.
                        if (numBubblesSurroundingBubble(bubble, mStartTimeToBubblesMap) > 0) {
                            surroundingBubblesOffset++;
                            bubbleWidth = (float) (mDayWidth-(mDayWidth*(0.08*surroundingBubblesOffset)));
                        } else {
                            // Otherwise the group shares the column evenly: three bubbles get a
                            // third of the day width each.
                            bubbleWidth = mDayWidth / bubblesAtOrWithinHalfHourOfStartTime.size();
                            surroundingBubblesOffset = bubblesAtOrWithinHalfHourOfStartTime.size();
                        }

                        // DAY_OF_WEEK runs 1 to 7 from Sunday, so Sunday is column 0 and Wednesday
                        // (4) starts three day widths to the right. Both branches give 0 for day
                        // 1.
                        float daySpecificXStartPos = ((bubbleStartDay == 1)? 0 : mDayWidth * (bubbleStartDay - 1));
                        // The group index places members left to right; with equal widths, index 2
                        // of 3 starts two thirds of the way across the column.
                        float bubbleLeft = mBubbleOffsetLeft + (bubbleIndexAtOrWithinHalfHourOfStartTime * bubbleWidth) +
                                        leftPaddingExtra + daySpecificXStartPos;
                        float bubbleTop = mBubbleOffsetTop + (mHourHeight * bubbleStartYPosFromTime);
                        float bubbleRight = bubbleLeft + bubbleWidth;
                        float bubbleBottom = bubbleTop + (mHourHeight * bubbleHeightFromTime);

                        RectF bubbleBounds = new RectF(bubbleLeft, bubbleTop, bubbleRight,
                                bubbleBottom);
                        bubble.bubbleBounds = bubbleBounds;
                    }
                    // The index advances for every group member, including those whose bounds were
                    // already set.
                    bubbleIndexAtOrWithinHalfHourOfStartTime++;
                }
            }
        }
    }

    /**
     * Returns every bubble whose start time is from 0 up to, but not including, 30 minutes after
     * the given time, in key order; the given time's own bubbles are included. Differences are in
     * milliseconds, so the limit is 1000 × 60 × 30 = 1,800,000. The whole map is scanned on each
     * call.
     */
    private List<Bubble> getBubblesWithinHalfHourForwardOfStartTime(Date startTime,
                Map<Date, List<Bubble>> startTimeToBubblesMap) {
        List<Bubble> bubblesWithinHalfHour = new ArrayList<>();

        for (Date startTimeToCheck : startTimeToBubblesMap.keySet()) {
            long differenceBetweenTimes = startTimeToCheck.getTime() - startTime.getTime();
            if (differenceBetweenTimes >= 0 && differenceBetweenTimes < 1000 * 60 * 30) {
                bubblesWithinHalfHour.addAll(startTimeToBubblesMap.get(startTimeToCheck));
            }
        }

        return bubblesWithinHalfHour;
    }

    /**
     * Counts the group leaders whose spans contain the bubble's start, using the same greedy
     * half-hour grouping as computeBubbleBounds. Only the first bubble of each group is checked.
     * The start must be strictly after the leader's start and strictly before its end, so a 9:00
     * to 11:00 leader counts for a bubble at 10:00 but not at 9:00 or 11:00.
     */
    private int numBubblesSurroundingBubble(Bubble bubble,
                Map<Date, List<Bubble>> startTimeToBubblesMap) {
        int numBubblesSurrounding = 0;
        // A fresh set, separate from the one in computeBubbleBounds, so the grouping restarts from
        // the earliest key on every call.
        Set<Date> startTimesWithBubbleValuesSet = new HashSet<>();

        for (Date startTime : startTimeToBubblesMap.keySet()) {
            if (!startTimesWithBubbleValuesSet.contains(startTime)) {
                List<Bubble> bubblesAtOrWithinHalfHourOfStartTime =
                        getBubblesWithinHalfHourForwardOfStartTime(startTime,
                                mStartTimeToBubblesMap);

                for (Bubble bubbleToSet : bubblesAtOrWithinHalfHourOfStartTime) {
                    startTimesWithBubbleValuesSet.add(bubbleToSet.startTime);
                }

                if (!bubblesAtOrWithinHalfHourOfStartTime.isEmpty()) {
                    Bubble bubbleToCheck = bubblesAtOrWithinHalfHourOfStartTime.get(0);
                    if (bubble.startTime.compareTo(bubbleToCheck.startTime) > 0 &&
                            bubble.startTime.compareTo(bubbleToCheck.endTime) < 0) {
                        numBubblesSurrounding++;

                    }
                }
            }
        }

        return numBubblesSurrounding;
    }

    /**
     * Paints groups in ascending start order, so later bubbles cover earlier overlapping ones.
     * Each bubble needs non-null bounds and a category.
     */
    private void drawBubbles (Canvas canvas) {
        for (Date startTime : mStartTimeToBubblesMap.keySet()) {
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(startTime);

            for (Bubble bubble : bubblesAtStartTime) {
                int categoryColor = bubble.category.getBubbleFillColor();
                int categoryStroke = bubble.category.getBubbleStrokeColor();

                // These paints are shared and recolored per bubble, so every draw below depends on
                // these calls coming first.
                mBubbleIconPaint.setColor(categoryStroke);
                mBubbleTypeTextPaint.setColor(categoryStroke);
                mBubbleStrokePaint.setColor(categoryStroke);

                // The first draw caches the category fill on the bubble, and later category
                // changes do not replace a cached nonzero color.
                if (bubble.bubbleFillColor == 0) {
                    bubble.bubbleFillColor = categoryColor;
                }
                mBubbleFillPaint.setColor(bubble.bubbleFillColor);

                RectF bubbleRect = bubble.bubbleBounds;
                // Draw bubble fill area.
                canvas.drawRoundRect(bubbleRect, mBubbleCornerRadius, mBubbleCornerRadius,
                        mBubbleFillPaint);
                // Draw bubble stroke.
                RectF bubbleStrokeRect = new RectF(bubbleRect);
                // A stroke is centered on its path, so insetting by half its width keeps the
                // outline inside the fill. At density 2 the 3 px stroke is inset 1.5 px.
                float bubbleStrokeWidthHalved = mBubbleStrokeWidth / 2f;
                bubbleStrokeRect.left += bubbleStrokeWidthHalved;
                bubbleStrokeRect.top += bubbleStrokeWidthHalved;
                bubbleStrokeRect.right -= bubbleStrokeWidthHalved;
                bubbleStrokeRect.bottom -= bubbleStrokeWidthHalved;
                canvas.drawRoundRect(bubbleStrokeRect,
                    mBubbleCornerRadius, mBubbleCornerRadius, mBubbleStrokePaint);

                // Draw bubble bullet/icon.
                // Only draw if bubble is large enough to contain the icon.
                if (bubbleRect.width() - mBubbleIconLeftPadding - mBubbleTaskIconSquareSideLength > 0) {

                    if (bubble.type == BubbleType.APPOINTMENT) {
                        canvas.drawCircle(bubbleRect.left + mBubbleIconLeftPadding +
                                        mBubbleApptIconCircleRadius,
                                bubbleRect.top + mBubbleIconTopPadding + mBubbleApptIconCircleRadius,
                                mBubbleApptIconCircleRadius, mBubbleIconPaint);
                    } else {
                        canvas.drawRect(bubbleRect.left + mBubbleIconLeftPadding,
                                bubbleRect.top + mBubbleIconTopPadding,
                                bubbleRect.left + mBubbleIconLeftPadding +
                                        mBubbleTaskIconSquareSideLength,
                                bubbleRect.top + mBubbleIconTopPadding +
                                        mBubbleTaskIconSquareSideLength,
                                mBubbleIconPaint);
                    }
                }

                // Draw bubble type text.
                String s = "";
                if (bubble.type == BubbleType.APPOINTMENT) {
                    s = "APPOINTMENT";
                } else {
                    s = "TASK";
                }

                Rect typeTextBounds = new Rect();
                mBubbleTypeTextPaint.getTextBounds(s, 0, s.length(),
                        typeTextBounds);
                // breakText counts how many leading characters fit the width. A narrow bubble
                // shows only the start of the label, and a zero width shows none of it.
                float typeTextAreaWidth = Math.max(bubbleRect.width() -
                        mBubbleTypeTextHorizontalPadding, 0);
                int typeEndIndexOnePast = mBubbleTypeTextPaint.breakText(s, true,
                        typeTextAreaWidth, null);
                canvas.drawText(s, 0, typeEndIndexOnePast,
                        bubbleRect.left + mBubbleTypeTextHorizontalPadding,
                        bubbleRect.top + mBubbleTypeTextPaddingTop,
                        mBubbleTypeTextPaint);

                // Draw bubble title text.
                drawBubbleTitleText(canvas, bubble.title, bubbleRect);
            }
        }
    }

    /**
     * Moves each RGB channel toward the middle: channels above 127 drop by 50, and the others rise
     * by 127, capped at 255. For 0x3366CC, red 51 becomes 178, green 102 becomes 229 and blue 204
     * becomes 154, returned with alpha 240. The input alpha is ignored.
     */
    private int getColorTonedDown(int color) {
        int red = (color & 0xFF0000) >>> 16;
        int green = (color & 0xFF00) >>> 8;
        int blue = color & 0xFF;

        int amtToDecreaseIfTooBright = 50;
        int amtToIncreaseIfTooDark = 127;

        red = (red > 127 ?
                Math.max(0, red - amtToDecreaseIfTooBright) :
                Math.min(255, red + amtToIncreaseIfTooDark));
        green = (green > 127 ?
                Math.max(0, green - amtToDecreaseIfTooBright) :
                Math.min(255, green + amtToIncreaseIfTooDark));
        blue = (blue > 127 ?
                Math.max(0, blue - amtToDecreaseIfTooBright) :
                Math.min(255, blue + amtToIncreaseIfTooDark));
        return Color.argb(240, red, green, blue);
    }

    /**
     * Wraps the title over as many lines as fit below the type label. The line count is estimated
     * from the whole title's measured width, then reduced until the lines fit the height. Each
     * line takes the longest prefix breakText allows, and the rest carries to the next line. An
     * empty title measures 0 wide and draws nothing.
     */
    private void drawBubbleTitleText(Canvas canvas, String title, RectF bubbleRect) {
        if (title == null) return;

        Rect titleBounds = new Rect();
        mBubbleTitleTextPaint.getTextBounds(title, 0, title.length(), titleBounds);

        float titleWidth = titleBounds.width();
        // Line pitch is the title's ink height plus the spacing padding.
        float titleHeight = titleBounds.height() + mBubbleTextLineSpacingPadding;

        float bubbleTextAreaWidth = Math.max(bubbleRect.width() -
                mBubbleTextHorizontalPadding * 2, 0);
        float bubbleTextAreaHeight = Math.max(bubbleRect.height() -
                mBubbleTitleTextPaddingTop, 0);

        // A bubble no wider than twice the horizontal padding has no text area and gets no title.
        if (bubbleTextAreaWidth > 0) {
            // Calculate how many lines wide this text object will be.
            int numLines = (int) Math.ceil(titleWidth / bubbleTextAreaWidth);
            int numLinesCanFit = numLines;

            // Decrement until the text all fits in the bubble; lines that don't fit are
            // cropped off, so bubbles too short for a single line draw no title.
            while (numLinesCanFit * titleHeight > bubbleTextAreaHeight) {
                numLinesCanFit--;
            }

            // Now draw each line.
            String titleWithBreak = title;
            for (int i = 0; i < numLinesCanFit; i++) {
                int lineTextEndIndexOnePast = mBubbleTitleTextPaint.breakText(titleWithBreak, true,
                        bubbleTextAreaWidth, null);

                // Each line's baseline is one pitch below the previous one, starting at the title
                // padding under the bubble top.
                canvas.drawText(titleWithBreak, 0, lineTextEndIndexOnePast,
                        bubbleRect.left + mBubbleTextHorizontalPadding,
                        bubbleRect.top + mBubbleTitleTextPaddingTop + i * titleHeight,
                        mBubbleTitleTextPaint);

                // Dropping the drawn prefix makes the next breakText start at the first character
                // not yet drawn.
                titleWithBreak = titleWithBreak.substring(lineTextEndIndexOnePast,
                        titleWithBreak.length());
            }
        }
    }

    /**
     * Returns the day column width, including the 24-hour narrowing.
     */
    public float getWeekDayWidth() {
        return mDayWidth;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Marks bounds for recomputation and schedules a draw. Bubbles that already hold bounds keep
     * them, so only bubbles with null bounds get placed.
     */
    public void redrawBubbles() {
        mShouldRecomputeBubbleBounds = true;
        invalidate();
    }

    /**
     * Returns the hours after the start hour times the hour height, with no top-offset
     * adjustment. For example, 11 with start hour 8 at 90px per hour gives 270.
     */
    public int getYScrollOffsetForHour(int hour) {
        return (int)(mHourHeight * (hour - mStartHour));
    }

    /**
     * Groups by exact start time; Date keys match only when their milliseconds are equal. Adding
     * triggers neither layout nor a redraw, so call redrawBubbles afterward.
     */
    public void addBubble(Bubble bubble) {
        if (mStartTimeToBubblesMap.containsKey(bubble.startTime)) {
            List<Bubble> bubblesAtStartTime = mStartTimeToBubblesMap.get(bubble.startTime);
            bubblesAtStartTime.add(bubble);
        } else {
            List<Bubble> bubblesAtStartTime = new ArrayList<>();
            bubblesAtStartTime.add(bubble);
            mStartTimeToBubblesMap.put(bubble.startTime, bubblesAtStartTime);
        }
    }

    /**
     * Clears the map without invalidating, so the old bubbles stay on screen until the next draw.
     */
    public void removeAllBubbles() {
        mStartTimeToBubblesMap.clear();
    }
}
