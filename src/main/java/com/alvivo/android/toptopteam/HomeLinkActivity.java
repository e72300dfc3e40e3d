/*
 * Opens a web page in a WebView, passing the stored user id and, when asked, the device location
 * as query parameters. The starting intent supplies the base url and the flags zoom and gps, each
 * on only when equal to "1". The chrome client routes file inputs on the page to a system picker,
 * keeping the page's callback in mUploadMessage or uploadMessage until onActivityResult hands the
 * chosen file back.
 */
package com.alvivo.android.toptopteam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvivo.android.toptopteam.utils.MyLocation;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import java.util.Locale;

public class HomeLinkActivity extends AppCompatActivity {

	private ProgressBar progress;
	/**
	 * Single-Uri callback set by the openFileChooser methods and answered in onActivityResult
	 * below Lollipop.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private Activity context;
	private final static int FILECHOOSER_RESULTCODE=1;
	public final static int REQUEST_SELECT_FILE=100;
	/**
	 * Multi-Uri callback from onShowFileChooser; at most one is held at a time.
	 */
	public ValueCallback<Uri[]> uploadMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_link);

		// Set general actionbar config and back button
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

		context = this;

		Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		boolean zoom_control = intent.getStringExtra("zoom").equals("1");

		final boolean usa_gps = intent.getStringExtra("gps").equals("1");

		final WebView webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		progress = (ProgressBar) findViewById(R.id.termsProgress);
        // Show progress
        progress.setVisibility(View.VISIBLE);
		// With gps on, nothing loads until a location arrives; loadUrl is posted with
		// runOnUiThread so it runs on the UI thread whatever thread calls gotLocation.
		if(usa_gps){
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
				@Override
				public void gotLocation(Location loc){

					if(loc==null){
						UiUtils.showErrorAlert(context, "ERROR","No se pudo obtener tu ubicaci\u00f3n. Asegurate que el GPS esta activado vuelve a intentar.");
						return;
					}

					UserPreferences shared = new UserPreferences(context);
					// Locale.ENGLISH keeps a dot as the decimal mark, and %f prints six decimals:
					// base url U, user 42 and location 10.5, -66.9 give
					// "U?android=1&user=42&lat=10.500000&lon=-66.900000".
					final String urlfinal = String.format(Locale.ENGLISH, "%s?android=1&user=%s&lat=%f&lon=%f",
							url,
							shared.getUserId(),
							loc.getLatitude(),
							loc.getLongitude());

					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(urlfinal);
						}
					});

				}
			};
			MyLocation myLocation = new MyLocation(this);

            try {
                myLocation.getLocation(context, locationResult);
            } catch (Exception e) {
                // Covers getLocation throwing at once; a null location later is handled in
                // gotLocation with the same message.
                UiUtils.showErrorAlert(context, "ERROR","No se pudo obtener tu ubicaci\u00f3n. Asegurate que el GPS esta activado vuelve a intentar.");
            }
		}
		else {
			UserPreferences shared = new UserPreferences(this);
			final String urlfinal = String.format("%s?android=1&user=%s", url, shared.getUserId());
			webView.loadUrl(urlfinal);
		}
		// The progress bar shown above is hidden when a page finishes; load errors are logged and
		// shown in a toast.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				System.out.println("URL:::"+failingUrl+" "+ description+" "+errorCode);
				Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_LONG).show();
			}
		});
		// Zoom controls and the wide viewport apply only when the zoom extra is "1".
		if(zoom_control) {
			webSettings.setSupportZoom(true);
			webSettings.setDisplayZoomControls(true);
			webSettings.setBuiltInZoomControls(true);

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		}
		webView.setWebChromeClient(new WebChromeClient(){

			protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// A callback still waiting is answered with null before it is replaced, so the
				// earlier request is not left open.
				if(uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}

				uploadMessage = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, REQUEST_SELECT_FILE);
				} catch (ActivityNotFoundException e) {
					uploadMessage = null;
					Toast.makeText(context.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}

			protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result is routed by API level as well as request code: from Lollipop on only
		// REQUEST_SELECT_FILE is handled and other codes are ignored; below it, any other code
		// shows a failure toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(requestCode == REQUEST_SELECT_FILE){
				if (uploadMessage == null)
					return;
				// parseResult yields null when the pick was cancelled, which the page receives as
				// no file.
				uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				uploadMessage = null;
			}
		}else {
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (null == mUploadMessage)
					return;
				// A cancelled pick or missing data passes null, so the page still gets an answer.
				Uri result = data == null || resultCode != RESULT_OK ? null
						: data.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;

			} else{
				Toast.makeText(context.getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
			}
		}
	}
}
