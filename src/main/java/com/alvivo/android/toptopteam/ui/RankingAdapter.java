package com.alvivo.android.toptopteam.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.fragments.RankingFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds ranking entries to disabled list rows and uses the position for both the rank number and
 * the background. The first three positions each get their own background, and later rows
 * alternate between two. When isAdmin is set, each row shows a button that passes the entry's ID
 * to RankingFragment.showDetails.
 */
public class RankingAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    RankingFragment fragment;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Fixed for the adapter's lifetime and decides whether the details button is shown on every
     * row.
     */
    boolean isAdmin;

    public RankingAdapter(Activity context, RankingFragment fragment, JSONObject[] data, boolean isAdmin) {
        super(context, R.layout.row_ranking, data);
        this.context = context;
        this.fragment = fragment;
        this.layoutResourceId = R.layout.row_ranking;
        this.data = data;
        this.isAdmin = isAdmin;
    }

    /**
     * All rows report disabled, so the list does not treat them as clickable items.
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
        RankingHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RankingHolder();

            holder.fondo = (ImageView) row.findViewById(R.id.imageFondo);
            holder.posicionLabel = (TextView) row.findViewById(R.id.posicionLabel);
            holder.nombreLabel = (TextView) row.findViewById(R.id.nombreLabel);
            holder.montoLabel = (TextView) row.findViewById(R.id.montoLabel);
            holder.button = (Button) row.findViewById(R.id.button);

            row.setTag(holder);
        } else {
            holder = (RankingHolder) row.getTag();
        }

        JSONObject contender = data[position];

        try {
            // Made visible again on every bind because a recycled row last used for position 0 has
            // the number hidden.
            holder.posicionLabel.setVisibility(View.VISIBLE);

            // The first row hides its number and relies on its own background.
            if (position == 0) {
                holder.fondo.setImageResource(R.drawable.ranking1);
                holder.posicionLabel.setVisibility(View.INVISIBLE);
            } else if (position == 1) {
                holder.fondo.setImageResource(R.drawable.ranking2);
            } else if (position == 2) {
                holder.fondo.setImageResource(R.drawable.ranking3);
            } else {
                // From the fourth row on, an even index uses ranking_1 and an odd one uses
                // ranking_2. For example, position 3, shown as rank 4, gets ranking_2, and
                // position 4 gets ranking_1.
                if (position % 2 == 0)
                    holder.fondo.setImageResource(R.drawable.ranking_1);
                else holder.fondo.setImageResource(R.drawable.ranking_2);
            }

            // The rank comes only from the position, so data must already be in ranking order.
            holder.posicionLabel.setText("" + (position + 1));
            holder.nombreLabel.setText(contender.getString("NOMBRE"));
            holder.montoLabel.setText(contender.getString("MONTO"));

            holder.button.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

            if (isAdmin) {
                // The ID is captured for this bind, and the listener is replaced, so a recycled
                // button opens details for the entry it now shows.
                final String id = contender.getString("ID");

                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showDetails(id);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    public class RankingHolder {
        ImageView fondo;
        TextView posicionLabel;
        TextView nombreLabel;
        TextView montoLabel;
        Button button;
    }
}
