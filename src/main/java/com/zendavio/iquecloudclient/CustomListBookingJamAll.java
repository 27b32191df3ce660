/*
 * Flat list adapter over the time slots of one date; each row shows the slot label, its
 * reservation count and a status colour. Tapping a row opens ReservasiHari with book_mode "2" when
 * book_jam_today is set, and ReservasiJam otherwise. Both carry the api key, service id, date and
 * slot, and the hosting ListBookingJamAll is then finished. updateData must run before the list is
 * drawn, because getCount reads jam_grup.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomListBookingJamAll extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The context is typed as ListBookingJamAll rather than Context so the click handlers can call
     * finish on it.
     */
    private final ListBookingJamAll context;
    private String[] jam_grup;
    private String[] status;
    private String apikey;
    private String id;
    private String tanggal;
    @SuppressWarnings("FieldCanBeLocal")
    private String[] reservasi;

    /**
     * Picks which reservation screen a row tap opens.
     */
    private boolean book_jam_today;

    public CustomListBookingJamAll(ListBookingJamAll context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the arrays by reference. reservasi and status are read at the same index as jam_grup,
     * so they must be at least as long.
     */
    public void updateData(final String apikey, final String id, final String[] jam_grup, final String[] reservasi, final String[] status, final String tanggal, final boolean book_jam_today) {

        this.apikey = apikey;
        this.id = id;
        this.jam_grup = jam_grup;
        this.reservasi = reservasi;
        this.status = status;
        this.tanggal = tanggal;

        this.book_jam_today = book_jam_today;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jam_grup.length;
    }

    @Override
    public Object getItem(int position) {
        return jam_grup[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "ViewHolder", "NewApi"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored.
        View view = inflater.inflate(R.layout.custom_list_antrian_hari, null);
        TextView tanggal_text = (TextView) view.findViewById(R.id.textview_list_antrian_hari_tanggal);
        final TextView jumlah_reservasi_text = (TextView) view.findViewById(R.id.textview_list_antrian_hari_jumlah_antrian);
        ImageView image_indikator_antrian = (ImageView) view.findViewById(R.id.imageview_list_antrian_hari_indicator);
        RelativeLayout layout_list_hari_all = (RelativeLayout) view.findViewById(R.id.relative_layout_list_hari_all);
        LinearLayout background = (LinearLayout) view.findViewById(R.id.linearlayout_list_antrian);

        assert tanggal_text != null;
        assert jumlah_reservasi_text != null;
        assert image_indikator_antrian != null;
        assert layout_list_hari_all != null;

        // The grey background is applied only when the layout contains that LinearLayout; the
        // other views are asserted instead.
        if (background != null) {
            background.setBackgroundColor(context.getResources().getColor(R.color.colorGrey200));
        }


        tanggal_text.setText(jam_grup[position]);
        String jumlah_reservasi = reservasi[position];

        jumlah_reservasi_text.setText(jumlah_reservasi);


        // Status "0" gives green, "1" gives yellow, and anything else gives red. These are fixed
        // Color constants, not colour resources.
        switch (this.status[position]) {
            case "0":
                image_indikator_antrian.setBackgroundColor(Color.GREEN);
                break;
            case "1":
                image_indikator_antrian.setBackgroundColor(Color.YELLOW);
                break;
            default:
                image_indikator_antrian.setBackgroundColor(Color.RED);
                break;
        }

        // The flag is read when the row is drawn, so a row uses the value from the most recent
        // updateData that came before its render.
        if (book_jam_today) {
            layout_list_hari_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent reservasi_jam = new Intent(context, ReservasiHari.class);
                    reservasi_jam.putExtra("api_key", apikey);
                    reservasi_jam.putExtra("id_layanan", id);
                    reservasi_jam.putExtra("set_tanggal1", tanggal);
                    // position is captured as final, so each row sends its own slot label.
                    reservasi_jam.putExtra("set_jam1", jam_grup[position]);
                    reservasi_jam.putExtra("book_mode", "2");
                    context.startActivity(reservasi_jam);
                    // Finishing the list takes it off the back stack, so Back from the reservation
                    // screen does not return to it.
                    context.finish();
                }
            });
        } else {
            layout_list_hari_all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent reservasi_jam = new Intent(context, ReservasiJam.class);
                    reservasi_jam.putExtra("api_key", apikey);
                    reservasi_jam.putExtra("id_layanan", id);
                    reservasi_jam.putExtra("set_tanggal1", tanggal);
                    reservasi_jam.putExtra("set_jam1", jam_grup[position]);
                    context.startActivity(reservasi_jam);
                    context.finish();

                }
            });
        }

        return view;
    }

}
