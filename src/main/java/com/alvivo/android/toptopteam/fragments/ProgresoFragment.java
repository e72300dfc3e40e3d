/*
 * Shows the contest logo and one row per contest goal, matched with progress entries fetched for
 * this user and device. Each refresh starts a RetrieveData task. The task first shows the locally
 * cached progress, if any, then gets data through DataUtils and shows that. reload always takes
 * its rows from the stored contest JSON and joins them with the fresh entries by their GOAL value.
 * Two dialogs show the TIPS content and, when the contest has URL_DETALLES, a details page in a
 * WebView with JavaScript on.
 */
package com.alvivo.android.toptopteam.fragments;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.alvivo.android.toptopteam.ContestActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.ui.ProgresoAdapter;
import com.alvivo.android.toptopteam.ui.UrlImageView;
import com.alvivo.android.toptopteam.utils.DataUtils;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JsonContentScrollView;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgresoFragment extends BaseFragment {
	
	private UrlImageView contestLogo;
	private ListView listView;
	private ProgresoAdapter adapter;
	private ImageCache imageCache;
	private String contestId;
	/**
	 * Prefix of the cache name; the contest ID is appended, so contest 7 is cached under
	 * "progress7".
	 */
	private String localFile = "progress";
	/**
	 * RetrieveData fills this in order with the contest ID, the user ID and the device ID.
	 */
	private String dataUrl = "https://progress.example/getProgress?contest=%s&userId=%s&deviceId=%s";
	private Button detailsButton;
	private String detallesUrl;
	private String userId;
	private String deviceId;
	private JSONObject data;
	/**
	 * Interval passed to DataUtils.refreshDataIfNeeded on first loads; refreshes pass 0 instead.
	 */
	private int interval = 10;
	/**
	 * Reassigned each time the details dialog opens, so the page-finished callback hides the bar
	 * of the latest dialog.
	 */
	private ProgressBar progress;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_progreso, container, false);
		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		listView = (ListView) rootView.findViewById(R.id.progressList);
		detailsButton = (Button) rootView.findViewById(R.id.detailsButton);
		
		detailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetails();
			}
		});
		
		Button tipsButton = (Button) rootView.findViewById(R.id.tipsButton); 
		tipsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTips(null);
			}
		});
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ContestActivity ca = (ContestActivity) getActivity();
		UserPreferences prefs = new UserPreferences(getActivity());
		// User and device IDs must be set before refresh runs, since the request URL and the
		// details link use them.
		userId = prefs.getUserId();
		deviceId = prefs.getDeviceId(ca);
		
		data = ca.getData();
		imageCache = ca.getImageCache();
		refresh(data, imageCache);
	}
	
	@Override
	public void refresh(JSONObject data, ImageCache imageCache) {
		// With null data the views and the stored data keep whatever they held before.
		if(data == null)
			return;
		this.data = data;

		try {
			UiUtils.loadImageUrl(imageCache, contestLogo, data.getString("LOGO"));
			contestId = data.getString("ID");
			// Started here with isRefresh false, so any cached progress is shown first and the
			// interval field applies.
			new RetrieveData(false, data.getString("ID"), userId).execute("");
			
			// Hidden first, so a contest without URL_DETALLES doesn't keep the button from a
			// previous contest.
			detailsButton.setVisibility(View.INVISIBLE);
			if(data.has("URL_DETALLES")) {
				detailsButton.setVisibility(View.VISIBLE);
				detallesUrl = data.getString("URL_DETALLES"); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Indexes the fresh goals by GOAL, skipping entries without that key; with duplicate GOAL
	 * values the last one wins. It replaces the list adapter, so it must run on the UI thread, and
	 * it needs data already set.
	 */
	private void reload(JSONObject freshData) throws Exception {
		JSONArray goals = freshData.getJSONArray("GOALS");
		Map<String, JSONObject> progress = new HashMap<String, JSONObject>();
		for (int i = 0; i < goals.length(); i++){
			JSONObject freshGoal = goals.getJSONObject(i);
			if(freshGoal.has("GOAL"))
				progress.put(freshGoal.getString("GOAL"), freshGoal);
		}
		
		// Rows come from the stored contest data, not from freshData, so the list follows the
		// contest's own goal order.
		JSONArray goalArr = data.getJSONArray("GOALS");
		
		JSONObject[] contestGoals = new JSONObject[goalArr.length()];
		for (int i = 0; i < goalArr.length(); i++){
			contestGoals[i] = goalArr.getJSONObject(i);
		}
		adapter = new ProgresoAdapter(getActivity(), contestGoals, progress);
		listView.setAdapter(adapter);
	}
	
	public void showTips(View v) {
		showJsonView("TIPS");
	}
	
	private void showJsonView(String key) {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_json, null);
		ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollView);
		JsonContentScrollView jsonContent = new JsonContentScrollView(getActivity(), scrollView, imageCache);
		
		try {
			jsonContent.loadContent(data.getJSONArray(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new AlertDialog.Builder(getActivity())
		.setPositiveButton(getString(R.string.ok_label), null)
		.setView(dialogView).create().show();
	}
	
	private void showDetails() {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
		WebView wv = (WebView) dialogView.findViewById(R.id.termsWebView);
		// Enable Javascript
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.progress = (ProgressBar) dialogView.findViewById(R.id.termsProgress);
		progress.setVisibility(View.VISIBLE);
		
		// For example, base B, user 5 and contest 7 give "B?user=5&contest=7".
		wv.loadUrl(String.format("%s?user=%s&contest=%s", detallesUrl, userId, contestId));
		
		// onPageFinished hides the spinner once the page has finished loading.
		wv.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});
		
		new AlertDialog.Builder(getActivity())
		.setPositiveButton(getString(R.string.ok_label), null)
		.setView(dialogView).create().show();
	}
	
	/**
	 * Loads progress for one contest off the UI thread and passes the result to reload on the UI
	 * thread.
	 */
	private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

		boolean isRefresh = false;
		String contest;
		String userId;
		
		public RetrieveData(boolean isRefresh, String contest, String userId){
			this.isRefresh = isRefresh;
			this.contest = contest;
			this.userId = userId;
		}

	    protected JSONObject doInBackground(String... args) {
	    	JSONObject progData = DataUtils.getLocalData(getActivity(), localFile + this.contest);
			// On first loads a cached copy fills the list before the network step; refreshes skip
			// it.
			if(progData != null && !this.isRefresh) {
				try {
					// reload touches views, so it is posted from this background thread to the UI
					// thread.
					getActivity().runOnUiThread(new Runnable() {
	        			public void run() {
							try {
		        				reload(progData);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
	        			}
	        		});
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String url = String.format(dataUrl, this.contest, this.userId, deviceId);
			// Refreshes pass 0 as the interval instead of the field value. The returned object,
			// possibly null, goes to onPostExecute.
			return DataUtils.refreshDataIfNeeded(getActivity(), url, localFile + this.contest, !this.isRefresh ? interval : 0);
	    }

	    protected void onPostExecute(JSONObject result) {
	    	// A null result leaves the list as it is, for example still showing the cached copy.
	    	if(result != null) {
	    		try {
	    			// onPostExecute already runs on the UI thread, so runOnUiThread runs reload at
	    			// once.
	    			getActivity().runOnUiThread(new Runnable() {
	        			public void run() {
	    					try {
			    	    		reload(result);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
	        			}
	        		});
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
}
