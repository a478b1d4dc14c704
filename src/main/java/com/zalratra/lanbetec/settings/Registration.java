/*
 * Runs the registration screen: it collects a first name, last name, email and three opt-in
 * checkbox choices, then sends them as a form-encoded POST and records a successful result through
 * SettingsManager. onCreate binds the views first and then prefills them from stored registration
 * data if the user is already registered. onClick checks the input and, only when it passes, shows
 * the posting dialog before calling postRegistration. The delayed runnable in postRegistration
 * dismisses that dialog on every outcome: success, a failure reply, or an IOException. All dialogs
 * are built with the parent activity as their context.
 */
package com.zalratra.lanbetec.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalratra.lanbetec.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Registration extends Activity implements View.OnClickListener {

    /**
     * Endpoint that receives the form-encoded registration POST in postRegistration.
     */
    public static final String REGISTRATION_URL = "https://apps-registration.example/AppsReg/";
    
    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_POSTING is
     * also dismissed by id from postRegistration.
     */
    public static final int DIALOG_POSTING                     = 0;
    public static final int DIALOG_VERIFY_ERROR                = 1;
    public static final int DIALOG_EMAIL_ERROR                 = 2;

    EditText firstName;
    EditText lastName;
    EditText email;

    CheckBox regOpt1CheckBox;
    CheckBox regOpt2CheckBox;
    CheckBox regOpt3CheckBox;
    
    Button settingsRegistrationButton;

    /**
     * Y/N flags sent in the post body; they are recomputed from the checkboxes each time the post
     * runs, so these initial values are never sent as they stand.
     */
    String eTalkOpt = "Y";
    String emailOpt = "Y";
    String survey = "Y";

    /**
     * bindViews must run before setupViews, because setupViews reads the view fields that
     * bindViews assigns.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_registration_layout);

        bindViews();
        setupViews();       
    }

    public void bindViews()
    {
        settingsRegistrationButton = (Button)findViewById(R.id.settingsRegistrationButton);
        settingsRegistrationButton.setOnClickListener(this);
        
        firstName  = (EditText) findViewById(R.id.settingsRegistrationFirstNameEditText);
        lastName   = (EditText) findViewById(R.id.settingsRegistrationLastNameEditText);
        email 	   = (EditText) findViewById(R.id.settingsRegistrationEmailEditText);

        regOpt1CheckBox = (CheckBox) findViewById(R.id.regOpt1CheckBox);
        regOpt2CheckBox = (CheckBox) findViewById(R.id.regOpt2CheckBox);
        regOpt3CheckBox = (CheckBox) findViewById(R.id.regOpt3CheckBox);
    }
    
    public void setupViews()
    {
        // Prefills only for a registered user; otherwise the fields keep their layout defaults.
        if (SettingsManager.getInstance(this).getIsRegistered())
        {
            regOpt1CheckBox.setClickable(true);
            regOpt2CheckBox.setClickable(true);
            regOpt3CheckBox.setClickable(true);
            
            firstName.setText(SettingsManager.getInstance(this).getRegistrationFirstName());
            lastName.setText(SettingsManager.getInstance(this).getRegistrationLastName());
            email.setText(SettingsManager.getInstance(this).getRegistrationEmail());
            regOpt1CheckBox.setChecked(SettingsManager.getInstance(this).isRegistrationOpt1());
            regOpt2CheckBox.setChecked(SettingsManager.getInstance(this).isRegistrationOpt2());
            regOpt3CheckBox.setChecked(SettingsManager.getInstance(this).isRegistrationOpt3());
        }
    }

    // Form-encodes a single value so it cannot break or add parameters in the post body
    private static String encodeFormValue(CharSequence value)
    {
        try {
            // Encodes reserved characters so a value cannot end its field early; for example "a
            // b&c" becomes "a+b%26c".
            return URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so in practice this raw fallback
            // is not reached.
            return value.toString();
        }
    }
    
    public void postRegistration()
    {
        // The Handler is bound to the calling thread, the UI thread when called from onClick, so
        // the runnable runs on that thread 500 ms later, after the posting dialog shown just
        // before has been queued.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {

            public void run() {
                                
                // Maps each checkbox to the Y/N value the server expects: opt 1 to ETalkOpt, opt 2
                // to EmailOpt, opt 3 to Survey.
                if (!regOpt1CheckBox.isChecked())
                    eTalkOpt = "N";
                else
                    eTalkOpt = "Y";
                
                if (!regOpt2CheckBox.isChecked())
                    emailOpt = "N";
                else
                    emailOpt = "Y";
                
                if (!regOpt3CheckBox.isChecked())
                    survey = "N";
                else
                    survey = "Y";
                
				String registrationPostString = 
                    "FirstName=" +  encodeFormValue(firstName.getText()) +
                    "&LastName=" +	encodeFormValue(lastName.getText()) +
                    "&EmailAddr=" +	encodeFormValue(email.getText()) +
                    "&OS=Android&ETalkOpt=" + eTalkOpt +
                    "&EmailOpt=" + emailOpt +
                    "&Survey=" + survey;

				Log.d("Registration", "Registration String: " + registrationPostString);
                	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(REGISTRATION_URL);
                HttpResponse response;
                String responseString;
                
                try
                {
                	
                	// The header marks the body as HTML-form data so the server parses it into
                	// named fields; after encoding, the bytes are plain ASCII.
                	httppost.setEntity(new ByteArrayEntity(registrationPostString.getBytes("UTF-8")));
                	httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
 

                    response = httpclient.execute(httppost);
                    responseString = EntityUtils.toString(response.getEntity());
                    
                    Log.d("Registration", "Response: " + responseString);

                    responseString.trim();
                    String s = responseString.split(":")[0];
                    s = s.split("<link")[0];
                    s =s.trim();
                    Log.d("Registration", "Success String: " + s);
                    
              
                    // The match is exact and case-sensitive; any other reply, including an empty
                    // one, goes to the failure branch.
                    if (s.equals("Success"))
                    {
                        Log.d("Registration", "Registration Successful");
                        
                        
                        // Set Info
                        
                        SettingsManager.getInstance(Registration.this).setIsRegistered(true);
                        
                        // Stores the values as they are on screen right now, so they prefill the
                        // form the next time setupViews runs.
                        SettingsManager.getInstance(Registration.this).setRegistrationInfo(firstName.getText().toString(), 
                                lastName.getText().toString(),
                                email.getText().toString(),
                                regOpt1CheckBox.isChecked(), 
                                regOpt2CheckBox.isChecked(), 
                                regOpt3CheckBox.isChecked());
                        
                        
                        // Every path dismisses the posting dialog, which is only valid because
                        // onClick always shows it before scheduling this runnable.
                        dismissDialog(DIALOG_POSTING);
                        Toast.makeText(Registration.this, "Registration Complete.", Toast.LENGTH_SHORT).show();
                        
                    }
                    else
                    {
                        // A failure reply leaves the stored registration state unchanged.
                        Log.d("Registration", "Registration Failed");
                        dismissDialog(DIALOG_POSTING);
                        Toast.makeText(Registration.this, "Registration Failed.", Toast.LENGTH_SHORT).show();
                    }
                    
                    

                    
                } catch (IOException e) {
                    // No connection or a protocol error (ClientProtocolException is an IOException).
                    dismissDialog(DIALOG_POSTING);
                    Toast.makeText(Registration.this, "Registration Failed.", Toast.LENGTH_SHORT).show();
                }
                
                 
            }
            
        }, 500);
    }
    
    /**
     * Called by showDialog the first time each id is shown; the returned dialog is cached and
     * reused for later calls.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_POSTING:
            {
                ProgressDialog progressDialog = new ProgressDialog(getParent());
                progressDialog.setMessage("Registering...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelling only closes the spinner; the scheduled post still runs and shows its
                // own toast afterward.
                progressDialog.setCancelable(true);
                progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_VERIFY_ERROR:
            {
                // The two error dialogs differ only in title and message, and their Okay button
                // simply closes them.
                AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                builder.setMessage("Please enter a First and Last name")
                        .setCancelable(true)
                        .setTitle("Missing Fields")
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_EMAIL_ERROR:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                builder.setMessage("Please enter a valid email")
                        .setCancelable(true)
                        .setTitle("Email Error")
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
        }
        
        return dialog;
    }
    

    public void onClick(View v) 
    {
        if (v.getId() == R.id.settingsRegistrationButton)
        {
        	Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
    	    Matcher m = p.matcher(email.getText().toString());
    	    boolean matchFound = m.matches();
    	    
            // The names are checked first, so when both checks fail only the name error is shown;
            // a name made only of spaces passes, since the check is for empty text.
            if (firstName.getText().toString().equals("") || lastName.getText().toString().equals(""))
            {
                showDialog(DIALOG_VERIFY_ERROR);
            }
            else if (!matchFound)
            {
            	showDialog(DIALOG_EMAIL_ERROR);
            }
            else
            {
                // The dialog is shown before the delayed post is scheduled, which the
                // dismissDialog calls in postRegistration depend on.
                showDialog(DIALOG_POSTING);
                postRegistration();
            }
        }
    }

    /**
     * Paints the title bar with a top-to-bottom gradient of the current theme's colors; because
     * onResume calls it, a theme changed elsewhere shows here when the screen comes back.
     */
    public void setTitleBar()
    {
        LinearLayout layout = (LinearLayout)findViewById(R.id.titleViewLayout);

        
        int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
 
        GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        
        layout.setBackgroundDrawable(gradientBG); 
    }
    
    protected void onResume()
    {
        super.onResume();
        setTitleBar();
    }
    
}
