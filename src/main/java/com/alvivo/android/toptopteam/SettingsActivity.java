/*
 * Shows the stored name, email and company in three labels, and hands log-out to
 * MainActivity.logOut with this activity as its context.
 */
package com.alvivo.android.toptopteam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

/**
 * Who is signed in, and the log-out.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

        // The labels are filled only here, so profile changes made elsewhere show only after the
        // screen is created again.
        UserPreferences prefs = new UserPreferences(this);
        ((TextView) findViewById(R.id.nombreLabel)).setText(prefs.getNombre());
        ((TextView) findViewById(R.id.emailLabel)).setText(prefs.getEmail());
        ((TextView) findViewById(R.id.companyLabel)).setText(prefs.getCompany());
    }

    public void logOut(View v) {
        MainActivity.logOut(this);
    }
}
