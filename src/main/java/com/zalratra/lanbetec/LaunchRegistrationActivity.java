/*
 * Registration form shown after the theme choice. The register button checks both names and the
 * email, shows a progress dialog, then posts a URL-encoded form to REGISTRATION_URL. If the reply
 * starts with Success, it saves the details in SettingsManager and opens MainActivity. The skip
 * button opens MainActivity without posting. Dialogs are managed through the ids handled in
 * onCreateDialog, and DIALOG_POSTING must be shown before postRegistration runs because each
 * handled outcome dismisses it, and dismissDialog on an id never shown throws.
 */
package com.zalratra.lanbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalratra.lanbetec.settings.SettingsManager;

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

public class LaunchRegistrationActivity extends Activity implements View.OnClickListener {

    /**
     * Created in bindViews and used both after a successful post and by the skip button.
     */
    Intent mainIntent;
    EditText firstName, lastName, email;
    Button launchRegButton, launchRegSkipButton;
    CheckBox regOpt1CheckBox, regOpt2CheckBox, regOpt3CheckBox;
    public static final String REGISTRATION_URL = "https://www.planner.example/AppsReg/";
    /**
     * Ids passed to showDialog and dismissDialog and switched on in onCreateDialog, so each must
     * stay distinct.
     */
    public static final int DIALOG_POSTING = 0;
    public static final int DIALOG_VERIFY_ERROR = 1;
    public static final int DIALOG_EMAIL_ERROR = 2;

