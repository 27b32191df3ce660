/*
 * Renders queue entries as list rows from parallel string arrays supplied through updateData. Each
 * row shows the number, name, phone and note, tints its background by book mode and colors a
 * status dot by status code. It also derives a short number and a two-digit prefix from the queue
 * number. A long press on a row that has a name opens PopUpTransferPanggil with those derived
 * values. getCount follows the nama array, so every other array must be at least that long.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.helper.StringUtil;

class CustomListAntrian extends BaseAdapter {
    public static String[] content;
    private String[] nama, no_antrian, mobile_no, status, note;
    private final Context context;
    /**
     * nomor_antrian, nomor_antri and jam are work arrays sized to nama in updateData and filled
     * per position in getView, so a row's long-press extras exist only after that row has been
     * drawn.
     */
    private String apikey, id_layanan, book_mode, nomor_antrian[], nomor_antri[];
    private int jml_nomor[];
    private String jam[];
    private final LayoutInflater inflater;
    private final Activity activity;
    /**
     * Static and overwritten by every getView call, so it holds the indicator of the most recently
     * built row across all instances.
     */
    public  static RelativeLayout tstatus ;
    CustomListAntrian(LihatAntrian antrian, final Activity activity) {
        this.context = antrian;
        this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Stores the caller's arrays as given and reallocates the derived arrays to nama's length;
     * nama must not be null here, because its length is read.
     */
    public void updateData(String apikey, String id_layanan, String[] no_antrian, String[] nama, String[] mobile_no,
                    String[] status, String[] note, String book_mode) {
        this.apikey = apikey;
        this.id_layanan = id_layanan;
        this.no_antrian = no_antrian;
        this.nama = nama;
        this.mobile_no = mobile_no;
        this.status = status;
        this.book_mode = book_mode;
        this.note = note;
        nomor_antri = new String[nama.length];
        nomor_antrian = new String[nama.length];
        jml_nomor = new int[nama.length];
        jam = new String[nama.length];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero before the first updateData.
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
        // A new row is inflated on each call and convertView is not reused, so no view state
        // carries from one row to another.
        final View view = inflater.inflate(R.layout.custom_list_antrian, null);
        final TextView tno_antrian = (TextView) view.findViewById(R.id.textView_no_antrian);
        final TextView tnama = (TextView) view.findViewById(R.id.textView_list_antrian_nama);
        final TextView tmobile_no = (TextView) view.findViewById(R.id.textView_mobile_no);
        tstatus = (RelativeLayout) view.findViewById(R.id.circle_indicator);
        final RelativeLayout background = (RelativeLayout) view.findViewById(R.id.base_layout);
        final TextView tnote = (TextView) view.findViewById(R.id.textView_note);

        assert tno_antrian != null;
        assert tnama != null;
        assert tmobile_no != null;
        assert tstatus != null;
        assert background != null;
        assert tnote != null;

        // A note equal to the text "null" is shown as "-"; any other text is passed as it is to
        // the note_prefix format string.
        if(note[position].equals("null")){
            tnote.setText(context.getString(R.string.note_prefix,"-"));
        }else{
            tnote.setText(context.getString(R.string.note_prefix,note[position]));
        }

        // Book mode "1" gets the grey200 background, and any other value gets grey300.
        if(book_mode.equals("1")){
            background.setBackgroundColor(context.getResources().getColor(R.color.colorGrey200));
        }
        else{
            background.setBackgroundColor(context.getResources().getColor(R.color.colorGrey300));
        }
        tno_antrian.setText(no_antrian[position]);
        tnama.setText(nama[position]);
        tmobile_no.setText(mobile_no[position]);
        // Only codes "1", "10" and "13" set a grey, green or red dot; any other code leaves the
        // layout's own background.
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
        // Only the digits of the queue number are kept. With more than 3 digits, the first two
        // become jam and the rest without leading zeros becomes nomor_antri, e.g. "1005" gives
        // jam "10" and nomor_antri "5", "1012" gives "12". With 3 or fewer digits leading zeros
        // are dropped, e.g. "007" gives "7".
        // A number with no digits makes parseInt throw NumberFormatException.
        nomor_antrian[position] = no_antrian[position].replaceAll("[\\D]","");
        jml_nomor[position] = nomor_antrian[position].length();
        if (jml_nomor[position] > 3) {
            jam[position] = nomor_antrian[position].substring(0, 2);
            nomor_antri[position] = String.valueOf(Integer.parseInt(nomor_antrian[position].substring(2)));
        }else{
            jam[position] = "";
            nomor_antri[position] = String.valueOf(Integer.parseInt(nomor_antrian[position]));
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The check reads the displayed name, so a row with an empty or whitespace-only
                // name gives a toast instead of opening the popup.
                if (StringUtil.isBlank(tnama.getText().toString())) {
                    Toast.makeText(context, context.getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();

                } else {
                    Intent popup = new Intent(context, PopUpTransferPanggil.class);
                    // Identifies the launching screen to the popup as CustomListAntrian.
                    popup.putExtra("activity", "CustomListAntrian");
                    popup.putExtra("apikey", apikey);
                    popup.putExtra("id_layanan", id_layanan);
                    popup.putExtra("mobile_no", mobile_no[position]);
                    popup.putExtra("nomor_antri", nomor_antri[position]);
                    popup.putExtra("jam", jam[position]);
                    context.startActivity(popup);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        return view;
    }
}
