/*
 * Collects an email address, subject and body in a dialog, checks them, and sends them to
 * ApiIntentService as a SEND_CONTACT_US intent that carries a ResultReceiver callback. The dialog
 * dismisses itself as soon as the service is started, so the outcome is reported later by the
 * static showResults toast. That toast uses the static mContext written by the most recent
 * constructor call. Builder only constructs the dialog, and can also show it.
 */
package com.evnoza.browser.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoza.browser.R;
import com.evnoza.services.ApiIntentService;
import com.evnoza.utilities.AppTheme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsDialog extends Dialog {

    /**
     * Static so that showResults can still reach a context after the dialog is gone. Each new
     * ContactUsDialog overwrites it, and showResults casts it to Activity, so the context passed
     * in must be an Activity.
     */
    static Context mContext;

    EditText email, body, subject;
    TextView message;

    public ContactUsDialog(Context context) {
        super(context);
        setTitle("Contact Us");
        mContext = context;
        setContentView(R.layout.dialog_contact_us);

        // The theme is applied to the root of the inflated layout, reached through the
        // contactContent wrapper, so that it covers the whole dialog view.
        LinearLayout wrapper = ((LinearLayout) findViewById(R.id.contactContent));
        View rootView = wrapper.getRootView();
        AppTheme.apply(rootView);

        email = (EditText) findViewById(R.id.contactEmail);
        body = (EditText) findViewById(R.id.contactMessage);
        subject = (EditText) findViewById(R.id.contactSubject);
        message = (TextView) findViewById(R.id.message);

        findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three fields must be non-empty before the email is checked. Otherwise the
                // message view is only made visible, keeping whatever text it already holds: the
                // layout's text or an earlier email error.
                if(email.getText().length() > 0 && body.getText().length() > 0 && subject.getText().length() > 0) {

                    Pattern patternEmail = Pattern.compile("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+");
                    Matcher emailMatcher = patternEmail.matcher(email.getText().toString());

                    if(!emailMatcher.matches()) {
                        message.setText("Please enter a valid email address.");
                        message.setVisibility(View.VISIBLE);
                    } else {

                        // The application context is used because the dialog is dismissed right
                        // after the service is started.
                        Context context = mContext.getApplicationContext();
                        Intent intent = new Intent(context, ApiIntentService.class);
                        intent.setAction("com.evnoza.intent.action.SEND_CONTACT_US");
                        intent.putExtra("email", email.getText().toString());
                        intent.putExtra("subject", subject.getText().toString());
                        intent.putExtra("body", body.getText().toString());
                        // With a null Handler, onReceiveResult runs on whichever thread the
                        // service sends from, which is why showResults posts its toast to the UI
                        // thread.
                        intent.putExtra("callback", new ResultReceiver(null) {

                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                // Code 1 counts as success only when the "response" string parses
                                // as JSON whose "status" equals "SUCCESS". A missing status, any
                                // other status or unparsable JSON gives the failure toast, as does
                                // code 2. Any other code shows nothing.
                                switch(resultCode) {
                                    case 1: //Success

                                        try {

                                            JSONObject json = new JSONObject(resultData.getString("response"));

                                            if(json.has("status")) {
                                                if(!json.getString("status").equals("SUCCESS")) {
                                                    showResults("Unable to send, please try again later.");
                                                }
                                                else {
                                                    showResults("Message sent successfully.");
                                                }
                                            }
                                            else {
                                                showResults("Unable to send, please try again later.");
                                            }
                                        }
                                        catch (JSONException e) {
                                            showResults("Unable to send, please try again later.");
                                        }

                                        break;
                                    case 2:
                                        showResults("Unable to send, please try again later.");
                                        break;
                                    default:break;
                                }
                            }
                        });

                        context.startService(intent);
                        // Dismissing before the reply arrives means the result can only be shown
                        // as a toast, not inside this dialog.
                        dismiss();
                    }
                }
                else {
                    message.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Works after the dialog has closed because it depends only on the static mContext, and
     * runOnUiThread lets the Toast be made on the main thread whatever thread calls it.
     */
    public static void showResults(final String message) {

        Runnable mRunnable = new Runnable() {
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        Activity mActivity = (Activity) mContext;
        mActivity.runOnUiThread(mRunnable);
    }

    /**
     * from(context).show() is the same as constructing a ContactUsDialog and showing it, while
     * create() returns the dialog without showing it.
     */
    public static class Builder {

        Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ContactUsDialog create() {
            return new ContactUsDialog(context);
        }

        public void show() {
            ContactUsDialog dialog = create();
            dialog.show();
        }

        public static Builder from(Context context) {
            return new Builder(context);
        }
    }
}
