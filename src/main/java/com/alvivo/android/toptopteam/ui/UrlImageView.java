/*
 * An ImageView that implements UrlImage by storing the URL and a reference to a progress bar.
 * setImageBitmap is provided by ImageView itself. The show and hide calls only change the bar's
 * visibility, and they do nothing until setProgressBar has supplied a bar.
 */
package com.alvivo.android.toptopteam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class UrlImageView extends ImageView implements UrlImage {

    private ProgressBar progressBar;
    /**
     * Public, so it can be read directly as well as through getUrl.
     */
    public String url;

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgressBar(ProgressBar progress) {
        progressBar = progress;
    }

    @Override
    public void showProgressBar() {
        // The null check makes showing and hiding harmless before a bar is attached.
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        // GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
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
