/*
 * Contract for a view that stores an image URL, receives the decoded bitmap and shows or hides an
 * attached progress bar.
 */
package com.alvivo.android.toptopteam.ui;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

public interface UrlImage {
    void setProgressBar(ProgressBar progress);

    void showProgressBar();

    void hideProgressBar();

    void setImageBitmap(Bitmap bitmap);

    void setUrl(String url);

    String getUrl();
}
