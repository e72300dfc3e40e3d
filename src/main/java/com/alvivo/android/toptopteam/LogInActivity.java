/*
 * Log-in screen that checks two fields locally, then asks the server through ServerClient, showing
 * a progress dialog until the response handler dismisses it. next sends email and PIN to
 * recoverUser; on a valid reply the user handler stores the returned user data with
 * UserPreferences, registers the device id with the server, and restarts the task on MainActivity.
 * olvido sends only the email to recoverPin and shows the server's RESULT text. The handlers share
 * the progress, pin and email fields set by the method that started the request.
 */
package com.alvivo.android.toptopteam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous handlers can reach this activity as a Context.
     */
    Activity context;
    EditText pinField;
    EditText emailField;
    ProgressDialog progress;
    /**
     * Captured in next and olvido and read later by recoverUserHandler, so the values saved are
     * the ones sent with the request.
     */
    String pin, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        ActionBar bar = getSupportActionBar();
        bar.hide();
        UiUtils.setActionBar(bar, getLayoutInflater(), true, this);

        context = this;
        pinField = (EditText)findViewById(R.id.campoPin);
        emailField = (EditText)findViewById(R.id.campoEmail);

        View contentLayout = findViewById(R.id.contentLayout);
        // Touching the content background hides the soft keyboard; returning false leaves the
        // touch unconsumed so other handling still runs.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
    }

    public void next(View v)
    {
        pin = pinField.getText().toString();
        email = emailField.getText().toString();
        // Both fields only need to be non-empty; no format check is done before the server call.
        if(pin.isEmpty() || email.isEmpty())
        {
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
            return;
        }
        // Stored in a field so whichever handler callback runs can dismiss it.
        progress = UiUtils.showSendingDataDialog(this);
        ServerClient.recoverUser(email, pin, recoverUserHandler);
    }

    public void masInfo(View v)
    {
        Intent i = new Intent(this,InfoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void olvido(View v)
    {
        email = emailField.getText().toString();
        if(email.isEmpty())
        {
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_email);
            return;
        }
        progress = UiUtils.showSendingDataDialog(this);
        ServerClient.recoverPin(email, recoverPinHandler);
    }

    public void back(View v)
    {
        finish();
    }

    //Handlers

    AsyncHttpResponseHandler recoverUserHandler=new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // called when response HTTP status is "200 OK"
            progress.dismiss();
            // validateResponse decides whether the body is usable; when it returns false the
            // method stops here, with the dialog already dismissed.
            if(!ServerClient.validateResponse(context,response)) return;
            try {
                String rawJson=new String(response, "UTF-8");
                JSONObject object = new JSONObject(rawJson);
                JSONObject user = object.getJSONObject("USER");
                UserPreferences prefs = new UserPreferences(context);
                // Pin and email come from the fields captured in next, the rest from the USER
                // object; a missing key throws and leads to the error alert.
                prefs.saveUserInfo(user.getString("NOMBRE"), email, user.getString("COMPANY"), pin, user.getString("ID"));
                // noHandler ignores the outcome, so a failed device registration does not block
                // log-in.
                ServerClient.sendDeviceId(user.getString("ID"), prefs.getRegId(), noHandler);
                Intent i = new Intent(context,MainActivity.class);
                // CLEAR_TASK with NEW_TASK drops the intro and log-in screens from the back stack
                // so MainActivity becomes the task root.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                finish();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                UiUtils.showErrorAlert(context,R.string.error_label, R.string.server_error_msg);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            progress.dismiss();
            UiUtils.showErrorAlert(context,R.string.error_label, R.string.server_error_msg);
        }
    };

    AsyncHttpResponseHandler recoverPinHandler=new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // called when response HTTP status is "200 OK"
            progress.dismiss();
            if(!ServerClient.validateResponse(context,response)) return;
            try {
                String rawJson=new String(response, "UTF-8");
                JSONObject json = new JSONObject(rawJson);
                // The RESULT text is shown as is; a parse failure is only printed, with no alert.
                String result = json.getString("RESULT");
                UiUtils.showInfoDialog(context,"Alerta",result);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            progress.dismiss();
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Response handler that discards both outcomes, for calls whose reply is not used.
     */
    AsyncHttpResponseHandler noHandler=new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {

        }
    };


}
