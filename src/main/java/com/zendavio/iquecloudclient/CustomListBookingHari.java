/*
 * Shows a day's bookings as list rows from four parallel string arrays set through updateData.
 * Each row reuses the queue-row layout, always on a grey200 background with the note area tinted
 * the same, and colors a status dot by status code. Rows carry no click handling.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomListBookingHari extends BaseAdapter{
    private String[] nama, no_antrian, mobile_no, status;
    private final Context context;
    private final LayoutInflater inflater;

    public CustomListBookingHari(LihatBookingHari booking) {
        this.context = booking;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Stores the arrays as given; getCount follows nama, so the other three must be at least as
     * long as nama.
     */
    public void updateData(String[] no_antrian, String[] nama, String[] mobile_no,
                    String[] status) {
        this.no_antrian = no_antrian;
        this.nama = nama;
        this.mobile_no = mobile_no;
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until updateData has supplied nama.
        return (nama == null) ? 0 : nama.length;
    }

    @Override
    public Object getItem(int position) {

        return nama[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "ViewHolder", "NewApi"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflated fresh on each call with no parent attached, and convertView is ignored.
        final View view = inflater.inflate(R.layout.custom_list_antrian, null);
        final TextView tno_antrian = (TextView) view.findViewById(R.id.textView_no_antrian);
        final TextView tnama = (TextView) view.findViewById(R.id.textView_list_antrian_nama);
        final TextView tmobile_no = (TextView) view.findViewById(R.id.textView_mobile_no);
        // Kept local to this row, unlike the static indicator field of the queue adapter.
        final RelativeLayout tstatus = (RelativeLayout) view.findViewById(R.id.circle_indicator);
        final LinearLayout background = (LinearLayout) view.findViewById(R.id.linearlayout_list_antrian);
        final TextView tnote = (TextView) view.findViewById(R.id.textView_note);
        assert background != null;
        assert tno_antrian != null;
        assert tnama != null;
        assert tmobile_no != null;
        assert tstatus != null;
        background.setBackgroundColor(context.getResources().getColor(R.color.colorGrey200));
        // The note view gets no text here; only its background is set to match the row.
        tnote.setBackgroundColor(context.getResources().getColor(R.color.colorGrey200));
        tno_antrian.setText(no_antrian[position]);
        tnama.setText(nama[position]);
        tmobile_no.setText(mobile_no[position]);
        // Codes "1", "10" and "13" give a grey, green or red dot; for example, status "10" shows
        // green, and any other code keeps the layout's default.
        switch (status[position]) {
            case "1" :
                tstatus.setBackground(context.getResources().getDrawable(R.drawable.custom_circle_grey));
                break;
            case "10" :
                tstatus.setBackground(context.getResources().getDrawable(R.drawable.custom_circle_green));
                break;
            case "13" :
                tstatus.setBackground(context.getResources().getDrawable(R.drawable.custom_circle_red));
                break;
            default:
                break;
        }
        return view;
    }
}
