/*
 * Holds the URL and the optional progress bar that the UrlImage interface exposes, so a loader can
 * treat this button like the other UrlImage views. It loads nothing by itself.
 */
package com.alvivo.android.toptopteam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * An image button whose picture is loaded from a URL, like UrlImageView.
 */
public class UrlImageButton extends ImageButton implements UrlImage {

    private ProgressBar progressBar;
    public String url;

    public UrlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgressBar(ProgressBar progress) {
        progressBar = progress;
    }

    @Override
    public void showProgressBar() {
        // When no bar has been set, showing and hiding progress do nothing.
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
