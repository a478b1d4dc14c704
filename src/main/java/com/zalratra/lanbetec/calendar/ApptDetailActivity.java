/*
 * Shows one appointment occurrence read-only. It is loaded through the database helper using the
 * event id and instance start and end taken from the launching intent. onCreate reads the calendar
 * list, binds the views and registers a receiver for TASK_UPDATED broadcasts; each broadcast
 * reruns setupViews to reload and refill the screen, and onDestroy unregisters the receiver. The
 * options menu either opens the edit screen with the same three extras or shows a prompt. The
 * prompt deletes the whole appointment or, for a known repeat rule, moves the series past this
 * occurrence. The title bar is recoloured from the theme on every resume.
 */
package com.zalratra.lanbetec.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.App;
import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.db.DatabaseHelper;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.lanbetec.model.appt.Appointment;
import com.zalratra.lanbetec.settings.SettingsManager;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ApptDetailActivity extends Activity {

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the delete prompt.
     */
    public static final int DIALOG_DELETE_CONFIRM = 1;
    /**
     * Broadcast action this screen listens for through filter; any broadcast carrying it makes
     * UpdateReceiver reload the appointment.
     */
    public static final String TASK_UPDATED ="TASKUPDATED";


    TextView apptDetailTitle;
    TextView apptDetailStartDate;
    TextView apptDetailDueDate;
    View apptDetailCategory;
    TextView apptDetailLocation;
    TextView apptDetailCalendar;
    TextView apptDetailAlert;
    TextView  apptDetailNotes;

    /**
     * Date-time patterns for the start and end fields: the 12-hour one has an unpadded hour plus
     * an AM/PM marker, the 24-hour one has no marker, so the same time reads 2:05 PM or 14:05.
     */
    SimpleDateFormat timeFormatter12 = new SimpleDateFormat("EEE, MMM. dd, yyyy h:mm aa");
    SimpleDateFormat timeFormatter24 = new SimpleDateFormat("EEE, MMM. dd, yyyy H:mm");
    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");

    private UpdateReceiver mUpdateReceiver;

    IntentFilter filter = new IntentFilter(TASK_UPDATED);

    /**
     * Identify the occurrence on screen; setupViews copies them from the intent (-1 when an extra
     * is absent), and the edit menu item passes them on unchanged.
     */
    long eventId = 0;
    long eventInstanceStart = 0;
    long eventInstanceEnd = 0;

    private Appointment mAppt;
    /**
     * Reminder choices rebuilt by setAlert on every load; it clears the list first so a reload
     * does not add the presets twice.
     */
    private List<ApptAlert> mAlerts = new ArrayList<ApptAlert>();
    /**
     * Calendars read in onCreate; setCalendar and getCalendarSelection turn the event's calendar
     * id into a position in this list and then a display name.
     */
    List<FCalendar> mCalendars;
    private DatabaseHelper mDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once the activity has its context.
        mCalendars = FueledEventKit.getInstance(this).getCalendars(false);
        setContentView(R.layout.appt_detail_layout);
        bindViews();
        setupViews();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in bindViews during onCreate, so the receiver is active
        // for the activity's whole lifetime, not only while it is visible.
        unregisterReceiver(mUpdateReceiver);
    }

    public void bindViews() {
        apptDetailTitle = (TextView)findViewById(R.id.apptDetailTitle);
        apptDetailStartDate = (TextView)findViewById(R.id.apptDetailStartDate);
        apptDetailDueDate = (TextView)findViewById(R.id.apptDetailDueDate);
        apptDetailCategory = findViewById(R.id.apptDetailCategory);
        apptDetailLocation = (TextView)findViewById(R.id.apptDetailLocation);
        apptDetailCalendar = (TextView)findViewById(R.id.apptDetailCalendar);
        apptDetailAlert = (TextView)findViewById(R.id.apptDetailAlert);
        apptDetailNotes = (TextView) findViewById(R.id.apptDetailNotes);
        // The helper comes from the application object and must be set before setupViews loads the
        // appointment.
        mDBHelper = ((App) getApplication()).getDBHelper();
        mUpdateReceiver = new UpdateReceiver();
        registerReceiver(mUpdateReceiver, filter);
    }

    public void setupViews() {
        // Any exception while loading or filling the views, such as a null appointment or an empty
        // calendar list, ends in finish() instead of a half-filled screen.
        try {
            eventId = getIntent().getLongExtra(ApptEditActivity.EVENT_ID_EXTRA, -1);
            eventInstanceStart = getIntent().getLongExtra(ApptEditActivity.EVENT_INSTANCE_START_EXTRA, -1);
            eventInstanceEnd = getIntent().getLongExtra(ApptEditActivity.EVENT_INSTANCE_END_EXTRA, -1);

            // finish() does not return early, so the setters below still run; if mAppt is null on
            // a first load they throw, and the catch calls finish() again.
            if (eventId == -1) {
                finish();
            } else {
                // The instance start and end choose which repeat of a recurring event is loaded.
                mAppt = mDBHelper.getAppointmentWithEvent(eventId, eventInstanceStart, eventInstanceEnd);
            }

            setTitle();
            setCategoryIcon();
            setDateText();
            setLocation();
            setCalendar();
            setAlert();
            setNotes();


        } catch (Exception e) {
            finish();
        }
    }

    private void setTitle() {
        apptDetailTitle.setText(mAppt.event.getTitle());
    }

    /**
     * Draws the category as a filled oval in the category's colour, set as the view's background.
     */
    private void setCategoryIcon() {
        GradientDrawable circle = new GradientDrawable();
        circle.setColor(mAppt.category.getColor());
        circle.setShape(GradientDrawable.OVAL);
        apptDetailCategory.setBackgroundDrawable(circle);
    }

    private void setDateText() {
        // Only the 12-hour setting uses the AM/PM pattern; every other clock type falls through to
        // the 24-hour one.
        if (SettingsManager.getInstance(this).getDefaultClockType()==ClockType.CLOCK_12_HOUR) {
            apptDetailStartDate.setText(timeFormatter12.format(mAppt.event.getStartDate()));
            apptDetailDueDate.setText(timeFormatter12.format(mAppt.event.getEndDate()));
        } else {
            apptDetailStartDate.setText(timeFormatter24.format(mAppt.event.getStartDate()));
            apptDetailDueDate.setText(timeFormatter24.format(mAppt.event.getEndDate()));
        }
    }

    private void setLocation() {
        apptDetailLocation.setText(mAppt.event.getLocation());
    }

    /**
     * Shows the event's first reminder as a label. For example, a 45-minute reminder is not a
     * preset, so it is inserted, sorted between 30 and 60, and after None is prepended it sits at
     * index 4, shown as "45 minutes before". A 15-minute reminder equals a preset, so the preset
     * label "15 Minutes before" at index 2 is shown.
     */
    private void setAlert() {
        mAlerts.clear();
        mAlerts.add(new ApptAlert(5, "5 Minutes before"));
        mAlerts.add(new ApptAlert(15, "15 Minutes before"));
        mAlerts.add(new ApptAlert(30, "30 Minutes before"));
        mAlerts.add(new ApptAlert(60, "1 Hour before"));
        mAlerts.add(new ApptAlert(60*2, "2 Hours before"));
        mAlerts.add(new ApptAlert(60*24, "1 Day before"));
        mAlerts.add(new ApptAlert(60*24*2, "2 Days before"));

        // Add the event's own reminder if it is not one of the presets
        if (mAppt.event.getReminderMinutes().iterator().hasNext()) {
            int alertMinutes = mAppt.event.getReminderMinutes().iterator().next();
            ApptAlert existingAlert = new ApptAlert(alertMinutes, alertMinutes + " minutes before");
            // contains uses ApptAlert.equals, which compares minutes only, so labels play no part
            // in the duplicate check.
            if (!mAlerts.contains(existingAlert)) {
                mAlerts.add(0, existingAlert);
            }
        }

        Collections.sort(mAlerts);
        // "None" goes in after the sort, as in the form, so it stays first.
        mAlerts.add(0, new ApptAlert(-1, "None"));

        // With no reminder the index stays 0, which is "None".
        int alertSelected = 0;
        if (mAppt.event.getReminderMinutes().iterator().hasNext()) {
            int alertMinutes = mAppt.event.getReminderMinutes().iterator().next();
            // indexOf also matches by minutes and returns the first such entry, which is the one
            // just found.
            for (ApptAlert alert : mAlerts) {
                if (alert.minutes == alertMinutes) {
                    alertSelected = mAlerts.indexOf(alert);
                    break;
                }
            }
        }

        apptDetailAlert.setText(mAlerts.get(alertSelected).toString());
    }

    /**
     * With an empty calendar list get(0) throws; setupViews catches it and closes the screen.
     */
    private void setCalendar() {
        List<String> calendarsNameList = new ArrayList<String>();
        for (FCalendar calendar : mCalendars) {
            calendarsNameList.add(calendar.getDisplayName());
        }
        apptDetailCalendar.setText(calendarsNameList.get(getCalendarSelection()));

    }

    private int getCalendarSelection() {
        long calendarId = mAppt.event.getCalendarId();
        // Stays 0, the first calendar, when the event's calendar id matches no entry in
        // mCalendars.
        int calendarSelection = 0;

        for (FCalendar calendar : mCalendars) {
            if (calendar.getCalendarId() == calendarId) {
                calendarSelection = mCalendars.indexOf(calendar);
                break;
            }
        }

        return calendarSelection;
    }

    private void setNotes() {
        apptDetailNotes.setText(mAppt.event.getDescription());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appt_detail_menu, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit passes the same id and instance bounds this screen was opened with, so the editor
        // opens the same occurrence.
        if (item.getItemId() == R.id.editApptButton) {
            Intent intent = new Intent(this, ApptEditActivity.class);
            intent.putExtra(ApptEditActivity.EVENT_ID_EXTRA, eventId);
            intent.putExtra(ApptEditActivity.EVENT_INSTANCE_START_EXTRA, eventInstanceStart);
            intent.putExtra(ApptEditActivity.EVENT_INSTANCE_END_EXTRA, eventInstanceEnd);
            startActivity(intent);
        } else if (item.getItemId() == R.id.deleteApptButton) {
            deleteAppt();
        }
        return true;
    }

    private void deleteAppt() {
        showDialog(DIALOG_DELETE_CONFIRM);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE_CONFIRM: {
                AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(getParent());
                deleteConfirmDialog.setTitle("Confirm");
                deleteConfirmDialog.setMessage("Also delete all future recurring events?");
                // Yes removes the whole appointment and closes only when the helper reports
                // success; otherwise the screen stays open.
                deleteConfirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDBHelper.deleteAppointment(mAppt)) {
                            finish();
                        }
                    }
                });

                // No keeps the series and drops just this occurrence through deleteThisOccurrence.
                deleteConfirmDialog.setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteThisOccurrence();
                    }
                });

                // Cancel only dismisses the prompt and leaves the appointment untouched.
                deleteConfirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = deleteConfirmDialog.create();

            }
        }
        return dialog;
    }

    /**
     * Moves start and end forward by one repeat interval and saves, so the series begins at the
     * next occurrence. A missing rule, or one matching none of the known frequencies, deletes the
     * whole appointment instead. The activity finishes in every case.
     */
    public void deleteThisOccurrence(){
        String rruleString = mAppt.event.getRRule();
        // The rule is compared without its UNTIL part, so "FREQ=WEEKLY;INTERVAL=2;UNTIL=..." is
        // treated as "FREQ=WEEKLY;INTERVAL=2".
        String rrule = rruleString == null ? "" : rruleString.split(";UNTIL=")[0];
        boolean toSave = true;

        Calendar cal = Calendar.getInstance();
        cal.setTime(mAppt.event.getStartDate());

        if(rrule.equals(ApptReccur.EVERY_DAY.rrule))
        {
            // Calendar.add keeps the wall-clock time, so 9:00 moves to 9:00 on the next day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        else if(rrule.equals(ApptReccur.EVERY_WEEK.rrule))
        {
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else if(rrule.equals(ApptReccur.EVERY_TWO_WEEKS.rrule))
        {
            cal.add(Calendar.WEEK_OF_YEAR, 2);
        }
        else if(rrule.equals(ApptReccur.EVERY_MONTH.rrule))
        {
            cal.add(Calendar.MONTH, 1);
        }
        else if(rrule.equals(ApptReccur.EVERY_YEAR.rrule))
        {
            cal.add(Calendar.YEAR, 1);
        }
        else
        {
            // Clears the save flag so the dates changed below are not written back after the
            // delete.
            toSave = false;
            mDBHelper.deleteAppointment(mAppt);
        }

        // The end moves by the same number of milliseconds as the start, which keeps the duration.
        // For example, with a weekly rule, a 9:00–10:00 event moves seven days on and is still one
        // hour long. In the fallback branch cal never moved, so shift is 0.
        long shift = cal.getTimeInMillis() - mAppt.event.getStartDate().getTime();
        mAppt.event.setStartDate(cal.getTime());
        mAppt.event.setEndDate(new Date(mAppt.event.getEndDate().getTime() + shift));
        if(toSave)mDBHelper.saveAppointment(mAppt);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the title bar follows the current theme setting whenever the
        // screen comes back to the foreground.
        setTitleBar();
    }
    public void setTitleBar() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);
        int [] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
        GradientDrawable gradientBG;
        // Vertical gradient through the theme's colours in array order, top to bottom.
        gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        layout.setBackgroundDrawable(gradientBG);
    }

    /**
     * Reminder choice: minutes before the event plus its label, with -1 used for None. Equality
     * and ordering both look at minutes alone; setAlert relies on this to skip duplicates and sort
     * ascending.
     */
    private static class ApptAlert implements Comparable<ApptAlert> {

        int minutes;
        String title;

        ApptAlert(int minutes, String title) {
            this.minutes = minutes;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (((ApptAlert)o).minutes == minutes) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public int compareTo(ApptAlert another) {
            return minutes < another.minutes ? -1 : minutes > another.minutes ? 1 : 0;
        }
    }

    /**
     * Known repeat rules as RRULE strings that deleteThisOccurrence compares against; NONE and
     * CUSTOM both carry an empty rule.
     */
    private enum ApptReccur {
        NONE	("None", ""),
        EVERY_DAY		("Every Day", "FREQ=DAILY"),
        EVERY_WEEK		("Every Week", "FREQ=WEEKLY"),
        EVERY_TWO_WEEKS ("Every Two Weeks", "FREQ=WEEKLY;INTERVAL=2"),
        EVERY_MONTH		("Every Month", "FREQ=MONTHLY"),
        EVERY_YEAR		("Every Year", "FREQ=YEARLY"),
        CUSTOM			("Custom (Cannot be edited in Day-Timer)", "");

        private String title;
        private String rrule;

        private ApptReccur(String title, String rrule) {
            this.title = title;
            this.rrule = rrule;
        }

        /**
         * True when the rule matches no entry; an empty string matches NONE, so it never counts as
         * custom.
         */
        static boolean isCustomRule(String rrule) {
            boolean isCustom = true;

            for (ApptReccur apptReccur : values()) {
                if (rrule.equals(apptReccur.rrule)) {
                    isCustom = false;
                    break;
                }
            }

            return isCustom;
        }

        @Override
        public String toString() {
            return title;
        }

    }
    /**
     * Reruns setupViews on each TASK_UPDATED broadcast, reloading the appointment from the
     * database and refilling every view.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setupViews();
        }

    }
}