    /**
     * Y/N flags sent as ETalkOpt, EmailOpt and Survey. These defaults are overwritten from the
     * check boxes before every post.
     */
    String eTalkOpt = "Y";
    String emailOpt = "Y";
    String survey = "Y";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_registration_layout);
        // Keeps the keyboard hidden when the form opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bindViews();

        // Must follow setContentView, since it looks up titleViewLayout in the inflated layout.
        setupViews();
    }

    public void bindViews() {
        launchRegButton = (Button) findViewById(R.id.launchRegButton);
        launchRegButton.setOnClickListener(this);
        launchRegSkipButton = (Button) findViewById(R.id.launchRegSkipButton);
        launchRegSkipButton.setOnClickListener(this);
        firstName = (EditText) findViewById(R.id.launchRegistrationFirstNameEditText);
        lastName = (EditText) findViewById(R.id.launchRegistrationLastNameEditText);
        email = (EditText) findViewById(R.id.launchRegistrationEmailEditText);
        regOpt1CheckBox = (CheckBox) findViewById(R.id.regOpt1CheckBox);
        regOpt2CheckBox = (CheckBox) findViewById(R.id.regOpt2CheckBox);
        regOpt3CheckBox = (CheckBox) findViewById(R.id.regOpt3CheckBox);
        mainIntent = new Intent(getApplicationContext(),
                MainActivity.class);
    }

    public void setupViews() {

        LinearLayout layout = (LinearLayout) findViewById(R.id.titleViewLayout);
        // The title gradient uses the colour array of the theme saved in SettingsManager.
        int[] colors = SettingsManager.getInstance(this).getDefaultTheme().getThemeTitleBarColor();
        GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        layout.setBackgroundDrawable(gradientBG);
    }

    // Encodes a form field value so that characters like '&', '=' or '+' survive the POST body
    private static String encodeFormValue(CharSequence value) {
        try {
            // Example: "Smith & Co" becomes "Smith+%26+Co", so the ampersand is not read as a
            // field separator. UTF-8 is always supported by the JVM, so the fallback that returns
            // the raw text is not expected to run.
            return URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.toString();
        }
    }

    /**
     * The Handler is created on the calling thread, which is the UI thread when called from
     * onClick. The runnable therefore runs there after 500 ms and can dismiss the dialog and show
     * toasts directly.
     */
    public void postRegistration() {

        // Post the registration after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                String response, trimmedResponse;

                // Each check box is read when the post is sent, not when the button was tapped, so
                // the latest state is posted.
                if (!regOpt1CheckBox.isChecked()) {
                    eTalkOpt = "N";
                } else {
                    eTalkOpt = "Y";
                }
                if (!regOpt2CheckBox.isChecked()) {
                    emailOpt = "N";
                } else {
                    emailOpt = "Y";
                }
                if (!regOpt3CheckBox.isChecked()) {
                    survey = "N";
                } else {
                    survey = "Y";
                }

                String registrationPostString = "FirstName=" + encodeFormValue(firstName.getText()) + "&LastName=" + encodeFormValue(lastName.getText())
                        + "&EmailAddr=" + encodeFormValue(email.getText()) + "&OS=Android" + "&ETalkOpt=" + eTalkOpt + "&EmailOpt="
                        + emailOpt + "&Survey=" + survey;

                Log.d("Registration", "Registration String: " + registrationPostString);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(REGISTRATION_URL);

                try {
                    // Form-encoded body
                    httppost.setEntity(new ByteArrayEntity(registrationPostString.getBytes("UTF-8")));
                    // Tells the server to parse the raw bytes as form fields, matching the
                    // encoding built above.
                    httppost.setHeader("Content-type", "application/x-www-form-urlencoded");

                    // Execute HTTP Post Request
                    HttpResponse httpResponse = httpclient.execute(httppost);
                    // Reads the whole response body as text.
                    response = EntityUtils.toString(httpResponse.getEntity());
                    Log.d("Registration", "Response: " + response);

                    // Keeps the text before the first colon, then the part before any "<link",
                    // then trims. "Success: thanks" gives "Success", and so does "Success <link
                    // rel=x>".
                    trimmedResponse = response.split(":")[0].split("<link")[0].trim();

                    Log.d("Registration", "Success String: " + trimmedResponse);

                    // The match must be exact and is case-sensitive. Any other reply, including an
                    // empty body, counts as failure and leaves the user on the form.
                    if (trimmedResponse.equals("Success")) {
                        Log.d("Registration", "Registration Successful");
                        // The posting dialog is dismissed in the success, failure and IOException
                        // paths, so the spinner does not stay up after a handled response.
                        dismissDialog(DIALOG_POSTING);
                        // The registered flag and the entered details are saved only after the
                        // server confirms. The check box states are read again here.
                        SettingsManager.getInstance(LaunchRegistrationActivity.this).setIsRegistered(true);
                        SettingsManager.getInstance(LaunchRegistrationActivity.this).setRegistrationInfo(
                                firstName.getText().toString(), lastName.getText().toString(),
                                email.getText().toString(), regOpt1CheckBox.isChecked(),
                                regOpt2CheckBox.isChecked(), regOpt3CheckBox.isChecked());
                        Toast.makeText(LaunchRegistrationActivity.this,
                                "Registration Complete.",
                                Toast.LENGTH_SHORT).show();
                        // The main screen opens only on success. Failure paths leave the user on
                        // the form to try again.
                        startActivity(mainIntent);
                    } else {
                        Log.d("Registration", "Registration Failed");
                        dismissDialog(DIALOG_POSTING);
                        Toast.makeText(LaunchRegistrationActivity.this,
                                "Registration Failed.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // No connection or a protocol error (ClientProtocolException is an IOException).
                    dismissDialog(DIALOG_POSTING);
                    Toast.makeText(LaunchRegistrationActivity.this,
                            "Registration Failed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, 500L);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall to the default branch and return null.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        AlertDialog.Builder emailErrorBuilder;

        switch (id) {
            case DIALOG_POSTING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Registering...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelable, so Back or the Cancel button closes the spinner. This only hides the
                // dialog: the delayed post still runs and shows its result toast.
                progressDialog.setCancelable(true);
                progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_VERIFY_ERROR:

                // Shown when either name field is empty.
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Please enter a First and Last name").setCancelable(true)
                        .setTitle("Missing Fields").setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_EMAIL_ERROR:

                // Shown when the email fails the pattern checked in onClick.
                emailErrorBuilder = new AlertDialog.Builder(this);
                emailErrorBuilder.setMessage("Please enter a valid email").setCancelable(true)
                        .setTitle("Email Error").setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = emailErrorBuilder.create();
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.launchRegButton) {

            Pattern emailReg = Pattern.compile(".+@.+\\.[a-zA-Z]+");
            Matcher matchEmail = emailReg.matcher(email.getText().toString());
            boolean validEmail = matchEmail.matches();

            // Names are checked before the email, so with both wrong only the name dialog shows.
            // Names made only of spaces pass this check.
            if (firstName.getText().toString().equals("") || lastName.getText().toString().equals("")) {
                showDialog(DIALOG_VERIFY_ERROR);
            } else if (!validEmail) {
                showDialog(DIALOG_EMAIL_ERROR);
            } else {
                // The dialog is shown first because postRegistration dismisses it in each handled
                // outcome.
                showDialog(DIALOG_POSTING);
                postRegistration();
            }
        } else if (v.getId() == R.id.launchRegSkipButton) {
            // Skip opens the main screen without posting or saving any registration details.
            startActivity(mainIntent);
        }
    }
}
