/*
 * Intro screen whose layout buttons finish it or start the info, login or registration screens.
 * Each start adds FLAG_ACTIVITY_NEW_TASK. Unlike the other intro screen, it does not hide the
 * action bar after UiUtils configures it.
 */
package com.alvivo.android.toptopteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alvivo.android.toptopteam.utils.UiUtils;

public class Intro2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro2);
        UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
    }


    public void masInfo(View v)
    {
        Intent i = new Intent(this,InfoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Called from the layout; finishing returns to whatever screen started this one.
     */
    public void back(View v)
    {
        finish();
    }


    public void loginAction(View v)
    {
        Intent i = new Intent(this,LogInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void registerAction(View v)
    {
        Intent i = new Intent(this, RegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
