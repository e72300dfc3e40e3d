/*
 * Lists the current user's check-ins for a chosen time range. Each range button calls refresh with
 * a range code, which disables that button, shows the spinner and starts RetrieveData. The task
 * fetches JSON for the company, user and range on a worker thread, and reload turns its RESULTS
 * array into a CheckInsAdapter. onResume reloads the month range whenever the screen returns.
 */
package com.alvivo.android.toptopteam;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alvivo.android.toptopteam.ui.CheckInsAdapter;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInListActivity extends AppCompatActivity {

    private ProgressBar listProgress;
    private ListView checkinList;
    private CheckInsAdapter adapter;
    private ImageButton dayButton, weekButton, monthButton, allButton;
    private Context context;

    /**
     * Placeholders are filled in order with the company ID, user ID and range code.
     */
    private final String dataUrl = "https://checkin-service.example/getCheckIns?company=%s&user=%s&rango=%s";
    /**
     * Range codes sent as the rango parameter; the button whose code is current is disabled.
     */
    private final String RANGE_D="DIA",RANGE_W="SEM",RANGE_M="MES",RANGE_Y="ANO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_list);

        ActionBar actionBar = getSupportActionBar();
        UiUtils.setBackActionBar(UiUtils.setActionBar(actionBar, getLayoutInflater(), true, this), this);
        context = this;
        checkinList = (ListView) findViewById(R.id.checksList);
        listProgress = (ProgressBar) findViewById(R.id.listProgress);
        dayButton = (ImageButton) findViewById(R.id.btn_hoy);
        weekButton = (ImageButton) findViewById(R.id.btn_semana);
        monthButton = (ImageButton) findViewById(R.id.btn_mes);
        allButton = (ImageButton) findViewById(R.id.btn_todo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh(RANGE_M);
    }

    public void verDia(View v) {
        refresh(RANGE_D);
    }

    public void verSemana(View v) {
        refresh(RANGE_W);
    }

    public void verMes(View v) {
        refresh(RANGE_M);
    }

    public void verTodo(View v) {
        refresh(RANGE_Y);
    }

    public void refresh(String rango) {
        listProgress.setVisibility(View.VISIBLE);

        // When rango is one of the four codes, exactly that button is disabled and the other three
        // stay enabled.
        dayButton.setEnabled(!RANGE_D.equals(rango));
        weekButton.setEnabled(!RANGE_W.equals(rango));
        monthButton.setEnabled(!RANGE_M.equals(rango));
        allButton.setEnabled(!RANGE_Y.equals(rango));

        new RetrieveData(rango).execute("");
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        /**
         * Range code captured when the task is created, so each task fetches the range that was
         * asked for.
         */
        String rango;

        public RetrieveData(String rango) {
            this.rango = rango;
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            UserPreferences pref = new UserPreferences(context);
            String final_url = String.format(dataUrl, pref.getCompanyId(), pref.getUserId(), rango);

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromUrl(final_url);

        }

        @Override
        protected void onPostExecute(final JSONObject json) {

            // A null result leaves the spinner visible and the list unchanged.
            if(json != null) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            reload(json);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * A missing RESULTS array gives an empty list, but the spinner is still hidden.
     */
    private void reload(JSONObject json){

        JSONObject data[] = new JSONObject[]{};

        try {
            JSONArray jsonArr = json.getJSONArray("RESULTS");
            data = new JSONObject[jsonArr.length()];
            if(jsonArr != null && jsonArr.length() > 0) {
                for(int i=0; i<jsonArr.length(); i++) {
                    data[i] = jsonArr.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
                }

        listProgress.setVisibility(View.GONE);
        adapter = new CheckInsAdapter(this, data);
        checkinList.setAdapter(adapter);
    }

}
