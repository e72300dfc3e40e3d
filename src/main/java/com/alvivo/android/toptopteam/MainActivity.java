/*
 * Home screen that lists company contests and home links through a ContestAdapter. Each resume
 * starts two background tasks. RetrieveData first shows any cached company JSON, then asks
 * DataUtils to refresh the server data with interval as the age limit, and reload builds the list
 * from whichever JSON arrives. RetrieveNotifs fetches the notification history and switches the
 * action-bar notification icon based on the newest entry. reload also stores the company id and
 * admin flag, logs the user out when the server marks them OUT, and shows a banner when
 * prefs.saveBanner returns true for its id.
 */
package com.alvivo.android.toptopteam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alvivo.android.toptopteam.ui.ContestAdapter;
import com.alvivo.android.toptopteam.utils.DataUtils;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JSONParser;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ListView list;
    private ImageCache imageCache;
    private ContestAdapter adapter;
    private JSONObject rawData; //contest and home data
    /**
     * File name under which DataUtils caches the company JSON; logOut deletes it.
     */
    private static String localFile = "company";
    /**
     * Filled with company, user id and device id, in that order, by RetrieveData.
     */
    private String dataUrl = "https://app-server.example/getCompany?company=%s&user=%s&deviceId=%s";
    static String notifsUrl = "https://app-server.example/getNotifsHistory?company=%s&user=%s";
    /**
     * A forced RetrieveData passes 0 instead of this value.
     */
    private int interval = 600; //Seconds, cuantos segundos para verificar actualizacion
    private Context context;
    private Button notifButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        View view = UiUtils.setActionBar(actionBar, getLayoutInflater(), true, this);
        UiUtils.setSettingsActionBar(view,this);
        notifButton = UiUtils.setNotifsActionBar(view, this);

        context = this;
        list = (ListView) findViewById(R.id.contestList);
        imageCache = new ImageCache(this);

        // Para mostrar la notificacion si hubo un click sobre ella en la bandeja de notificaciones
        UserPreferences prefs = new UserPreferences(this);
        // A message saved when a tray notification was tapped is shown once: it is deleted before
        // the dialog opens, so a later onCreate does not repeat it.
        String msg = prefs.getNotifMsg();
        if (msg != null && !msg.isEmpty()) {
            // mostrar notif y borrar la notif
            prefs.deleteNotif();
            UiUtils.showInfoDialog(this, "Notificación", msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen reloads the list; false lets
        // cached data show first.
        new RetrieveData(false).execute("");
        new RetrieveNotifs().execute("");
    }

    /**
     * Clears the user and the cached company data and opens the intro on a new task: for a user
     * the server no longer knows, and for the settings screen's log-out.
     */
    static void logOut(Activity activity)
    {
        new UserPreferences(activity).clear();
        DataUtils.deleteData(activity, localFile);
        Intent i = new Intent(activity,IntroActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen of the task, so back cannot return to the
        // logged-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    //Desde el thread
    private void reload(JSONObject jsonData)
    {
        rawData = jsonData; //Aqui llegan la data de la empresa y sus contests
        UserPreferences prefs = new UserPreferences(this);
        boolean checkIn = false;
        boolean admin = false;
        JSONObject[] all;
        try
        {
            prefs.saveCompanyId(jsonData.getString("ID"));
            JSONArray contests = jsonData.getJSONArray("CONTESTS");
            JSONArray home = jsonData.getJSONArray("HOMELINKS");
            // Sized for contests followed by home links. i carries over from the contest loop, so
            // links fill the slots after the contests; for example, 3 contests and 2 links take
            // indexes 0-2 and 3-4.
            all = new JSONObject[contests.length()+home.length()];
            // A missing USER_TYPE counts as a regular user and resets the admin flag to false.
            String userType = jsonData.has("USER_TYPE") ? jsonData.getString("USER_TYPE") : "";
            if (userType.equals("ADMIN"))
            {
                admin = true;
                prefs.setIsAdmin(true);
            }
            else if(userType.equals("OUT"))
            {
                //Si lo regresan LogOut
                logOut(this);
                // Returns without building the adapter, since logOut has already finished this
                // activity.
                return;
            }
            else
                prefs.setIsAdmin(false);
            // Only the exact string TRUE enables check-in; any other value or a missing key leaves
            // it false.
            if(jsonData.has("CHECK_IN"))
                checkIn = jsonData.getString("CHECK_IN").equals("TRUE");
            int i = 0;
            //Fill contestItems
            if(contests.length() > 0)
            {
                for (i = 0; i < contests.length(); i++)
                    all[i] = contests.getJSONObject(i);
            }

            //Fill HOME
            if(home.length() > 0)
            {
                for (int j = 0; j < home.length(); j++)
                {
                    JSONObject link = home.getJSONObject(j);
                    // Each link object is tagged in place with TIPO set to LINK before it joins
                    // the contests in the same array.
                    link.put("TIPO", "LINK");
                    all[i] = link;
                    i++;
                }
            }

            if (jsonData.has("BANNER"))
            {
                JSONObject banner = jsonData.getJSONObject("BANNER");
                String id = banner.getString("ID");
                String url = banner.getString("URL");
                String containsUrl = banner.getString("IS_URL");
                // saveBanner's result decides whether to show anything. IS_URL equal to 1 opens
                // the URL through showPolicyWithUrl; any other value treats it as an image URL for
                // a dialog.
                boolean show = prefs.saveBanner(id);
                if (show)
                {
                    if (containsUrl.equals("1"))
                    {
                        //la imagen es un link
                        UiUtils.showPolicyWithUrl(url, this);
                    }
                    else
                    {
                        //el link es un URL que apunta a una imagen
                        UiUtils.showBannerDialog(this, url, imageCache, getLayoutInflater());
                    }
                }
            }
        }

        catch(JSONException ex)
        {
            // Any missing key or wrong type drops the whole reload and leaves the previous adapter
            // in place.
            ex.printStackTrace();
            return;
        }

        // rawData is passed along with the merged array, so the adapter also receives the full
        // company JSON.
        adapter = new ContestAdapter(this, all, imageCache, admin, checkIn, rawData);
        list.setAdapter(adapter);
    }


    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;

        public RetrieveData(boolean forceReload){
            isRefresh = forceReload;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // Cached JSON is shown right away through the UI thread, while the network refresh
            // below continues on this background thread.
            final JSONObject json = DataUtils.getLocalData(context, localFile);
            if(json != null && !isRefresh)
            {
                try
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            reload(json);
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            UserPreferences prefs = new UserPreferences(context);
            String url = String.format(dataUrl, prefs.getCompany(), prefs.getUserId(), prefs.getDeviceId(context));
            // A forced refresh passes 0 as the age limit, otherwise interval; when the result is
            // null, onPostExecute does not reload.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, isRefresh ? 0 : interval);
        }

        @Override
        protected void onPostExecute(final JSONObject data) {
            if (data != null) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            reload(data);
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class RetrieveNotifs extends AsyncTask<String, Void, JSONObject> {

        public RetrieveNotifs(){
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            UserPreferences prefs = new UserPreferences(context);
            // Checked-notification state is reset before each fetch.
            prefs.resetCheckedNotifs();
            // Uses the company id that reload saves, not the company value used in dataUrl.
            String url = String.format(notifsUrl, prefs.getCompanyId(), prefs.getUserId());
            JSONParser dataParser = new JSONParser();
            return dataParser.getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(final JSONObject data) {
            if (data != null) {
                try {
                    JSONArray array = data.getJSONArray("RESULTS");
                    if (array.length() > 0) {
                        // Only the first entry of RESULTS is compared, taken as the latest
                        // notification.
                        JSONObject notif = array.getJSONObject(0); //lastNotif
                        UserPreferences prefs = new UserPreferences(context);
                        boolean dotVisible = prefs.checkLastNotif(notif.getString("CONTENIDO"));

                        // checkLastNotif's answer picks the icon: icono_notifs2 when it returns
                        // true, icono_notifs otherwise.
                        notifButton.setBackgroundResource(dotVisible ? R.drawable.icono_notifs2 : R.drawable.icono_notifs);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
