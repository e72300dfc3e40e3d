/*
 * Lets the user send an invoice value and an amount for the current contest, with both field
 * labels and the logo taken from the contest JSON. The button runs facturar, which hides the
 * keyboard, requires an amount and asks for confirmation. Accepting opens a progress dialog and
 * starts an asynchronous request whose reply goes to the shared responseHandler. The progress
 * dialog is held in a field so the handler can dismiss it, and the fields are cleared only after a
 * reply that validates and parses.
 */
package com.alvivo.android.toptopteam.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvivo.android.toptopteam.ContestActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.ui.UrlImageView;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FacturarFragment extends BaseFragment {
	
	private UrlImageView contestLogo;
	private TextView facturaLabel;
	private EditText facturaField;
	private EditText montoField;
	private TextView montoLabel;
	private View rootView;

	/**
	 * Created when the user accepts the confirmation. It is dismissed by the response handler, or
	 * at once if the contest ID can't be read.
	 */
	private ProgressDialog progress;
	/**
	 * Contest JSON last passed to refresh; its ID is read when the invoice is sent.
	 */
	private JSONObject data;
	private ImageCache imageCache;
	/**
	 * Kept in a field so the cancel button's listener can dismiss the dialog it belongs to.
	 */
	private AlertDialog confirmDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_facturar, container, false);
		
		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		facturaLabel = (TextView) rootView.findViewById(R.id.facturaLabel);
		facturaField = (EditText) rootView.findViewById(R.id.facturaField);
		montoField = (EditText) rootView.findViewById(R.id.montoField);
		montoLabel = (TextView) rootView.findViewById(R.id.montoLabel);
		
		Button facturarButton = (Button) rootView.findViewById(R.id.facturarButton); 
		facturarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// facturar ignores its view argument, so null is passed.
				facturar(null);
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any touch on the background hides the soft keyboard. Returning false leaves the touch
		// unconsumed.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide the keyboard 
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				return false;
			}
		});

		// Keeps the keyboard from opening on its own when the window gets focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The host activity must be a ContestActivity or this cast throws.
		ContestActivity ca = (ContestActivity) getActivity();
		data = ca.getData();
		imageCache = ca.getImageCache();
		
		refresh(data, imageCache);
	}

	@Override
	public void refresh(JSONObject data, ImageCache imageCache) {
		// Stored so a later send uses this contest's ID rather than the previous one.
		this.data = data;
		this.imageCache = imageCache;
		try {
			UiUtils.loadImageUrl(imageCache, contestLogo, data.getString("LOGO"));
			montoLabel.setText(data.getString("TIPO_MONTO"));
			montoField.setText("");
			facturaLabel.setText(data.getString("TIPO_FACTURA"));
			facturaField.setText("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void facturar(View v) {
		// Captured as final so the dialog listener sends exactly the values shown in the
		// confirmation.
		final String factura = facturaField.getText().toString();
		final String monto = montoField.getText().toString();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

		// Only the amount is required; an empty invoice value is confirmed and sent as an empty
		// string.
		if(monto.isEmpty()){
			UiUtils.showErrorAlert(getActivity(), R.string.alerta, R.string.debe_llenar_los_campos);
			return;
		}

		// Each line pairs a label set from the contest data with the typed value, e.g. an amount
		// label "Monto" and input "150" give "  - Monto: 150".
		String confirmMsg = "Por favor verifique que los datos introducidos sean los correctos.\n" +
				"  - " + facturaLabel.getText() + ": " + factura + "\n" +
				"  - " + montoLabel.getText() + ": " + monto;

		confirmDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.verifique)
		.setMessage(confirmMsg)
		.setCancelable(true)
		.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progress = UiUtils.showSendingDataDialog(getActivity());
				try {
					UserPreferences prefs = new UserPreferences(getActivity());
					// The request is asynchronous; its outcome arrives in responseHandler, which
					// closes the progress dialog.
					ServerClient.facturar(data.getString("ID"), prefs.getUserId(), factura, monto, responseHandler);
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached only when the contest has no ID, so no request is running and the
					// dialog has to be closed here.
					progress.dismiss();
					UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.server_error_msg);
				}
			}
		})
		.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * Shared by every send. Each callback first dismisses the progress dialog opened when the user
	 * accepted.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progress.dismiss();
			// When validateResponse returns false, nothing further happens here.
			if(!ServerClient.validateResponse(getActivity(), responseBody))
				return;

			try {
				String str = new String(responseBody, "UTF-8"); 

				// The body is parsed only as a check. If parsing throws, the exception is printed,
				// and neither the dialog nor the clearing happens.
				new JSONObject(str);
				UiUtils.showInfoDialog(getActivity(), R.string.felicidades, R.string.meta_cerca);
				// Cleared only after a successful reply, so a failed send keeps the typed values
				// for another try.
				facturaField.setText("");
				montoField.setText("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			progress.dismiss();
			// Every HTTP failure, whatever its status code, shows the same generic server error.
			UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.server_error_msg);
		}
	};
}
