/*
 * Binds an array of place JSON objects to list rows for CheckInActivity: a place with an "ID" is
 * shown as registered, with its contact and an edit button, and any other place shows only its
 * full name. setSelectedPosition toggles the selection, and getView acts on it while binding. A
 * selected registered row gets the selected background, while a selected unregistered row opens
 * the register dialog and clears the selection. Both the edit and the register dialog send their
 * request through ServerClient with savePlaceResponse, which calls refresh on a valid response and
 * loading(false) otherwise.
 */
package com.alvivo.android.toptopteam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.toptopteam.CheckInActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.utils.ServerClient;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Typed as CheckInActivity rather than Activity because the dialogs and the response handler
     * call its loading and refresh methods.
     */
    CheckInActivity context;
    int layoutResourceId;
    /**
     * Rows index this array directly instead of the adapter's internal list, and getCount reports
     * its length.
     */
    public JSONObject[] data;
    /**
     * -1 means no row is selected. setSelectedPosition toggles it, and getView resets it after
     * opening the register dialog.
     */
    public int selectedPosition = -1;

    /**
     * Static, so it is shared by every adapter instance and overwritten each time a dialog is
     * shown. The button handlers dismiss whatever dialog it refers to when they run.
     */
    private static AlertDialog confirmDialog;

    public PlacesAdapter(CheckInActivity context,  JSONObject[] data) {
        super(context, R.layout.row_lugar, data);

        this.context = context;
        this.layoutResourceId = R.layout.row_lugar;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row reuses the holder stored in its tag. A new row is inflated and its child
        // views are looked up once and cached in a holder.
        View row = convertView;
        PlaceHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PlaceHolder();

            holder.layout = (RelativeLayout) row.findViewById(R.id.rowLayout);
            holder.nombre = (TextView) row.findViewById(R.id.name_label);
            holder.fullNombre = (TextView) row.findViewById(R.id.full_name_label);
            holder.contactoTitle = (TextView) row.findViewById(R.id.contacto_title);
            holder.contacto = (TextView) row.findViewById(R.id.contacto_label);
            holder.registrado = (TextView) row.findViewById(R.id.registrado_label);
            holder.editar = (ImageButton) row.findViewById(R.id.btn_editar);

            row.setTag(holder);
        }
        else
        {
            holder = (PlaceHolder)row.getTag();
        }

        //RESET VIEWS
        holder.contactoTitle.setVisibility(View.GONE);
        // The reset is needed because a recycled row may last have shown a registered place;
        // without it, an unregistered row would keep that place's contact fields, edit button and
        // background.
        holder.contacto.setVisibility(View.GONE);
        holder.registrado.setVisibility(View.GONE);
        holder.editar.setVisibility(View.GONE);
        holder.nombre.setVisibility(View.GONE);
        holder.fullNombre.setVisibility(View.GONE);
        holder.layout.setBackgroundResource(R.drawable.place_unregistred);

        JSONObject place = data[position];

        try
        {
            // Both name labels get the text, and the branch below makes only one of them visible.
            // If NOMBRE is missing, getString throws, and the row stays in its reset, fully hidden
            // state.
            holder.nombre.setText(place.getString("NOMBRE"));
            holder.fullNombre.setText(place.getString("NOMBRE"));

            // The presence of an "ID" key is the only thing that marks a place as registered.
            if( place.has("ID") ) {
                holder.nombre.setVisibility(View.VISIBLE);
                holder.contactoTitle.setVisibility(View.VISIBLE);
                holder.contacto.setVisibility(View.VISIBLE);
                holder.registrado.setVisibility(View.VISIBLE);
                holder.editar.setVisibility(View.VISIBLE);

                holder.contacto.setText(place.optString("CONTACTO"));

                // The registered background is set first and replaced only when this row is the
                // selected one.
                holder.layout.setBackgroundResource(R.drawable.place_registred);
                if( selectedPosition == position )
                    holder.layout.setBackgroundResource(R.drawable.place_selected);

                // The listener is replaced on every bind, so a recycled button edits the place at
                // the current position and not the one it showed before.
                holder.editar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePlace(position);
                    }
                });

            }
            else {
                holder.fullNombre.setVisibility(View.VISIBLE);

                //SELECTING AN UNREGISTERED PLACE OPENS THE REGISTER DIALOG
                if( selectedPosition == position ) {
                    // The dialog opens during binding, so it appears when the selected row is
                    // drawn. Clearing the selection right away stops later rebinds of that row
                    // from opening it again.
                    registerPlace(selectedPosition);
                    selectedPosition = -1;
                }
            }

        } catch ( Exception e ) {
            // Any exception, not only a JSONException, ends binding early and leaves the row as
            // far as it was filled.
            e.printStackTrace();
        }

        return row;

    }

    /**
     * Selecting the same position twice clears the selection. For example, with 3 selected,
     * passing 3 gives -1 and passing 5 gives 5.
     */
    public void setSelectedPosition( int pPosition )
    {
        if( selectedPosition== pPosition )
            selectedPosition = -1;
        else selectedPosition = pPosition;
    }

    @Override
    public int getCount()
    {
        return data.length;
    }

    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById calls.
     */
    private static class PlaceHolder
    {
        RelativeLayout layout;

        TextView nombre;
        TextView fullNombre;
        TextView contactoTitle;
        TextView contacto;
        TextView registrado;
        ImageButton editar;
    }

    /**
     * Builds a vertical form with name and contact fields filled from the place at this position.
     * Accepting sends the place's ID with the edited values to ServerClient.updatePlace.
     */
    private void updatePlace( final int position ){

        //FILTERS
        InputFilter[] filters = new InputFilter[1];
        // A LengthFilter caps the text at 200 characters. The same filter array is given to both
        // inputs.
        filters[0] = new InputFilter.LengthFilter(200);

        //TEXT INPUT
        final EditText nombreInput = new EditText(context);
        nombreInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nombreInput.setBackgroundResource(R.drawable.rect_text_edit_gray);
        nombreInput.setFilters(filters);

        final EditText contactInput = new EditText(context);
        contactInput.setInputType(InputType.TYPE_CLASS_TEXT);
        contactInput.setBackgroundResource(R.drawable.rect_text_edit_gray);
        contactInput.setFilters(filters);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // The 20dp padding is converted to pixels for this screen's density before it is applied
        // to the sides and bottom.
        int margen20dp = UiUtils.dpToPx(context, 20);

        container.setPadding(margen20dp, 0, margen20dp, margen20dp);

        TextView textViewNombre = new TextView(context);
        textViewNombre.setText("Nombre : ");

        TextView textViewContacto = new TextView(context);
        textViewContacto.setText("Contacto : ");

        container.addView(textViewNombre);
        container.addView(nombreInput);
        container.addView(textViewContacto);
        container.addView(contactInput);

        final JSONObject place = data[position];

        //UPDATE INPUT
        try{
            // NOMBRE is read first, so if CONTACTO is missing the name field is still filled and
            // the contact field stays empty.
            nombreInput.setText(place.getString("NOMBRE"));
            contactInput.setText(place.getString("CONTACTO"));
        } catch( JSONException e ){
            e.printStackTrace();
        }

        // The dialog is stored in the static field before any button can be pressed, so the
        // handlers can dismiss it through that field.
        confirmDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.titulo_actualizar)
        .setMessage(R.string.mensaje_actualizar)
        .setCancelable(true)
        .setView(container)
        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    // If the place has no ID, getString throws, and neither loading nor the
                    // request starts, but the dialog is still dismissed.
                    String id = place.getString("ID");

                    String nombre = nombreInput.getText().toString();
                    String contacto = contactInput.getText().toString();

                    context.loading(true);
                    ServerClient.updatePlace(id, nombre, contacto, savePlaceResponse);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                confirmDialog.dismiss();
            }
        })
        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                confirmDialog.dismiss();
            }
        })
        .show();
    }

    /**
     * Shows a single text field for the contact. Accepting sends it to ServerClient.savePlace
     * together with the place's GOOGLE_ID, NOMBRE, LAT and LON and the company id from user
     * preferences.
     */
    private void registerPlace( final int selectedPos ){

        //FILTERS
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(200);

        UserPreferences pref = new UserPreferences(context);

        //TEXT INPUT
        final EditText input = new EditText(context);
        input.setFilters(filters);

        // The company id is read once, when the dialog is built, not when the button is clicked.
        final String idCompany = pref.getCompanyId();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackgroundResource(R.drawable.rect_text_edit_gray);

        confirmDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.titulo_registrar)
        .setMessage(R.string.mensaje_registrar)
        .setCancelable(true)
        .setView(input)
        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The place is read from whatever array data holds when the button is clicked.
                JSONObject place = data[selectedPos];

                try {

                    String idGoogle = place.getString("GOOGLE_ID");
                    String nombre = place.getString("NOMBRE");
                    String lat = place.getString("LAT");
                    String lon = place.getString("LON");

                    String contacto = input.getText().toString();
                    context.loading(true);

                    ServerClient.savePlace(idGoogle, nombre, lat, lon, contacto, idCompany, savePlaceResponse);

                }catch (JSONException e) {
                    e.printStackTrace();
                }
                confirmDialog.dismiss();
            }
        })
        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                confirmDialog.dismiss();
            }
        })
        .show();
    }

    /**
     * Shared by the update and register requests, so both end the same way.
     */
    AsyncHttpResponseHandler savePlaceResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // On a valid response the activity reloads through refresh, and this branch does not
            // call loading(false). An invalid response only turns loading off.
            if( ServerClient.validateResponse(context, responseBody) ) context.refresh();
            else context.loading(false);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A transport or HTTP failure shows a generic server error alert and stops the loading
            // state.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            context.loading(false);
        }
    };
}
