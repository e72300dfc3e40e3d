/*
 * Abstract fragment base whose subclasses must redraw themselves from a contest JSON object and an
 * image cache.
 */
package com.alvivo.android.toptopteam.fragments;

import android.support.v4.app.Fragment;

import com.alvivo.android.toptopteam.utils.ImageCache;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

	public abstract void refresh(JSONObject contestData, ImageCache imageCache);
}
