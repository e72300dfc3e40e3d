/*
 * Binds monthly goal JSON objects to non-clickable rows and looks up each month's progress in the
 * progress map by the month's ID. A TOTAL of -1 switches to the points layout, which shows only
 * the accumulated amount. Any other month shows its goal, a two-part bar weighted by the
 * percentage reached, and either a percentage with the amount still missing or a success image.
 * That row is dimmed when the month has ended or its goal is zero.
 */
package com.alvivo.android.toptopteam.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.toptopteam.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgresoAdapter extends ArrayAdapter<JSONObject> {

    private static final int MAX_SIZE = 211;

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Keyed by month ID. A month without an entry counts as zero progress.
     */
    Map<String, JSONObject> progress;

    public ProgresoAdapter(Activity context, JSONObject[] data, Map<String, JSONObject> progress) {
        super(context, R.layout.row_progreso, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_progreso;
        this.data = data;
        this.progress = progress;
    }

    /**
     * Every row reports itself as disabled, so the list does not treat the rows as clickable
     * items.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ProgressHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ProgressHolder();

            holder.layoutNormal = (RelativeLayout) row.findViewById(R.id.layoutNormal);
            holder.layoutPuntos = (RelativeLayout) row.findViewById(R.id.layoutPts);
            holder.fillup = (RelativeLayout) row.findViewById(R.id.fillup);
            holder.oposedFillup = (RelativeLayout) row.findViewById(R.id.oposedFillup);
            holder.percentLabel = (TextView) row.findViewById(R.id.percentLabel);
            holder.totalLabel = (TextView) row.findViewById(R.id.totalLabel);
            holder.fechaLabel = (TextView) row.findViewById(R.id.fechaLabel);
            holder.faltaLabel = (TextView) row.findViewById(R.id.faltaLabel);
            holder.exitoImg = (ImageView) row.findViewById(R.id.exitoImg);
            holder.fondo = (ImageView) row.findViewById(R.id.imageFondo);
            holder.fechaLabelPts = (TextView) row.findViewById(R.id.fechaLabelPts);
            holder.percentLabelPts = (TextView) row.findViewById(R.id.percentLabelPts);
            holder.fondoPts = (ImageView) row.findViewById(R.id.imageFondoPts);

            row.setTag(holder);
        } else {
            holder = (ProgressHolder) row.getTag();
        }

        JSONObject newMonth = data[position];

        try {
            long monthTotal = Long.parseLong(newMonth.getString("TOTAL"));

            // May be null when no progress has been recorded for this month.
            JSONObject progressMonth = progress.get(newMonth.getString("ID"));

            // A total of -1 marks a points-only month
            if (monthTotal == - 1) {
                holder.layoutNormal.setVisibility(View.GONE);
                holder.layoutPuntos.setVisibility(View.VISIBLE);

                String fecha = newMonth.getString("TEXTO_FECHA");

                // The points total is parsed as an int and stays 0 when the month has no progress
                // entry.
                int usedPoints = 0;
                if (progressMonth != null) {
                    usedPoints = Integer.parseInt(progressMonth.getString("TOTAL"));
                }

                holder.fechaLabelPts.setText(fecha);

                DecimalFormat kformatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                // US-locale grouping with commas and no decimals; for example, 1234567 formats as
                // "1,234,567".
                kformatter.applyPattern("#,###,###,###");

                String usedLabel = kformatter.format(usedPoints) + " " + newMonth.getString("UNIDAD");

                holder.percentLabelPts.setText(usedLabel);

            } else {
                holder.layoutNormal.setVisibility(View.VISIBLE);
                holder.layoutPuntos.setVisibility(View.GONE);

                String vigencia = newMonth.getString("FINAL");
                String fecha = newMonth.getString("TEXTO_FECHA");

                String color = newMonth.getString("COLOR");

                // Hidden on every bind and shown again only when the goal is reached.
                holder.exitoImg.setVisibility(View.INVISIBLE);

                long totalLocal = 0;
                if (progressMonth != null) {
                    totalLocal = Long.parseLong(progressMonth.getString("TOTAL"));
                }

                // A non-empty COLOR is parsed as a color string such as "#RRGGBB". An empty one
                // falls back to the AppColors month color.
                if (!color.isEmpty())
                    holder.fillup.setBackgroundColor(Color.parseColor(color));
                else holder.fillup.setBackgroundColor(AppColors.getColorMes());

                holder.fechaLabel.setText(fecha);

                // A goal of 0 shows "-". A goal below one million is shown grouped, so 250000
                // becomes "250,000". A larger goal is divided by one million and shown with up to
                // two decimals plus "M", so 2500000 becomes "2.5M".
                if (monthTotal == 0) {
                    holder.totalLabel.setText("-");
                } else if (monthTotal < 1000000) {

                    DecimalFormat kformatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    kformatter.applyPattern("#,###,###,###.##");
                    kformatter.setMaximumFractionDigits(2);

                    holder.totalLabel.setText(kformatter.format(monthTotal));
                } else {

                    DecimalFormat kformatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    kformatter.applyPattern("#,###,###,###.##");
                    kformatter.setMaximumFractionDigits(2);

                    double fMonetario = monthTotal;
                    fMonetario = fMonetario / 1000000.0d;

                    holder.totalLabel.setText(kformatter.format(fMonetario) + "M");
                }

                // Computed in doubles and truncated, so 750 of 1000 gives 75 and 1999 of 2000
                // gives 99. With a zero goal the division gives NaN or infinity, and the branch
                // below replaces the result with 0.
                int percent = (int) (((double) totalLocal * 100) / ((double) monthTotal));

                // The amount still missing is only shown in the partial-progress branch below.
                long faltante = monthTotal - totalLocal;

                if (monthTotal == 0) {
                    holder.percentLabel.setVisibility(View.VISIBLE);
                    holder.faltaLabel.setVisibility(View.VISIBLE);
                    holder.percentLabel.setText("0%");
                    holder.faltaLabel.setText("");

                    percent = 0;
                } else if (percent >= 100) {
                    holder.percentLabel.setVisibility(View.INVISIBLE);
                    holder.faltaLabel.setVisibility(View.INVISIBLE);
                    holder.exitoImg.setVisibility(View.VISIBLE);

                    percent = 100;
                } else {

                    DecimalFormat kformatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    kformatter.applyPattern("#,###,###,###.##");

                    holder.percentLabel.setVisibility(View.VISIBLE);
                    holder.faltaLabel.setVisibility(View.VISIBLE);

                    holder.percentLabel.setText(percent + "%");

                    // The unit follows the number with no space, unlike the points label. For
                    // example, 250 still missing formats as "Falta: 250" followed by the unit.
                    String faltaLabel = "Falta: " + kformatter.format(faltante) + newMonth.getString("UNIDAD");
                    holder.faltaLabel.setText(faltaLabel);
                }

                // A zero width with weights percent and 100 - percent splits the parent
                // LinearLayout between the two parts; for example, 75 gives a 75:25 split. Each
                // part keeps its current height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, holder.fillup.getLayoutParams().height, percent);
                holder.fillup.setLayoutParams(layoutParams);

                layoutParams = new LinearLayout.LayoutParams(0, holder.oposedFillup.getLayoutParams().height, (100 - percent));
                holder.oposedFillup.setLayoutParams(layoutParams);

                float alpha = 1.0f;

                // FINAL parses to midnight at the start of that day, so the row dims from the
                // start of its final day. A parse failure keeps full opacity.
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date fechaFinal = formatoDelTexto.parse(vigencia);
                    if (fechaFinal.before(new Date()))
                        alpha = 0.3f;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A month with a zero goal is always dimmed, whatever its date.
                if (monthTotal == 0) {
                    alpha = 0.3f;
                }

                holder.fondo.setAlpha(alpha);
                holder.fillup.setAlpha(alpha);
                holder.totalLabel.setAlpha(alpha);
                holder.percentLabel.setAlpha(alpha);
                holder.fechaLabel.setAlpha(alpha);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    public class ProgressHolder {
        RelativeLayout fillup;
        RelativeLayout oposedFillup;
        RelativeLayout layoutNormal;
        RelativeLayout layoutPuntos;
        TextView percentLabel;
        TextView percentLabelPts;
        TextView faltaLabel;
        TextView totalLabel;
        TextView fechaLabel;
        TextView fechaLabelPts;
        ImageView exitoImg;
        ImageView fondo;
        ImageView fondoPts;
    }
}
