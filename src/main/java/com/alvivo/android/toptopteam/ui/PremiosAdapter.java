/*
 * Binds prize JSON objects to rows that show a banner image loaded through the ImageCache passed
 * in. A row whose SIN_PREMIO value is "TRUE" hides its content. Any other row shows the BANNER_A
 * image at 30% alpha once its FINAL date has passed.
 */
package com.alvivo.android.toptopteam.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiosAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    ImageCache cache;

    public PremiosAdapter(Activity context, JSONObject[] data, ImageCache cache) {
        super(context, R.layout.row_premio, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_premio;
        this.data = data;
        this.cache = cache;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PremioHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PremioHolder();

            holder.openLayout = (RelativeLayout) row.findViewById(R.id.openLayout);
            holder.openImage = (TouchImageView) row.findViewById(R.id.imgPremioOpen);

            row.setTag(holder);
        } else {
            holder = (PremioHolder) row.getTag();
        }

        JSONObject premio = data[position];

        try {
            // Only the exact string "TRUE" hides the row. If the key is missing, the JSONException
            // skips all updates, and a recycled row keeps its previous visibility and image.
            String sinPremio = premio.getString("SIN_PREMIO");

            if ("TRUE".equals(sinPremio)) {
                holder.openLayout.setVisibility(View.GONE);

            } else {
                holder.openLayout.setVisibility(View.VISIBLE);

                String vigencia = premio.getString("FINAL");

                String url = premio.getString("BANNER_A");

                UiUtils.loadImageUrl(cache, holder.openImage, url);

                float alpha = 1.0f;

                // FINAL parses to midnight at the start of that day, so the banner dims from the
                // start of its final day onward.
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date fecha = formatoDelTexto.parse(vigencia);
                    if (fecha.before(new Date()))
                        alpha = 0.3f;

                } catch (Exception e) {
                    // If FINAL cannot be parsed, the alpha stays at 1.0 and the banner is shown at
                    // full opacity.
                    e.printStackTrace();
                }

                holder.openImage.setAlpha(alpha);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    public void setSelectedPosition(int pPosition, View pView) {
    }


    /**
     * Holds the banner container and image for one row, stored in the row's tag.
     */
    public class PremioHolder {
        RelativeLayout openLayout;
        TouchImageView openImage;
    }
}
