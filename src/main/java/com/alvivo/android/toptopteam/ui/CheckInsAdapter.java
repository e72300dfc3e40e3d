/*
 * Binds check-in records, an array of JSON objects, to row_checkin list rows. It reuses recycled
 * rows through a CheckInHolder stored in the row tag. Each row shows name, contact, type, date and
 * comment. When the record has attachments, a button opens a dialog that loads them as images into
 * a JsonContentScrollView.
 */
package com.alvivo.android.toptopteam.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.toptopteam.CheckInListActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JsonContentScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInsAdapter extends ArrayAdapter<JSONObject> {

    int layoutResourceId;

    CheckInListActivity context;
    /**
     * Holds -1 when no row is selected; setSelectedPosition switches it between a position and -1.
     */
    public int selectedPosition = -1;
    public JSONObject[] data = null;

    public CheckInsAdapter(CheckInListActivity context, JSONObject[] data) {
        super(context, R.layout.row_checkin, data);
        this.context = context;
        this.data = data;
        layoutResourceId = R.layout.row_checkin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CheckInHolder holder = null;

        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // saved in their tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CheckInHolder();
            holder.nombre = (TextView) row.findViewById(R.id.name_label);
            holder.fecha = (TextView) row.findViewById(R.id.fecha_label);
            holder.tipo = (TextView) row.findViewById(R.id.tipo_label);
            holder.comentario = (TextView) row.findViewById(R.id.comentario_label);
            holder.contacto = (TextView) row.findViewById(R.id.contacto_label);
            holder.attachment = (ImageButton) row.findViewById(R.id.btn_attachment);

            row.setTag(holder);
        }
        else {
            holder = (CheckInHolder) row.getTag();
        }

        // The local variable shadows the data field and holds only this position's record.
        final JSONObject data = this.data[position];
        try {
            // If any key is missing, getString throws and the fields after it keep what the
            // recycled row showed before.
            holder.nombre.setText(data.getString("NOMBRE"));
            holder.contacto.setText(data.getString("CONTACTO"));
            holder.tipo.setText(data.getString("TIPO"));
            holder.fecha.setText(data.getString("FECHA"));
            holder.comentario.setText(data.getString("COMENTARIO"));

            final JSONArray attachments = data.getJSONArray("ATTACHMENTS");
            // An empty ATTACHMENTS array hides the button, so only records with attachments offer
            // the dialog.
            holder.attachment.setVisibility(attachments.length() == 0 ? View.GONE : View.VISIBLE);
            // The listener is set again on every bind, so a recycled row opens the attachments of
            // the record it now shows.
            holder.attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachment(attachments);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * Calling with the selected position clears it. With selection 3, passing 3 gives -1 and
     * passing 5 gives 5.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = (selectedPosition==position?-1:position);
    }

    private static class CheckInHolder {
        TextView nombre;
        TextView contacto;
        TextView fecha;
        TextView tipo;
        TextView comentario;
        ImageButton attachment;
    }

    @Override
    public int getCount() {
        // The count comes from the data field, so every row index maps directly onto this array.
        return data.length;
    }

    private void showAttachment(JSONArray data) {
        LayoutInflater inflater = context.getLayoutInflater();
        View content = inflater.inflate(R.layout.alert_dialog_json, null);
        ScrollView scrollView = (ScrollView) content.findViewById(R.id.scrollView);

        // Each dialog gets its own new ImageCache built from the activity context.
        JsonContentScrollView jsonContentView = new JsonContentScrollView(context, scrollView, new ImageCache(context));
        jsonContentView.loadImages(data);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(context.getString(R.string.ok_label), null);
        builder.setView(content);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
