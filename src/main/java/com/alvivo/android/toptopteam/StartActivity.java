package com.alvivo.android.toptopteam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * What Android launches: a signed-in user goes home, anyone else to the welcome screen. The device
 * is registered for push once per app version; log-in and sign-up send that id to the server.
 */
public class StartActivity extends Activity {

    /** The project number of the app's push sender. */
    private static final String SENDER_ID = "318294675012";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserPreferences prefs = new UserPreferences(this);
        final int version = appVersion();
        if (prefs.getRegId().isEmpty() || prefs.getAppVersion() != version) {
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        prefs.saveRegistrationId(gcm.register(SENDER_ID), version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
        startActivity(new Intent(this, prefs.isEmpty() ? Intro2Activity.class : MainActivity.class));
        finish();
    }

    private int appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
