/*
 * Shows the contest logo and a list built from the contest's GOALS array, where tapping a row
 * marks it as selected in the adapter. A second button opens a dialog with the POLITICA content.
 * Contest data and the image cache are read from the host activity once it is created. refresh
 * rebuilds the list from the object it is given but does not store it, so the dialog keeps using
 * the data read at creation.
 */
package com.alvivo.android.toptopteam.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import com.alvivo.android.toptopteam.ContestActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.ui.PremiosAdapter;
import com.alvivo.android.toptopteam.ui.UrlImageView;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JsonContentScrollView;
import com.alvivo.android.toptopteam.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiosFragment extends BaseFragment {
	
	private UrlImageView contestLogo;
	private ListView listView;
	private PremiosAdapter adapter;
	private JSONObject data;
	private ImageCache imageCache;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_premios, container, false);
		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		listView = (ListView) rootView.findViewById(R.id.contentList);
		
		Button legalButton = (Button) rootView.findViewById(R.id.legalButton); 
		legalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLegal(null);
			}
		});
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ContestActivity ca = (ContestActivity) getActivity();
		data = ca.getData();
		imageCache = ca.getImageCache();
		
		// load data
		refresh(data, imageCache);
	}
	
	@Override
	public void refresh(JSONObject data, ImageCache imageCache) {
		try {
			UiUtils.loadImageUrl(imageCache, contestLogo, data.getString("LOGO"));
			
			JSONArray goals = data.getJSONArray("GOALS");
			// Copied into a plain array because the adapter takes JSONObject[]; an empty GOALS
			// array gives an empty list.
			JSONObject[] premios = new JSONObject[goals.length()];
			for (int i = 0; i < goals.length(); i++){
				premios[i] = goals.getJSONObject(i);
			}
			// A new adapter and listener are made on each refresh, so any selection held by the
			// old adapter is dropped.
			adapter = new PremiosAdapter(getActivity(), premios, imageCache);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// set the selected position and notify the adapter
					adapter.setSelectedPosition(position, view);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (JSONException e) {
			// A missing LOGO or GOALS stops the list from being rebuilt, and the previous adapter
			// stays in place.
			e.printStackTrace();
		}
	}
	
	public void showLegal(View v) {
		showJsonView("POLITICA");
	}
	
	private void showJsonView(String key) {
		// Inflated with no parent because the dialog supplies the container.
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_json, null);
		ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollView);
		JsonContentScrollView jsonContent = new JsonContentScrollView(getActivity(), scrollView, imageCache);
		
		try {
			jsonContent.loadContent(data.getJSONArray(key));
		} catch (JSONException e) {
			// A missing key is only printed; the dialog below still opens.
			e.printStackTrace();
		}
		
		// The OK button has no listener; pressing it just closes the dialog.
		new AlertDialog.Builder(getActivity())
		.setPositiveButton(getString(R.string.ok_label), null)
		.setView(dialogView).create().show();
	}

}
