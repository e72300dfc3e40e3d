/*
 * Shows one contest's ranking: it loads the contest logo and ranking rows and lets the user filter
 * the rows with a search box or open a details page for one entry. Context comes from the hosting
 * ContestActivity through refresh, which records the contest id and optional details URL and then
 * starts RetrieveData. That task first shows a locally saved ranking when one exists and no search
 * is active, then asks DataUtils for fresh JSON. Each result reaches reload, which rebuilds the
 * RankingAdapter. Every new query first sets an empty adapter, so old rows disappear while data
 * loads.
 */
package com.alvivo.android.toptopteam.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvivo.android.toptopteam.ContestActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.ui.RankingAdapter;
import com.alvivo.android.toptopteam.ui.UrlImageView;
import com.alvivo.android.toptopteam.utils.DataUtils;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RankingFragment extends BaseFragment {

    /**
     * Prefix of the locally saved ranking file; the contest id, plus "search" for filtered
     * results, is appended to form the name.
     */
    private String localFile = "ranking";
    private JSONObject[] data;
    private RankingAdapter adapter;
    private ListView listView;
    /**
     * The three %s slots are filled in order with the encoded contest id, user id and search text.
     */
    private String dataUrl = "http://ranking-service.example/getRanking?contest=%s&user=%s&search=%s";
    private UrlImageView contestLogo;
    /**
     * Set by refresh and read by both search handlers and showDetails, so refresh must run before
     * any of them.
     */
    private String contestId;
    private String userId;
    /**
     * Stays null when the contest data has no URL_DETALLES key, and showDetails then does nothing.
     */
    private String detallesUrl;
    /**
     * Reassigned on every showDetails call and hidden by that dialog's WebViewClient when the page
     * finishes.
     */
    private ProgressBar progress;
    private ContestActivity activity;
    private EditText searchField;
    private ImageButton searchButton;
    private View rootView;
    /**
     * Passed to DataUtils.refreshDataIfNeeded for non-refresh loads; refresh loads pass 0 instead.
     */
    private int interval = 0;


    public RankingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ranking, container, false);

        contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
        listView = (ListView) rootView.findViewById(R.id.contentList);
        searchField = (EditText) rootView.findViewById(R.id.searchField);
        searchButton = (ImageButton) rootView.findViewById(R.id.searchBtn);
        // Keeps a reference to the fragment so the anonymous listeners can hand it to
        // RankingAdapter.
        final RankingFragment fragment = this;
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPreferences pref = new UserPreferences(activity);
                // Clears the list at once so rows from the previous query are not shown while the
                // search runs.
                listView.setAdapter(new RankingAdapter(activity, fragment, new JSONObject[0], pref.isAdmin()));

                String searchStr = searchField.getText().toString();
                // The search text goes into the request and also selects the separate search file
                // name in RetrieveData.
                RetrieveData task = new RetrieveData(false, contestId, searchStr);
                task.execute("");
                // Ocultar teclado
                InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to the keyboard's search action and runs the same steps as the
                // search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UserPreferences pref = new UserPreferences(activity);
                    listView.setAdapter(new RankingAdapter(activity, fragment, new JSONObject[0], pref.isAdmin()));

                    String searchStr = searchField.getText().toString();
                    RetrieveData task = new RetrieveData(false, contestId, searchStr);
                    task.execute("");
                    // Ocultar teclado
                    InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    // Returning true consumes the search action; other actions return false so the
                    // default handling still runs.
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before refresh, because refresh and the adapters it builds use this
        // activity.
        activity = (ContestActivity) getActivity();

        UserPreferences pref = new UserPreferences(getActivity());
        userId = pref.getUserId();

        // Starts the first load with the contest JSON and image cache held by the activity.
        refresh(activity.getData(), activity.getImageCache());

        // hide keyboard
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so views under it still get the
                // event after the keyboard hides.
                return false;
            }
        });
        searchField.requestFocus();
    }


    @Override
    public void refresh(JSONObject data, ImageCache cache) {
        UserPreferences pref = new UserPreferences(activity);
        // Shows an empty list until RetrieveData delivers the local or online ranking.
        listView.setAdapter(new RankingAdapter(activity, this, new JSONObject[0], pref.isAdmin()));
        try {
            // load images
            UiUtils.loadImageUrl(cache, contestLogo, data.getString("LOGO"));

            // If LOGO or ID is missing, getString throws, the catch below prints it, and no data
            // task starts.
            contestId = data.getString("ID");
            if (data.has("URL_DETALLES")) {
                detallesUrl = data.getString("URL_DETALLES");
            }
            // Passes the current search text, so a refresh repeats the active filter instead of
            // resetting it.
            RetrieveData task = new RetrieveData(false, contestId, searchField.getText().toString());
            task.execute("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every element of the RANKING array into the data field and binds a new adapter to it.
     * A missing RANKING key throws, and the callers catch that, so the list keeps its previous
     * adapter.
     */
    private void reload(JSONObject jsonData) throws Exception {
        JSONArray jsonArray = jsonData.getJSONArray("RANKING");
        data = new JSONObject[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            data[i] = jsonArray.getJSONObject(i);
        }

        UserPreferences pref = new UserPreferences(getActivity());
        adapter = new RankingAdapter(activity, this, data, pref.isAdmin());
        listView.setAdapter(adapter);
    }


    public void showDetails(String contenderId) {
        if (detallesUrl == null) return;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.alert_dialog_terms, null);

        WebView view = (WebView) content.findViewById(R.id.termsWebView);
        view.getSettings().setJavaScriptEnabled(true);
        progress = (ProgressBar) content.findViewById(R.id.termsProgress);
        progress.setVisibility(View.VISIBLE);
        String url = String.format("%s?user=%s&contest=%s", detallesUrl, contenderId, contestId);
        view.loadUrl(url);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.ok_label), null);
        builder.setView(content);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Percent-encodes a query value as UTF-8 and returns "" for null. URLEncoder turns a space
     * into "+", and the replace changes that to "%20", so "a b" becomes "a%20b". A literal "+" is
     * already encoded as "%2B", so the replace does not affect it. If the encoding is unavailable,
     * the raw value is returned.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    /**
     * Loads ranking data in two stages: a saved local copy first, then the result of
     * DataUtils.refreshDataIfNeeded, which is passed to onPostExecute.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;
        String contest;
        String searchStr;

        public RetrieveData(boolean isRefresh, String contest, String searchStr) {
            this.isRefresh = isRefresh;
            this.contest = contest;
            this.searchStr = searchStr;
        }

        @Override
        protected JSONObject doInBackground(String... uri) {
            // Cargar y mostrar al inicio los datos del archivo local
            final JSONObject json = DataUtils.getLocalData(getActivity(), localFile + contest);
            // The saved copy is shown only for a plain, unfiltered load, because this file always
            // holds the full ranking and never search results.
            if (json != null && !isRefresh && searchStr.isEmpty()) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                reload(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Luego leer desde online, solo si corresponde el intervalo
            UserPreferences pref = new UserPreferences(activity);
            // The user id is read from preferences at request time and is not taken from the
            // userId field.
            String url = String.format(dataUrl, encodeQueryValue(contest), encodeQueryValue(pref.getUserId()), encodeQueryValue(searchStr));
            // A search result is kept apart from the whole ranking's file.
            String file = localFile + contest + (searchStr.isEmpty() ? "" : "search");
            // A refresh passes 0 as the interval; otherwise the fragment's interval is used. A
            // null return means no new data and leaves the list as it is.
            return DataUtils.refreshDataIfNeeded(getActivity(), url, file, (!isRefresh ? interval : 0));
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Si pudo leer datos online, recargar
            if (result != null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                reload(result);
                            } catch (Exception e) {
                                e.printStackTrace();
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
