/*
 * Screen for sending a notification to the whole company or to one contest's users. onCreate
 * builds the spinner from the CONTESTS in the data extra, with a company-wide entry at position 0,
 * and adds a live character counter to the message field. The send button asks for confirmation.
 * sendNotifConfirmed then captures the message and target and sends pages through
 * ServerClient.sendNotif, where each successful reply triggers the next page until the page limit
 * or a cancel. The handler and the dialogs share the page, kill and confirmDialog fields.
 */
package com.alvivo.android.toptopteam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifsActivity extends AppCompatActivity{
    /**
     * Kept for the response handler's error alert.
     */
    Activity activity;
    EditText msgField;
    TextView countLabel;
    ImageButton button;
    Spinner contestSpinner;

    /**
     * Parallel arrays: index n of contestIds holds the id for the label at index n of contests,
     * matching spinner positions.
     */
    String[] contestIds;
    String[] contests;
    String company, userId, message, contestId;

    /**
     * Set by the sending dialog's cancel button; the handler checks it before asking for another
     * page.
     */
    boolean kill;
    int page; //Para llevar la cuenta de la pagina que vamos mandando

    /**
     * Reused for both the confirmation and the sending dialog; the handler dismisses whichever was
     * stored last.
     */
    AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifs);
        ActionBar actionBar = getSupportActionBar();
        View v = UiUtils.setActionBar(actionBar, getLayoutInflater(), true, this);
        UiUtils.setBackActionBar(v, this);

        activity = this;
        msgField = (EditText)findViewById(R.id.msgField);
        countLabel = (TextView)findViewById(R.id.countLabel);
        button = (ImageButton)findViewById(R.id.notifButton);
        contestSpinner = (Spinner)findViewById(R.id.contestSpinner);

        UserPreferences prefs = new UserPreferences(this);
        company = prefs.getCompanyId();
        userId = prefs.getUserId();

        View contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
        // The counter shows the length after each change; it does not stop typing past 120.
        msgField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = msgField.getText().toString().length();
                countLabel.setText("" + len);
                //Change countLabel color to red if length > 120
                countLabel.setTextColor(len > 120 ? Color.RED : Color.BLACK);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotif();
            }
        });

        //Fill Contest Combo Box Start
        //Traer los ID's y los nombres desde la data en Json
        String json = getIntent().getStringExtra("data");
        try {
            JSONObject data = new JSONObject(json);
            if(data.has("CONTESTS")) {
                JSONArray contestsArray = data.getJSONArray("CONTESTS");
                // One extra slot holds the company-wide option, so 3 contests give arrays of 4
                // with contest ids at indexes 1-3.
                contestIds = new String[contestsArray.length()+1];
                contests= new String[contestsArray.length()+1];

                //La primera opcion es a toda la compañía
                contestIds[0] = "0";
                contests[0] = "Toda la Compañia";

                int i = 0;
                for(;i< contestsArray.length(); i++)
                {
                    JSONObject jo = contestsArray.getJSONObject(i);
                    contestIds[i+1] = jo.getString("ID");
                    contests[i+1] = "Concurso: " + jo.getString("NOMBRE");
                }
            }
            else{
                // Without a CONTESTS key, only the company-wide option with id 0 is offered.
                contestIds = new String[]{"0"};
                contests = new String[]{"Toda la Compañia"};
            }

        } catch (JSONException e) { e.printStackTrace(); }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, contests);
        contestSpinner.setAdapter(adapter);
    }

    private void sendNotif()
    {
        // The dialog shows the text to be sent; nothing is sent until the positive button calls
        // sendNotifConfirmed.
        String msg = "Se enviará el siguiente mensaje a los usuarios de tú compañia:\n" + msgField.getText().toString();
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.verifique)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.confirmar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                confirmDialog.dismiss();
                                //Enviar mensajes
                                sendNotifConfirmed();
                            }
                        })
                .setNegativeButton(R.string.cancelar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                confirmDialog.dismiss();
                            }
                        }).show();
    }

    //Envia las notificaciones por paginas; la respuesta de cada pagina lanza la siguiente
    private void sendNotifConfirmed()
    {
        // Resets the cycle state so a new send starts at page 0 and an earlier cancel does not
        // carry over.
        page = 0;
        kill = false;
        message = msgField.getText().toString();
        // The spinner position maps straight into contestIds; position 0 gives id 0 for the whole
        // company.
        contestId = contestIds[contestSpinner.getSelectedItemPosition()];
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("Enviando")
                .setMessage("Enviando notificaciones, espere por favor.")
                .setNegativeButton(R.string.cancelar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                kill = true; //pedimos que se aborte el ciclo despues que acabe esta tanda
                                confirmDialog.dismiss(); //Dejar de mostrar el alert dialog
                            }
                        }).show();
        // Sends the first page at once; later pages are sent from responseHandler.
        notificationCycle();
    }

    private void notificationCycle()
    {
        // Reads the fields captured in sendNotifConfirmed, so editing the message field mid-cycle
        // does not change later pages.
        ServerClient.sendNotif(message, userId,company,contestId, page, responseHandler);
    }

    AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // A second page is requested only while page is 0 and no cancel was asked. After page
            // 0 succeeds, page becomes 1 and is sent, and the reply to page 1 ends the cycle, so
            // at most two requests go out.
            if(page <=0 && !kill)
            {
                page++;
                notificationCycle();
            }
            else
            {
                // Reached after the last page or after a cancel; the message field and counter are
                // cleared either way.
                confirmDialog.dismiss();
                msgField.setText("");
                countLabel.setText("0");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
            confirmDialog.dismiss();
            // A failed page ends the cycle: no later page is requested and the message stays in
            // the field.
            UiUtils.showErrorAlert(activity, R.string.error_label, R.string.server_error_msg);
        }
    };
}
