/*
 * Fills the contest list from an array of contest JSON objects, with optional extra rows around
 * it. When hasCheckIn is set, position 0 is a check-in button; when isAdmin is set, one trailing
 * position is a notifications button. getCount adds those rows, and getView shifts positions so
 * the rest map onto data. A tapped contest of type LINK opens HomeLinkActivity. Any other contest
 * opens ContestActivity, unless it requires accepting a policy that has not been accepted yet.
 */
package com.alvivo.android.toptopteam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.toptopteam.CheckInActivity;
import com.alvivo.android.toptopteam.ContestActivity;
import com.alvivo.android.toptopteam.HomeLinkActivity;
import com.alvivo.android.toptopteam.NotifsActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.utils.ImageCache;
import com.alvivo.android.toptopteam.utils.JsonContentScrollView;
import com.alvivo.android.toptopteam.utils.MyLocation;
import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * The full JSON passed to CheckInActivity and NotifsActivity as a string extra, apart from the
     * per-contest entries.
     */
    JSONObject rawData;
    ImageCache imageCache;
    boolean isAdmin;
    boolean hasCheckIn;

    public ContestAdapter(Activity context, JSONObject[] data, ImageCache imageCache, boolean isAdmin, boolean hasCheckIn, JSONObject rawData) {
        super(context, R.layout.row_contests, data);
        this.context = context;
        this.data = data;
        this.imageCache = imageCache;
        layoutResourceId = R.layout.row_contests;
        this.isAdmin = isAdmin;
        this.hasCheckIn = hasCheckIn;
        this.rawData = rawData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContestHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ContestHolder();
            holder.button = (UrlImageButton) row.findViewById(R.id.contestButton);
            holder.notifButton = (UrlImageButton) row.findViewById(R.id.notifButton);
            holder.checkInButton = (UrlImageButton) row.findViewById(R.id.checkInButton);
            holder.updatedLabel = (TextView) row.findViewById(R.id.updatedLabel);

            row.setTag(holder);
        } else {
            holder = (ContestHolder) row.getTag();
        }

        // Resets every view to the normal contest layout, because a recycled row may have been a
        // check-in or notifications row.
        holder.button.setVisibility(View.VISIBLE);
        holder.updatedLabel.setVisibility(View.VISIBLE);
        holder.notifButton.setVisibility(View.GONE);
        holder.checkInButton.setVisibility(View.GONE);
        holder.updatedLabel.setText("");

        if (hasCheckIn && position == 0) {
            holder.button.setVisibility(View.GONE);
            holder.updatedLabel.setVisibility(View.GONE);
            holder.checkInButton.setVisibility(View.VISIBLE);
            holder.checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CheckInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("data", rawData.toString());
                    context.startActivity(intent);
                }
            });
            return row;
        } else if (hasCheckIn)
            --position;

        // After the shift, the index equal to data.length is the extra admin row. In the example
        // above, position 4 shows the notifications button.
        if (isAdmin && position == data.length) {
            holder.button.setVisibility(View.GONE);
            holder.updatedLabel.setVisibility(View.GONE);
            holder.notifButton.setVisibility(View.VISIBLE);
            holder.notifButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NotifsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("data", rawData.toString());
                    context.startActivity(intent);
                }
            });
            return row;
        }

        final JSONObject contest = data[position];
        try {
            // An entry without TIPO is treated as a normal contest.
            if (contest.has("TIPO") && contest.getString("TIPO").equals("LINK")) {
                String logo = contest.getString("LOGO");
                final String url = contest.getString("URL");
                // ZOOM and GPS count as true only when they are the string "1"; these keys must
                // exist, or getString throws.
                final boolean zoom = contest.getString("ZOOM").equals("1");
                final boolean gps = contest.getString("GPS").equals("1");

                UiUtils.loadImageUrl(imageCache, holder.button, logo);
                holder.updatedLabel.setText("");
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasLocation = false;
                        // The location callback does nothing; only getLocation's boolean return
                        // decides whether the link opens.
                        if (gps) {
                            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                                @Override
                                public void gotLocation(Location location) {
                                    // nada
                                }
                            };
                            MyLocation myLocation = new MyLocation(context);
                            hasLocation = myLocation.getLocation(context, locationResult);
                        }
                        // Without GPS the link always opens; with GPS it opens only when
                        // getLocation returned true.
                        if (!gps || hasLocation) {
                            Intent intent = new Intent(context, HomeLinkActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", url);
                            intent.putExtra("zoom", zoom ? "1" : "0");
                            intent.putExtra("gps", gps ? "1" : "0");
                            context.startActivity(intent);
                        }
                    }
                });
                return row;
            } else {
                String logo = contest.getString("LOGO");
                String updated = contest.getString("UPDATED");
                // An empty UPDATED value leaves the label blank, as it was reset above.
                if (!updated.isEmpty())
                    holder.updatedLabel.setText("Updated: " + updated);

                UiUtils.loadImageUrl(imageCache, holder.button, logo);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Policy fields are read at tap time, so a missing key only stops that
                            // tap and is caught below.
                            final String politica = contest.getString("ACCEPT_POLITICA");
                            final String contestId = contest.getString("ID");
                            final UserPreferences prefs = new UserPreferences(context);
                            // The dialog appears only when ACCEPT_POLITICA is "1" and this contest
                            // id is not yet stored as accepted.
                            if (politica.equals("1") && !prefs.isAccPolitica(contestId)) {
                                LayoutInflater inflater = context.getLayoutInflater();
                                View content = inflater.inflate(R.layout.alert_dialog_json, null);
                                ScrollView scrollView = (ScrollView) content.findViewById(R.id.scrollView);

                                JsonContentScrollView jsonContentView = new JsonContentScrollView(context, scrollView, imageCache);
                                jsonContentView.loadContent(contest.getJSONArray("POLITICA"));

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Política del Concurso");
                                builder.setPositiveButton("ACEPTO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Accepting only stores the acceptance; the contest opens
                                        // on the next tap, when the check above passes.
                                        prefs.setAccPolitica(contestId);
                                    }
                                });
                                builder.setNegativeButton("CANCELAR", null);
                                builder.setView(content);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                Intent intent = new Intent(context, ContestActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("data", contest.toString());
                                context.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }


    private static class ContestHolder {

        UrlImageButton button;
        UrlImageButton notifButton;
        UrlImageButton checkInButton;
        TextView updatedLabel;
    }

    @Override
    public int getCount() {
        // Example: 3 contests with both flags give 5 rows: 1 check-in, 3 contests and 1
        // notifications row.
        int count = data.length;
        if (isAdmin) ++count;
        if (hasCheckIn) ++count;
        return count;
    }

}
