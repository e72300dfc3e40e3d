/*
 * Renders notification history entries, an array of JSON objects, into row_notif list rows,
 * reusing each row's NotifHolder from its tag. Each row shows the date. Entries of type BANNER
 * show an image loaded from the URL in CONTENIDO, and all other types show CONTENIDO as text.
 */
package com.alvivo.android.toptopteam.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.toptopteam.NotifsHistoryActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.UiUtils;

import org.json.JSONObject;

public class NotifsAdapter extends ArrayAdapter<JSONObject> {

    NotifsHistoryActivity context;
    int layoutResourceId;

    public JSONObject[] data;
    ImageCache cache;

    public NotifsAdapter(NotifsHistoryActivity context, JSONObject[] data, ImageCache cache) {
        super(context, R.layout.row_notif, data);

        this.context = context;
        this.data = data;
        this.cache = cache;

        layoutResourceId = R.layout.row_notif;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NotifHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new NotifHolder();
            holder.layout = (RelativeLayout) row.findViewById(R.id.rowLayout);
            holder.titulo = (TextView) row.findViewById(R.id.titulo_label);
            holder.fecha = (TextView) row.findViewById(R.id.fecha_label);
            holder.texto = (TextView) row.findViewById(R.id.texto_label);
            holder.banner = (UrlImageView) row.findViewById(R.id.notif_image);

            row.setTag(holder);
        } else {
            holder = (NotifHolder) row.getTag();
        }

        // Hides all optional views first, because a recycled row may still show another entry's
        // banner or text.
        holder.titulo.setVisibility(View.GONE);
        holder.texto.setVisibility(View.GONE);
        holder.banner.setVisibility(View.GONE);

        final JSONObject data = this.data[position];
        try {
            holder.fecha.setText(data.getString("FECHA"));
            // Any TIPO other than "BANNER" falls through to the text layout.
            if ("BANNER".equals(data.getString("TIPO"))) {
                holder.banner.setVisibility(View.VISIBLE);
                // For banners, CONTENIDO holds the image URL, loaded through the shared cache.
                UiUtils.loadImageUrl(cache, holder.banner, data.getString("CONTENIDO"));
            } else {
                holder.titulo.setVisibility(View.VISIBLE);
                holder.texto.setVisibility(View.VISIBLE);
                holder.texto.setText(data.getString("CONTENIDO"));
            }
        } catch (Exception e) {
            // A missing key stops binding, so that row keeps the hidden state set above and shows
            // no banner or text.
            e.printStackTrace();
        }

        return row;
    }

    private static class NotifHolder {
        RelativeLayout layout;
        TextView titulo;
        TextView texto;
        TextView fecha;
        UrlImageView banner;
    }

    @Override
    public int getCount() {
        // The count comes from the public data field, so the list size follows this array.
        return data.length;
    }

}
