/*
 * First intro screen: it hides the action bar after UiUtils configures it, and its layout-called
 * next handler opens the login screen.
 */
package com.alvivo.android.toptopteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alvivo.android.toptopteam.utils.UiUtils;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ActionBar bar = getSupportActionBar();
        // The bar is hidden before UiUtils.setActionBar, which still receives it to configure.
        bar.hide();
        UiUtils.setActionBar(bar, getLayoutInflater(), true, this);
    }


    public void next(View v)
    {
        Intent i = new Intent(this,LogInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
