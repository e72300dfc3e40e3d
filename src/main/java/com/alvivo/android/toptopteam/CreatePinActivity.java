/*
 * Collects a PIN and its confirmation, requires both policy checkboxes, stores the PIN locally and
 * registers the user with the server using the name, ID, email and company already kept in
 * UserPreferences. next runs the checks and starts the request. responseHandler reads the reply,
 * saves the returned user id, sends the device registration id with a handler that ignores its
 * reply, and replaces the task with MainActivity. Both callbacks of responseHandler dismiss the
 * progress dialog that next opens, so next must run before either fires.
 */
package com.alvivo.android.toptopteam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreatePinActivity extends AppCompatActivity {

	ProgressDialog progress;
	Activity context;
	EditText pinField;
	EditText confirmField;

	/**
	 * Both start false and flip on each tap of their checkbox image; next refuses to submit until
	 * both are true.
	 */
	private boolean termsChecked;
	private boolean privacyChecked;

	/**
	 * Replaced each time a policy dialog opens, so the page-finished callback hides the bar of the
	 * latest dialog.
	 */
	private ProgressBar termsBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_pin);

		// Set general actionbar config
		UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);

		context = this;
		pinField = (EditText) findViewById(R.id.campoPin);
		confirmField = (EditText) findViewById(R.id.campoConfirm);

		// Set touch event to scape layouts
		findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

				// Returning false leaves the touch unconsumed, so the layout still handles it
				// after the keyboard is hidden.
				return false;
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: empty fields, mismatch, length
	 * under 4, then terms, then privacy. For example "123" typed twice passes the match check but
	 * fails on length, while "1234" and "1243" fail on the mismatch first.
	 */
	public void next(View v) {
		String pin = pinField.getText().toString();
		String confirmation = confirmField.getText().toString();
		if (pin.isEmpty() || confirmation.isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
			return;
		}
		if (!pin.equals(confirmation)) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.alert_confirm_match);
			return;
		}
		if (pin.length() < 4) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.alert_pin_minimum);
			return;
		}
		if (!termsChecked) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.terms_accept_msg);
			return;
		}
		if (!privacyChecked) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.privacy_accept_msg);
			return;
		}
		// The PIN is saved before the server answers, so it stays stored even if registration
		// fails.
		UserPreferences shared = new UserPreferences(this);
		shared.savePin(pin);

		progress = UiUtils.showSendingDataDialog(this);

		ServerClient.registrar(
				shared.getNombre(),
				shared.getCedula(),
				shared.getEmail(),
				shared.getCompany(),
				pin,
				responseHandler);
	}

	public void back(View v){
		finish();
	}

	public void checkTerms(View button) {
		termsChecked = !termsChecked;
		int imgId = termsChecked ? R.drawable.checkbox_on2 : R.drawable.checkbox_off2;
		((ImageButton) button).setImageResource(imgId);
	}

	public void checkPrivacy(View button) {
		privacyChecked = !privacyChecked;
		int imgId = privacyChecked ? R.drawable.checkbox_on2 : R.drawable.checkbox_off2;
		((ImageButton) button).setImageResource(imgId);
	}

	/**
	 * Terms dialog
	 */
	public void showTerms(View button) {
		showPolicyWithUrl(R.string.TERMS_AND_CONDS_URL);
	}

	public void showPrivacy(View v) {
		showPolicyWithUrl(R.string.PRIVACY_POLICY_URL);
	}

	/**
	 * Inflates a fresh dialog layout on each call, loads the URL held in the string resource into
	 * its WebView and shows a spinner until the page finishes; the dialog's only button just
	 * closes it.
	 */
	private void showPolicyWithUrl(int urlId) {
		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater();
		View content = inflater.inflate(R.layout.alert_dialog_terms, null);

		// Get the container
		WebView termsWebView = (WebView) content.findViewById(R.id.termsWebView);
		termsBar = (ProgressBar) content.findViewById(R.id.termsProgress);

		// Show progress
		termsBar.setVisibility(View.VISIBLE);

		// Load the page and hide progress when it finishes
		termsWebView.loadUrl(getString(urlId));
		termsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				termsBar.setVisibility(View.GONE);
			}
		});

		new AlertDialog.Builder(CreatePinActivity.this)
				.setPositiveButton(getString(R.string.ok_label), null)
				.setView(content)
				.create()
				.show();
	}


	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
			progress.dismiss();

			// When validateResponse returns false nothing more happens here, and the progress
			// dialog is already gone.
			if (!ServerClient.validateResponse(context, responseBytes))
				return;

			try {
				String responseString = new String(responseBytes, "UTF-8");
				JSONObject callback = new JSONObject(responseString);

				UserPreferences shared = new UserPreferences(context);

				// A missing USER_ID throws and is caught below. The user then stays on this screen
				// with the server error message.
				String userId = callback.getString("USER_ID");
				shared.saveUserId(userId);

				// Register device id
				try {
					// The reply to this call goes to noHandler and is ignored, so navigation does
					// not wait on it.
					ServerClient.sendDeviceId(callback.getString("USER_ID"), shared.getRegId(), noHandler);

					Intent menuIntent = new Intent(context, MainActivity.class);
					// Clearing the task removes this screen and the ones before it, so going back
					// from the menu does not return to registration.
					menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(menuIntent);

					finish();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
			catch (Exception e){
				e.printStackTrace();
				UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			progress.dismiss();
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
		}
	};

	/**
	 * Empty callbacks for a request whose outcome is not used here.
	 */
	AsyncHttpResponseHandler noHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {}
	};
}
