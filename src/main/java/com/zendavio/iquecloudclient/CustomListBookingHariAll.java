/*
 * Lists booking dates with their reservation counts and a load indicator, from lists and arrays
 * set through updateData. label_tanggal supplies the shown text and the row count, while tanggal,
 * jumlah_reservasi and status are read at the same position. Tapping a row opens either
 * ReservasiHari or ListBookingJamAll for that date, chosen by book mode, and finishes the hosting
 * ListBookingHariAll screen.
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

import java.util.ArrayList;

public class CustomListBookingHariAll extends BaseAdapter {
    /**
     * Start as empty lists so getCount returns zero before updateData; if updateData replaces them
     * with null, getCount also treats that as zero.
     */
    private ArrayList<String> label_tanggal = new ArrayList<>();
    private ArrayList<String> tanggal=new ArrayList<>();
    private int [] jumlah_reservasi, status;
    /**
     * Typed as the host activity so that the click handler can finish it after starting the next
     * screen.
     */
    private final ListBookingHariAll context;
    private final LayoutInflater inflater;
    private String apikey, id, book_mode;


    public CustomListBookingHariAll(ListBookingHariAll context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the given references; tanggal, jumlah_reservasi and status must each have an entry at
     * every index of label_tanggal.
     */
    public void updateData(String apikey, String id, ArrayList<String> label_tanggal, int[] jumlah_reservasi,
                    ArrayList<String> tanggal, String book_mode, int[] status) {
        this.apikey = apikey;
        this.id = id;
        this.label_tanggal = label_tanggal;
        this.jumlah_reservasi = jumlah_reservasi;
        this.book_mode = book_mode;
        this.tanggal = tanggal;
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (label_tanggal == null) ? 0 : label_tanggal.size();
    }

    @Override
    public Object getItem(int position) {

        return label_tanggal.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "ViewHolder", "NewApi"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.custom_list_antrian_hari, null);
        final TextView tanggal_text = (TextView)  view.findViewById(R.id.textview_list_antrian_hari_tanggal);
        final TextView jumlah_reservasi_text = (TextView) view.findViewById(R.id.textview_list_antrian_hari_jumlah_antrian);
        final ImageView image_indikator_antrian = (ImageView) view.findViewById(R.id.imageview_list_antrian_hari_indicator);
        final RelativeLayout layout_list_hari_all = (RelativeLayout) view.findViewById(R.id.relative_layout_list_hari_all);
        final LinearLayout background = (LinearLayout) view.findViewById(R.id.linearlayout_list_antrian);
        assert tanggal_text != null;
        assert jumlah_reservasi_text != null;
        assert image_indikator_antrian != null;
        assert layout_list_hari_all != null;

        // This lookup is null-checked rather than asserted, so a row layout without that view
        // still renders.
        if (background != null) {
            background.setBackgroundColor(context.getResources().getColor(R.color.colorGrey200));
        }
        tanggal_text.setText(label_tanggal.get(position));
        // Concatenating with "" turns the count into text; passing the int straight to setText
        // would make it be read as a resource id.
        String jumlah_reservasi_t = ""+jumlah_reservasi[position];
        jumlah_reservasi_text.setText(jumlah_reservasi_t);
        // Status 0 shows green, 1 shows yellow, and every other value shows red; for example, both
        // 2 and -1 give red.
        if (status[position] == 0) {
            image_indikator_antrian.setBackgroundColor(Color.GREEN);
        } else if (status[position] == 1) {
            image_indikator_antrian.setBackgroundColor(Color.YELLOW);
        } else {
            image_indikator_antrian.setBackgroundColor(Color.RED);
        }

        layout_list_hari_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Book mode "1" opens ReservasiHari and also passes book_mode, while any other
                // value opens ListBookingJamAll without it. Both send the raw tanggal entry, not
                // the label, as set_tanggal1.
                if (book_mode.equals("1")) {
                    Intent reservasi_hari = new Intent(context, ReservasiHari.class);
                    reservasi_hari.putExtra("api_key", apikey);
                    reservasi_hari.putExtra("id_layanan", id);
                    reservasi_hari.putExtra("set_tanggal1", tanggal.get(position));
                    reservasi_hari.putExtra("book_mode", book_mode);
                    context.startActivity(reservasi_hari);
                    // Finishing the host removes the date list from the back stack, so pressing
                    // back on the next screen does not return here.
                    context.finish();
                } else {
                    Intent lihat_jam = new Intent(context, ListBookingJamAll.class);
                    lihat_jam.putExtra("api_key", apikey);
                    lihat_jam.putExtra("id_layanan", id);
                    lihat_jam.putExtra("set_tanggal1", tanggal.get(position));
                    context.startActivity(lihat_jam);
                    context.finish();
                }

            }
        });
        return view;
    }
}
