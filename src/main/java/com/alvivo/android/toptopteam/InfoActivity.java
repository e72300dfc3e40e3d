/*
 * Screen with a hidden action bar whose layout buttons either close it or open a chooser of apps
 * able to handle a mailto intent for a fixed address.
 */
package com.alvivo.android.toptopteam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alvivo.android.toptopteam.utils.UiUtils;

public class InfoActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ActionBar bar = getSupportActionBar();
        bar.hide();
        UiUtils.setActionBar(bar, getLayoutInflater(), true, this);
    }

    public void back(View v)
    {
        finish();
    }

    public void sendEmail(View v) {
        // The chooser makes the system list every app that can handle the mailto URI instead of
        // going straight to a default.
        startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@example.com", null)),
                "Enviar Correo"));
    }
}
