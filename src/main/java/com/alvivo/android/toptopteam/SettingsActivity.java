package com.alvivo.android.toptopteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alvivo.android.toptopteam.utils.DataUtils;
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

        UserPreferences prefs = new UserPreferences(this);
        ((TextView) findViewById(R.id.nombreLabel)).setText(prefs.getNombre());
        ((TextView) findViewById(R.id.emailLabel)).setText(prefs.getEmail());
        ((TextView) findViewById(R.id.companyLabel)).setText(prefs.getCompany());
    }

    /**
     * Does what MainActivity does for a user the server no longer knows.
     */
    public void logOut(View v) {
        new UserPreferences(this).clear();
        DataUtils.deleteData(this, "company");
        Intent i = new Intent(this, IntroActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
