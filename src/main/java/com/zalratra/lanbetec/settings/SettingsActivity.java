/*
 * Runs the settings hub: it shows the current values from SettingsManager and FacebookManager,
 * edits some of them in place, and opens other settings screens for the rest. onCreate registers
 * two receivers for Facebook broadcasts and binds views with their click handlers, while onDestroy
 * unregisters the receivers. onResume calls setupViews, so values changed in a launched screen
 * appear on return, and it clears mIsPaused, which onPause sets. Because the receivers stay
 * registered while the activity is paused, that flag is what stops the sign-in receiver from
 * reacting then. The day start time is edited through a managed TimePickerDialog in 12- or 24-hour
 * form, and onPrepareDialog loads the stored time into it each time it is shown.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.facebook.FacebookManager;
import com.zalratra.lanbetec.model.Category;
import com.zalratra.lanbetec.model.ClockType;
import com.zalratra.fueledeventkit.FCalendar;
import com.zalratra.fueledeventkit.FueledEventKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends Activity
{
    Button settingsDayStartTimeButton;
    Button settingsClockButton;
    Button settingsCategoryNamesButton;
    Button settingsDefaultCalendarCategoryButton;
    Button settingsDefaultCalendarViewButton;
    Button settingsDefaultAlertButton;
    Button settingsDefaultAlarmButton;
    Button settingsThemeButton;
    Button settingsRegistrationButton;
    Button settingsOutlookTasksButton;
    Button settingsGoogleTasksButton;
    Button settingsFacebookButton;
    
    /**
     * Display views that setupViews fills from stored settings and refreshes on each resume.
     */
    TextView settingsTimeDisplay;
    TextView settingsClockDisplay;
    TextView settingsDefaultCatText;
    ImageView settingsDefaultCatImage;
    TextView settingsDefaultCalendarViewText;
    TextView settingsDefaultAlertText;
    TextView settingsDefaultAlarmText;
    TextView settingsThemeText;
    TextView settingsFacebookUsername;
    
    
    
    /**
     * True from onPause until the next onResume; the sign-in receiver skips all of its work while
     * it is set.
     */
    public boolean mIsPaused = false;
    
    /**
     * Ids for the two managed time pickers; which one is shown depends on the clock type, and both
     * report to mTimeSetListener.
     */
    private static final int TIME_DIALOG_12_ID = 0;
    private static final int TIME_DIALOG_24_ID = 1;

    /**
     * Handles the Facebook sign-in broadcast; the cast works because onCreate registers this
     * receiver on this activity, so that is the context passed in.
     */
    private BroadcastReceiver mSignInReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final SettingsActivity activity = ((SettingsActivity)context);
            
            if (!activity.mIsPaused) {
                
                // First dialog: OK opens a second dialog listing calendar names, and picking one
                // asks FacebookManager, keyed by that name, to fetch friends' birthdays.
                AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                builder.setMessage("Would you like to download your friends' birthdays?");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                List<FCalendar> calendars = FueledEventKit.getInstance(getParent()).getCalendars(true);
                                // The items are filled in list order, so the index the picker
                                // reports maps back to the same calendar's name.
                                final CharSequence[] items = new String[calendars.size()];
                                
                                int i = 0;
                                for(FCalendar calendar : calendars) {
                                    items[i++] = calendar.getDisplayName();
                                }
                                
                                AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                                builder.setTitle("Which account would you like to sync with?");
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        FacebookManager.getInstance(getParent(), items[item].toString()).getFriendsBirthdays();
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);
                                builder.create().show();
                            }
                        });
                builder.setNegativeButton("Cancel", null);
                // show() does not block, so the sync code below runs right away, without waiting
                // for an answer to the dialog.
                builder.create().show();
                
                // Uses the first calendar's name; with no writable calendar there is nowhere to
                // import to.
                List<FCalendar> calendars = FueledEventKit.getInstance(getParent()).getCalendars(true);
                
                final CharSequence[] items = new String[calendars.size()];
                
                int i = 0;
                for(FCalendar calendar : calendars) {
                    items[i++] = calendar.getDisplayName();
                }
                
                // Syncs events into the first listed calendar; with an empty list it does nothing,
                // since items[0] would be out of range.
                if (items.length > 0) {
                    FacebookManager.getInstance(SettingsActivity.this, items[0].toString()).syncEvents();
                }
            }
        }
    };    

    /**
     * Refreshes the whole screen when the username arrives, which puts the new name on the
     * Facebook label.
     */
    private BroadcastReceiver mGetUsernameReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            setupViews();
        }
    };
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
    new TimePickerDialog.OnTimeSetListener() {
    
        // Stores the picked time, then reformats the time label; the stored value is also what
        // onPrepareDialog loads into the picker the next time it opens.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SettingsManager.getInstance(SettingsActivity.this).setDayStartTime(hourOfDay, minute);
            setTimeText();
        }
    
    };

    public void onCreate(Bundle savedInstanceState) 
    {
    	Toast.makeText(this, "   sample_user Presents\n-apps.example -", Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        
        // Both receivers live from here until onDestroy, including while the activity is paused.
        registerReceiver(mSignInReceiver, new IntentFilter(FacebookManager.DID_SIGN_IN_ACTION));
        registerReceiver(mGetUsernameReceiver, new IntentFilter(FacebookManager.DID_GET_USERNAME_ACTION));
        
        bindViews();
        
    }

    protected void onResume()
    {
        super.onResume();
        setupViews();
        // Clearing the flag here lets sign-in broadcasts through again once the screen is in
        // front.
        mIsPaused = false;
        setTitleBar();
    }
    
    /**
     * Paints the title bar with a top-to-bottom gradient of the theme colors; running it on each
     * resume picks up a theme just changed in DefaultTheme.
     */
    public void setTitleBar()
    {
        LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);

        int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
 
        GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        
        layout.setBackgroundDrawable(gradientBG); 
    }
    
    /**
     * Finds every view and wires the buttons; buttons that open another screen rely on onResume
     * calling setupViews to show their changes on return.
     */
    public void bindViews()
    {
        settingsTimeDisplay = (TextView) findViewById(R.id.settingsTimeDisplay);
        settingsClockDisplay = (TextView) findViewById(R.id.settingsClockDisplay);
        settingsDefaultCatText = (TextView) findViewById(R.id.settingsDefaultCatText);
        settingsDefaultCatImage = (ImageView) findViewById(R.id.settingsDefaultCatImage);
        settingsDefaultCalendarViewText = (TextView) findViewById(R.id.settingsDefaultCalendarViewText);
        settingsDefaultAlertText = (TextView) findViewById(R.id.settingsDefaultAlertText);
        settingsDefaultAlarmText = (TextView) findViewById(R.id.settingsDefaultAlarmText);
        settingsThemeText = (TextView) findViewById(R.id.settingsThemeText);
        
        
        settingsDayStartTimeButton = (Button) findViewById(R.id.settingsDayStartTimeButton);
        settingsClockButton = (Button) findViewById(R.id.settingsClockButton);
        settingsCategoryNamesButton = (Button) findViewById(R.id.settingsCategoryNamesButton);
        settingsDefaultCalendarCategoryButton = (Button) findViewById(R.id.settingsDefaultCalendarCategoryButton);
        settingsDefaultCalendarViewButton = (Button) findViewById(R.id.settingsDefaultCalendarViewButton);
        settingsDefaultAlertButton = (Button) findViewById(R.id.settingsDefaultAlertButton);
        settingsDefaultAlarmButton = (Button) findViewById(R.id.settingsDefaultAlarmButton);
        settingsThemeButton = (Button) findViewById(R.id.settingsThemeButton);
        settingsRegistrationButton = (Button) findViewById(R.id.settingsRegistrationButton);
        settingsOutlookTasksButton = (Button) findViewById(R.id.settingsOutlookTasksButton);
        settingsGoogleTasksButton = (Button) findViewById(R.id.settingsGoogleTasksButton);
        settingsFacebookButton = (Button) findViewById(R.id.settingsFacebookButton);
        settingsFacebookUsername = (TextView) findViewById(R.id.settingsFacebookUsername);
        
        settingsDayStartTimeButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                // Picks the picker format to match the clock type currently stored.
                if (SettingsManager.getInstance(SettingsActivity.this).getDefaultClockType() == ClockType.CLOCK_12_HOUR)
                    showDialog(TIME_DIALOG_12_ID);
                else
                    showDialog(TIME_DIALOG_24_ID);
            }
        
        });
        
        settingsClockButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                // Toggles between the two clock types, then updates the clock label and the time
                // label, because the time format depends on the clock type.
                if (SettingsManager.getInstance(SettingsActivity.this).getDefaultClockType() == ClockType.CLOCK_12_HOUR)
                    SettingsManager.getInstance(SettingsActivity.this).setDefaultClockType(ClockType.CLOCK_24_HOUR);
                else
                    SettingsManager.getInstance(SettingsActivity.this).setDefaultClockType(ClockType.CLOCK_12_HOUR);
                settingsClockDisplay.setText(SettingsManager.getInstance(SettingsActivity.this).getDefaultClockType().getDisplayName());
                
                setTimeText();
            }
        
        });
        
        settingsCategoryNamesButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                // This and the handlers below only open a screen; each screen reads and saves its
                // own setting.
                Intent i = new Intent(SettingsActivity.this, CategoryNames.class);
                startActivity(i);
            }
        
        });

        settingsDefaultCalendarCategoryButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, DefaultCalendarCategory.class);
                startActivity(i);
            }
        
        });
        
        settingsDefaultCalendarViewButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, DefaultCalendarView.class);
                startActivity(i);
            }
        
        });
 
        settingsDefaultAlertButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, DefaultAlert.class);
                startActivity(i);
            }
        
        });

        settingsDefaultAlarmButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, DefaultAlarm.class);
                startActivity(i);
            }
        
        });
        
        settingsThemeButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, DefaultTheme.class);
                startActivity(i);
            }
        
        });

        settingsRegistrationButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, Registration.class);
                startActivity(i);
            }
        
        });
        
        settingsOutlookTasksButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, OutlookTasksLogin.class);
                startActivity(i);
            }
        
        });
        
        settingsGoogleTasksButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, GoogleOauthTasks.class);
                startActivity(i);
            }
        
        });
        
        settingsFacebookButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // When not signed in, authorization starts with the parent activity, and any
                // exception is printed and swallowed; the username label is updated later by the
                // broadcast. When signed in, it logs out and resets the label at once.
                if (!FacebookManager.getInstance(SettingsActivity.this).isAuthorized()) {
                    try {
                        FacebookManager.getInstance(SettingsActivity.this).authorize(getParent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FacebookManager.getInstance(SettingsActivity.this).logout();
                    settingsFacebookUsername.setText("Sign In");
                }
            }
            
        });
    }
       
    
    public void setupViews()
    {
        String userName = FacebookManager.getInstance(this).getUsername(); 
        // A null or empty username shows the "Sign In" prompt instead of a name.
        if (userName != null && userName.length() > 0) {
            settingsFacebookUsername.setText(FacebookManager.getInstance(this).getUsername());
        } else {
            settingsFacebookUsername.setText("Sign In");
        }
        
        settingsClockDisplay.setText(SettingsManager.getInstance(this).getDefaultClockType().getDisplayName());
        
        setTimeText();
        
        Category defaultCategory = SettingsManager.getInstance(this).getDefaultCategory();
        settingsDefaultCatText.setText(SettingsManager.getInstance(this).getDefaultNameForCategory(defaultCategory));

        // Builds a plain rectangle filled with the default category's color and uses it as that
        // category's swatch.
        GradientDrawable box = new GradientDrawable();
        box.setColor(defaultCategory.getColor());
        box.setShape(GradientDrawable.RECTANGLE);

        settingsDefaultCatImage.setBackgroundDrawable(box);
        
        settingsDefaultCalendarViewText.setText(SettingsManager.getInstance(this).getDefaultCalendarViewText());
        
        settingsDefaultAlertText.setText(SettingsManager.getInstance(this).getDefaultAlert().getDisplayName());

        settingsDefaultAlarmText.setText(SettingsManager.getInstance(this).getDefaultAlarm().getDisplayName());
        
        settingsThemeText.setText(SettingsManager.getInstance(this).getDefaultTheme().getDisplayName());
    }

    
    private void setTimeText()
    {
        // Example for a stored 13:05: the 12-hour pattern gives "1:05 PM" in an English locale,
        // and the 24-hour pattern gives "13:05".
        if (SettingsManager.getInstance(this).getDefaultClockType() == ClockType.CLOCK_12_HOUR) {
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm aa");
            settingsTimeDisplay.setText(formatter.format(SettingsManager.getInstance(this).getDayStartTime()));
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("H:mm");
            settingsTimeDisplay.setText(formatter.format(SettingsManager.getInstance(this).getDayStartTime()));
        }
    }
    
    /**
     * Each picker is created once at 0:00; the real time is set in onPrepareDialog, and only the
     * 12/24-hour form is fixed here.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TIME_DIALOG_12_ID:
            dialog = new TimePickerDialog(getParent(), mTimeSetListener, 0, 0, false);
            break;
        case TIME_DIALOG_24_ID:
            dialog = new TimePickerDialog(getParent(), mTimeSetListener, 0, 0, true);
            break;
        }
        return dialog;
    }
    
    /**
     * Runs before every showing, so the picker always opens at the stored time. The cast holds
     * because this activity only manages the two time dialogs, and HOUR_OF_DAY (0–23) suits both
     * forms.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(SettingsManager.getInstance(this).getDayStartTime());
        ((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        dialog.setTitle("Day Start Time");
    }
    
    protected void onPause() {
        super.onPause();
        // Set after super.onPause(), so broadcasts from now on are ignored by the sign-in
        // receiver.
        mIsPaused = true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registerReceiver calls in onCreate; both receivers must be unregistered
        // here, because they stay registered for the whole life of the activity.
        unregisterReceiver(mSignInReceiver);
        unregisterReceiver(mGetUsernameReceiver);
    }


}
