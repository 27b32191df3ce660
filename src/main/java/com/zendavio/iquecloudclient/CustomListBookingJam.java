/*
 * Expandable list adapter for the bookings of one day: each group is a time slot and each child is
 * one booking in that slot. updateData supplies parallel arrays indexed by group position, plus
 * one JSONArray of bookings per group. getGroupView colours a slot by its status code, and
 * getChildView parses the whole group's JSONArray on every call to fill a single booking row.
 * Tapping or long-pressing a booking runs AmbilDataCloud.callByBookCode on a new thread, stores
 * the result in the static content field and sets FragmentAdapter.click; a long press first opens
 * PopUpTransferPanggil. updateData must run before the list asks for counts, because the arrays
 * are null until then.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

class CustomListBookingJam extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private Context context;
    /**
     * Holds the result of the latest callByBookCode. It is static and is written from the
     * background threads started in the click handlers, so whatever reads it shares it across all
     * adapter instances.
     */
    public static String[] content;
    /**
     * jam_grup, status and reservasi are parallel arrays indexed by group position. The length of
     * jam_grup is the group count, so the other arrays and jsonArray2 must be at least as long.
     */
    private String[] jam_grup;
    private String[] status;
    private String[] reservasi;
    /**
     * Holds one array of booking objects per group. A null entry means the slot has no bookings.
     */
    private JSONArray[] jsonArray2;
    private String apikey;
    private String id_layanan;
    private Activity activity;


    /**
     * The LihatBookingJam is used as the Context for inflating views, reading resources and
     * starting activities. The separate activity is only handed to AmbilDataCloud.
     */
    CustomListBookingJam(LihatBookingJam context, Activity activity) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.activity= activity;

    }


    /**
     * Stores the caller's arrays by reference and calls notifyDataSetChanged, so the list redraws
     * from the new data.
     */
    public void updateData(final String apikey, final String id_layanan, final String[] jam_grup, final String[] reservasi, final String[] status, final JSONArray[] jsonArray2) {
        this.apikey = apikey;
        this.id_layanan = id_layanan;
        this.jam_grup = jam_grup;
        this.jsonArray2 = jsonArray2;
        this.reservasi = reservasi;
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return jam_grup.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null group entry counts as zero children, so that group cannot be expanded.
        if (jsonArray2[groupPosition] != null) {
            return jsonArray2[groupPosition].length();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they no longer match the same item after updateData reorders
        // data.
        return false;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int color;
        // Inflates a new row on every call and ignores convertView, so each row is built from
        // scratch.
        View view = inflater.inflate(R.layout.custom_list_antrian_jam, null);
        TextView tjam = (TextView) view.findViewById(R.id.textview_list_antrian_jam_waktu);
        TextView tjumlah = (TextView) view.findViewById(R.id.textview_list_antrian_hari_jumlah_antrian);
        ImageView istatus = (ImageView) view.findViewById(R.id.imageview_list_antrian_hari_indicator);

        assert tjam != null;
        assert tjumlah != null;

        // Status "0" gives green, "1" gives color_main2, and any other string gives red. A null
        // entry makes the string switch throw NullPointerException.
        switch (status[groupPosition]) {
            case "0":
                color = R.color.colorGreenA700;
                break;
            case "1":
                color = R.color.color_main2;
                break;
            default:
                color = R.color.colorRed500;
                break;
        }

        tjam.setText(jam_grup[groupPosition]);
        tjumlah.setText(reservasi[groupPosition]);

        istatus.setBackgroundColor(ContextCompat.getColor(context, color));

        return view;
    }

    @SuppressLint({"InflateParams", "NewApi"})
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.custom_list_antrian, null);
        final TextView tnama = (TextView) view.findViewById(R.id.textView_list_antrian_nama);
        TextView tnomor = (TextView) view.findViewById(R.id.textView_no_antrian);
        TextView ttelp = (TextView) view.findViewById(R.id.textView_mobile_no);
        final RelativeLayout rstatus_booking = (RelativeLayout) view.findViewById(R.id.circle_indicator);

        assert tnama != null;
        assert tnomor != null;
        assert ttelp != null;

        // With no bookings array for the group, the inflated row is returned with no text set and
        // no listeners attached.
        if (jsonArray2[groupPosition] != null) {
            int size2 = jsonArray2[groupPosition].length();
            final String[] nomor_pengantri = new String[size2];
            final String[] daftar_pengantri = new String[size2];
            final String[] telp_pengantri = new String[size2];
            final String[] status_booking = new String[size2];
            final String[] timestamp = new String[size2];
            final String[] jam = new String[size2];
            final String[] no_antrian = new String[size2];
            final String[] nomor_antrian = new String[size2];
            final int[] jml_nomor = new int[size2];
            JSONObject[] jsonObject2 = new JSONObject[size2];


            // Every child render re-parses all objects in the group, not only childPosition. If a
            // key is missing, the JSONException is logged; fields read before that key stay set
            // and later ones stay null for that index.
            for (int i = 0; i < size2; i++) {
                try {
                    if (jsonArray2[groupPosition].getJSONObject(i) != null) {
                        jsonObject2[i] = jsonArray2[groupPosition].getJSONObject(i);
                        nomor_pengantri[i] = jsonObject2[i].getString("nomor_antrian");
                        daftar_pengantri[i] = jsonObject2[i].getString("nama");
                        telp_pengantri[i] = jsonObject2[i].getString("mobile_no");
                        status_booking[i] = jsonObject2[i].getString("status");
                        timestamp[i] = jsonObject2[i].getString("timestamp");
                    }

                } catch (JSONException e) {
                    Log.e("CustomListBookingJam1", e.getMessage());
                }

            }

            // If the status was not parsed, the row keeps its inflated text and background and the
            // number fields stay null.
            if (status_booking[childPosition] != null) {
                // Booking status "10" gives a green circle, "13" a red one, and anything else the
                // plain circle.
                switch (status_booking[childPosition]) {
                    case "10":
                        rstatus_booking.setBackground(context.getResources().getDrawable(R.drawable.custom_circle_green));
                        break;
                    case "13":
                        rstatus_booking.setBackground(context.getResources().getDrawable(R.drawable.custom_circle_red));
                        break;
                    default:
                        rstatus_booking.setBackground(context.getResources().getDrawable(R.drawable.custom_circle));
                        break;
                }

                tnama.setText(daftar_pengantri[childPosition]);
                tnomor.setText(nomor_pengantri[childPosition]);
                ttelp.setText(telp_pengantri[childPosition]);

                // Only digits are kept. With more than three digits, e.g. "0915", jam is "09" and
                // no_antrian is the rest without leading zeros, "15". With fewer, e.g. "007",
                // parseInt gives "7" and jam is empty. A number with no digits makes parseInt
                // throw NumberFormatException.
                nomor_antrian[childPosition] = nomor_pengantri[childPosition].replaceAll("[\\D]", "");
                jml_nomor[childPosition] = nomor_antrian[childPosition].length();

                if (jml_nomor[childPosition] > 3) {
                    jam[childPosition] = nomor_antrian[childPosition].substring(0, 2);
                    no_antrian[childPosition] = String.valueOf(Integer.parseInt(nomor_antrian[childPosition].substring(2)));

                } else {
                    jam[childPosition] = "";
                    no_antrian[childPosition] = String.valueOf(Integer.parseInt(nomor_antrian[childPosition]));
                }

            }

            // The click handler checks the name text on screen: a blank name shows a toast.
            // Otherwise it calls the cloud on a worker thread and resets the circle to plain on
            // the UI thread at once, without waiting for the call to finish.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtil.isBlank(tnama.getText().toString())) {
                        Toast.makeText(context, context.getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AmbilDataCloud ambilDataCloud = new AmbilDataCloud(activity);
                                // Both content and FragmentAdapter.click are written off the UI
                                // thread after the call returns, so readers may see them later
                                // than the tap.
                                content = ambilDataCloud.callByBookCode(apikey, id_layanan, telp_pengantri[childPosition], no_antrian[childPosition], jam[childPosition]);
                                FragmentAdapter.click = true;
                            }
                        }).start();
                        rstatus_booking.setBackground(context.getResources().getDrawable(R.drawable.custom_circle));
                    }

                }
            });

            // The long press uses the same blank-name check, then opens PopUpTransferPanggil with
            // the booking's phone, number and hour before making the same cloud call, but this one
            // sets click to false. Returning true consumes the event, so the normal click does not
            // also fire.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (StringUtil.isBlank(tnama.getText().toString())) {
                        Toast.makeText(context, context.getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();
                    } else {

                        Intent popup = new Intent(context, PopUpTransferPanggil.class);
                        popup.putExtra("activity", "CustomListBookingJam");
                        popup.putExtra("apikey", apikey);
                        popup.putExtra("id_layanan", id_layanan);
                        popup.putExtra("mobile_no", telp_pengantri[childPosition]);
                        popup.putExtra("nomor_antri", no_antrian[childPosition]);
                        popup.putExtra("jam", jam[childPosition]);

                        context.startActivity(popup);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AmbilDataCloud ambilDataCloud = new AmbilDataCloud(activity);
                                content = ambilDataCloud.callByBookCode(apikey, id_layanan, telp_pengantri[childPosition], no_antrian[childPosition], jam[childPosition]);
                                FragmentAdapter.click = false;
                            }
                        }).start();
                        rstatus_booking.setBackground(context.getResources().getDrawable(R.drawable.custom_circle));
                    }

                    return true;
                }
            });


        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable so the row click listeners above receive taps.
        return true;
    }



}
