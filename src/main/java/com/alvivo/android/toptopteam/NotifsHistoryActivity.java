/*
 * Shows the notifications for the stored company and user in a list. onCreate builds the screen
 * and an image cache, then starts RetrieveNotifs. That task fetches a JSON object off the main
 * thread and, back on the main thread, turns its RESULTS array into the rows a NotifsAdapter
 * draws. The list stays without an adapter if the fetch gives null or the JSON has no usable
 * RESULTS array.
 */
package com.alvivo.android.toptopteam;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.alvivo.android.toptopteam.ui.NotifsAdapter;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company's notifications, newest first, as the server lists them.
 */
public class NotifsHistoryActivity extends AppCompatActivity {

    private ListView list;
    private ImageCache imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifs_history);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

        list = (ListView) findViewById(R.id.notifsList);
        // Made before the task starts, so onPostExecute can hand it to the adapter.
        imageCache = new ImageCache(this);
        new RetrieveNotifs().execute("");
    }

    private class RetrieveNotifs extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {
            UserPreferences prefs = new UserPreferences(NotifsHistoryActivity.this);
            // MainActivity.notifsUrl is a format string that takes the company id first and the
            // user id second.
            String url = String.format(MainActivity.notifsUrl, prefs.getCompanyId(), prefs.getUserId());
            return new JSONParser().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // JSONParser gives null on any network or parse failure, so the list is left empty.
            if (data == null) return;
            try {
                JSONArray array = data.getJSONArray("RESULTS");
                JSONObject[] notifs = new JSONObject[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    notifs[i] = array.getJSONObject(i);
                }
                list.setAdapter(new NotifsAdapter(NotifsHistoryActivity.this, notifs, imageCache));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
