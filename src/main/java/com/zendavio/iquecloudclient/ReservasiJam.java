/*
 * Lets the user reserve a queue ticket for one service at a chosen date and hour, and shows how
 * many tickets remain for that slot and which number comes next. onCreate reads the api key and
 * service from the intent and requests the valid dates and hours. That response fills two
 * NumberPickers: the date picker, and the hour picker, whose hours come from the entries for the
 * selected date's weekday. The status of the current set_tanggal and set_jam is requested on
 * resume, after a date change and after the hour picker scrolls or settles. The booking button
 * sends a ticket request, and its result opens TiketReservasi only if it matches the slot still
 * selected. The picker callbacks write set_tanggal, set_jam and jam_grup, and every request and
 * started activity reads them.
 */
package com.zendavio.iquecloudclient;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.BluetoothService;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class ReservasiJam extends AppCompatActivity {
    /**
     * api_key, id_layanan and nama_layanan are read once from the launching intent and forwarded
     * to every request and started activity.
     */
    private String api_key;
    private String id_layanan;
    /**
     * set_jam and set_tanggal hold the current picker selection used by all status and ticket
     * requests. set_jam1 and set_tanggal1 are a selection handed in by the caller, or empty, and
     * only preselect the pickers when the valid dates arrive.
     */
    private String set_jam, set_jam1;
    private String set_tanggal, set_tanggal1;
    /**
     * Readable date label built by setTextTanggal from set_tanggal and forwarded to
     * LihatBookingJam and TiketReservasi.
     */
    private String text_tanggal;
    /**
     * Count of dates in the valid-dates response; bounds the loops that look up the weekday of
     * set_tanggal.
     */
    private int jumlah_tanggal;
    /**
     * Weekday names filled by index alongside the local date list in getvalidbookjamOnPost.
     */
    private ArrayList<String> hari = new ArrayList<>();
    /**
     * Weekday of the selected date, compared with each list_jam entry's "hari" to choose that
     * day's hours.
     */
    private String hari_select;
    private TextView tsisa_antrian, tnext_ticket;
    /**
     * Kept from the valid-dates response so the date picker's listener can rebuild the hours
     * without another request.
     */
    private JSONArray jam_array;
    private ProgressBar progressBar;
    private EditText edit_nama, edit_mobile_no;
    private String nama;
    private String mobile_no;
    /**
     * Every request is created as an inner task of this one helper, with a pre and post callback
     * pair from below.
     */
    private AsyncTaskBackground taskBackground;
    /**
     * Hour labels shown in the hour picker, passed to LihatBookingJam by the info button.
     */
    private String[] jam_grup;
    private String nama_layanan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the activity appear without first unlocking a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_reservasi_jam);
        HideStatusBar hideStatusBar = new HideStatusBar(this);
        hideStatusBar.dissable();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert getSupportActionBar() != null;
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_reservasi_jam);
        api_key = getIntent().getStringExtra("api_key");
        id_layanan = getIntent().getStringExtra("id_layanan");
        nama_layanan = getIntent().getStringExtra("nama_layanan");

        // Mespersiapkan parameter untuk kembali ke layanan jam
        if (getIntent().getExtras().containsKey("set_tanggal1") & getIntent().getExtras().containsKey("set_jam1")) {
            set_jam1 = getIntent().getStringExtra("set_jam1");
            set_tanggal1 = getIntent().getStringExtra("set_tanggal1");
        } else
            set_jam1 = set_tanggal1 = "";

        // Mempersiapkan component aktifitas
        tsisa_antrian = (TextView) findViewById(R.id.textview_reservasi_jam_jumlah_antrian);
        tnext_ticket = (TextView) findViewById(R.id.textview_reservasi_jam_nomor_berikut);
        edit_nama = (EditText) findViewById(R.id.edittext_reservasi_jam_nama);
        edit_mobile_no = (EditText) findViewById(R.id.edittext_reservasi_jam_no_telp);
        edit_mobile_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String nomor_temp = edit_mobile_no.getText().toString();
                // Stripping starts only when there are more than two characters, so "0" or "08"
                // stay. "081" becomes "81" and "6281" becomes "81", with one prefix removed per
                // edit.
                if (!nomor_temp.isEmpty() && nomor_temp.length() > 2) {
                    if (nomor_temp.charAt(0) == '0') {
                        nomor_temp = nomor_temp.substring(1);

                    } else if (("" + nomor_temp.charAt(0) + nomor_temp.charAt(1)).equals("62")) {
                        nomor_temp = nomor_temp.substring(2);
                    }

                    // Without a prefix to strip the text stays as typed, cursor included.
                    if (nomor_temp.equals(s.toString())) {
                        return;
                    }
                    // The listener is detached while the text is replaced, because setText would
                    // otherwise call afterTextChanged again from inside itself. The cursor is then
                    // put at the end of the new text.
                    edit_mobile_no.removeTextChangedListener(this);
                    edit_mobile_no.setText(nomor_temp);
                    edit_mobile_no.setSelection(nomor_temp.length());
                    edit_mobile_no.addTextChangedListener(this);
                }

            }
        });
        LinearLayout booking = (LinearLayout) findViewById(R.id.linearlayout_reservasi_jam_pesan);
        assert booking != null;

        taskBackground = new AsyncTaskBackground(this);

        // Mempersiapkan bluetooth setting, jika belum diatur maka buka aktifitas bluetooth setting,
        // untung menyesuaikan service bluetooth harus diaktifkan terlebih dahulu untuk bisa cetak
        // antrian.
        SharedPreferences print_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "setting_printer" defaults to false, so with printing off, booking needs no Bluetooth
        // connection.
        boolean print = print_prefs.getBoolean("setting_printer", false);
        // && binds tighter than ||, so booking is wired when the shared BluetoothService is
        // connected or printing is off. Otherwise the printer setup activity starts and this one
        // finishes, though the rest of onCreate still runs.
        if (Main_Activity.mService != null && Main_Activity.mService.getState() == BluetoothService.STATE_CONNECTED || !print)
            // tombol pesan
            booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: empty name, then blank phone, then a Patterns.PHONE
                    // match. Only the first failing field gets an error.
                    if (edit_nama.getText().toString().isEmpty()) {
                        edit_nama.setError(getString(R.string.harus_diisi));
                    } else if (!StringUtil.isBlank(edit_mobile_no.getText().toString())) {
                        nama = edit_nama.getText().toString();
                        //Regex untuk cek string adalah nomor telpon
                        if (Patterns.PHONE.matcher(edit_mobile_no.getText().toString()).matches()) {
                            String nomor = edit_mobile_no.getText().toString();
                            // The field holds the number without its country prefix, which the
                            // watcher removes, so "62" is added back. A typed "81234" is sent as
                            // "6281234".
                            mobile_no = "62" + nomor;
                            // The request carries set_tanggal and set_jam as they are at tap time;
                            // getticketbookjamOnPost handles the reply.
                            taskBackground.new getTicketBookJamToday(getticketbookjamOnPre, getticketbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam, mobile_no, nama).execute();
                            // Both fields are cleared as soon as the request starts. nama and
                            // mobile_no keep the values for the ticket screen.
                            edit_nama.setText("");
                            edit_mobile_no.setText("");
                        } else {
                            edit_mobile_no.setError(getString(R.string.nomor_telepon_tidak_valid_toast));
                        }
                    } else {
                        edit_mobile_no.setError(getString(R.string.harus_diisi));
                    }
                }
            });
        else {
            Intent bluetooth_setting = new Intent(this, Main_Activity.class);
            startActivity(bluetooth_setting);
            finish();
        }

        // Tombol info
        RelativeLayout button_list_booking_jam = (RelativeLayout) findViewById(R.id.relativeLayout6);
        assert button_list_booking_jam != null;
        button_list_booking_jam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current selection and jam_grup, which stay null until the valid-dates
                // response has filled the pickers.
                Intent lihat_booking_jam = new Intent(getApplicationContext(), LihatBookingJam.class);
                lihat_booking_jam.putExtra("api_key", api_key);
                lihat_booking_jam.putExtra("id_layanan", id_layanan);
                lihat_booking_jam.putExtra("set_tanggal", set_tanggal);
                lihat_booking_jam.putExtra("text_tanggal", text_tanggal);
                lihat_booking_jam.putExtra("set_jam", set_jam);
                lihat_booking_jam.putExtra("jam_grup", jam_grup);
                startActivity(lihat_booking_jam);

            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adsense);
        Md5 hash_md5 = new Md5();

        // The test device id is a new random UUID passed through Md5.md5 and upper-cased, so it
        // differs on each creation of the activity.
        String android_id = UUID.randomUUID().toString();

        String deviceId = hash_md5.md5(android_id).toUpperCase();
        Log.i("device id=", deviceId);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
        assert mAdView != null;
        runOnUiThread(new Runnable() {
            public void run() {
                mAdView.loadAd(adRequest);
            }

        });
        // The valid dates and hours are requested last. Their callback fills both pickers and then
        // asks for the status of the chosen slot.
        taskBackground.new getValidBookJam(getvalidbookjamOnPre, getvalidbookjamOnPost, api_key, id_layanan).execute();
    }

    // Mengubah label tanggal agar closer to language
    private void setTextTanggal(String set_tanggal) {
        // set_tanggal must be "yyyy-MM-dd". The parse gives the weekday, and the day, month and
        // year are also cut from the string itself.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date d = formatter.parse(set_tanggal);
            // "%01d" of the parsed day drops a leading zero, so a day part "07" becomes "7".
            String date = String.format(Locale.getDefault(), "%01d", Integer.parseInt(set_tanggal.split("-")[2]));
            String month = set_tanggal.split("-")[1];
            String year = set_tanggal.split("-")[0];

            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(d);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an index
            // 0..6 into HaridanBulan.hari, starting with Sunday.
            int day_week = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (day_week < 0)
                day_week += 7;
            // Month "03" becomes index 2 into HaridanBulan.bulan.
            int day_month = Integer.parseInt(month) - 1;
            String day = HaridanBulan.hari[day_week];
            month = HaridanBulan.bulan[day_month];

            // Builds "<weekday>, <day> <month> <year>". On a ParseException, text_tanggal keeps
            // its previous value.
            text_tanggal = day + ", " + date + " " + month + " " + year;
        } catch (ParseException e) {
            Log.e("get hari dan bulan", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen. It sends whatever set_tanggal
        // and set_jam hold at that moment, which is null before the pickers are first filled.
        taskBackground.new getStatusBookJamToday(getstatusbookjamOnPre, getstatusbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();
    }

    // on create menu item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // makeRestartActivityTask builds an intent that clears the current task and starts
        // TenantActivity as its new root.
        if (item.getItemId() == R.id.profil) {
            final Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
            ComponentName componentName = intent.getComponent();
            Intent back_to_profile = IntentCompat.makeRestartActivityTask(componentName);
            startActivity(back_to_profile);
        }

        return super.onOptionsItemSelected(item);
    }

    //get jam di tanggal tertentu dan status kuota jam di tanggal dan jam terpilih.
    private onTaskStarted getvalidbookjamOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            // Each request's pre callback shows the one shared progress bar and its post callback
            // hides it. With overlapping requests, the first to finish hides it.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    private onTaskCompleted getvalidbookjamOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            try {
                // A null content stops at isBlank and shows the timeout toast.
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(ReservasiJam.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();

                } else {
                    ArrayList<String> tanggal = new ArrayList<>();
                    ArrayList<String> label_tanggal = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(content);
                // error is true when the server's Error field is "0", meaning success. Any other
                // value shows the server's Message.
                Boolean error = jsonObject.getString("Error").equals("0");
                String error_message;
                if (error) {
                    JSONObject list_tanggal_hari = jsonObject.getJSONObject("Data");
                    if (list_tanggal_hari != null) {

                        // The expected shape is Data.list_tanggal with {tanggal, label, hari} per
                        // date and Data.list_jam with {hari, data:[{jam}]} per weekday.
                        JSONArray tanggal_array = list_tanggal_hari.getJSONArray("list_tanggal");
                        jam_array = list_tanggal_hari.getJSONArray("list_jam");
                        jumlah_tanggal = tanggal_array.length();

                        for (int i = 0; i < jumlah_tanggal; i++) {
                            JSONObject jsonObject_tanggal = tanggal_array.getJSONObject(i);
                            tanggal.add(i, jsonObject_tanggal.getString("tanggal"));
                            label_tanggal.add(i, jsonObject_tanggal.getString("label"));
                            hari.add(i, jsonObject_tanggal.getString("hari"));
                        }
                    }
                    final NumberPicker tanggal_list = (NumberPicker) findViewById(R.id.numberpicker_jam);
                    assert tanggal_list != null;
                    // Picker index 0..n-1 maps into tanggal while the label strings are displayed.
                    // With three dates the range is 0..2.
                    tanggal_list.setMinValue(0);
                    tanggal_list.setMaxValue(tanggal.size() - 1);
                    String tanggal_[] = new String[tanggal.size()];
                    String tanggal_1[] = label_tanggal.toArray(tanggal_);
                    tanggal_list.setWrapSelectorWheel(false);
                    tanggal_list.setDisplayedValues(tanggal_1);

                    // The first date is the default. A date from set_tanggal1 replaces it if it
                    // appears in the list, and setTextTanggal runs again for it.
                    set_tanggal = tanggal.get(0);
                    setTextTanggal(set_tanggal);
                    int selected_tanggal = 0;
                    if (!StringUtil.isBlank(set_tanggal1)) {
                        for (int i = 0; i < tanggal.size(); i++) {
                            if (tanggal.get(i).equals(set_tanggal1)) {
                                selected_tanggal = i;
                                set_tanggal = set_tanggal1;
                                setTextTanggal(set_tanggal);
                            }
                        }
                    }
                    tanggal_list.setValue(selected_tanggal);

                    final NumberPicker jam_list = (NumberPicker) findViewById(R.id.numberpicker_jam2);
                    assert jam_list != null;
                    jam_list.setWrapSelectorWheel(false);
                    jam_list.setMinValue(0);
                    hari_select = null;

                    // The selected date's weekday is found by matching it in tanggal. If nothing
                    // matches, hari_select stays null, and the equals call below throws the
                    // NullPointerException caught at the end.
                    for (int i = 0; i < jumlah_tanggal; i++) {
                        if (set_tanggal.equals(tanggal.get(i))) {
                            hari_select = hari.get(i);
                        }
                    }

                    ArrayList<String> jam = new ArrayList<>();

                    // Each list_jam entry whose hari equals the selected weekday adds its hours in
                    // order.
                    for (int a = 0; a < jam_array.length(); a++) {
                        JSONObject jsonObject_jam = jam_array.getJSONObject(a);
                        if (hari_select.equals(jsonObject_jam.getString("hari"))) {
                            JSONArray data_jam = jsonObject_jam.getJSONArray("data");
                            for (int c = 0; c < data_jam.length(); c++) {
                                JSONObject jsonObject_jam_data = data_jam.getJSONObject(c);
                                jam.add(c, jsonObject_jam_data.getString("jam"));
                            }
                        }
                    }

                    // An empty hour list makes get(0) throw an IndexOutOfBoundsException. The
                    // outer catch logs it, and the picker listeners below are never set.
                    set_jam = jam.get(0);
                    jam_list.setMaxValue(jam.size() - 1);
                    String[] array_jam = jam.toArray(new String[jam.size()]);
                    jam_list.setDisplayedValues(array_jam);

                    jam_grup = array_jam;

                    int selected_jam = 0;
                    // Same preselection as for dates, this time with set_jam1.
                    if (!StringUtil.isBlank(set_jam1)) {
                        for (int i = 0; i < jam.size(); i++) {
                            if (jam.get(i).equals(set_jam1)) {
                                selected_jam = i;
                                set_jam = set_jam1;
                            }
                        }
                    }
                    jam_list.setValue(selected_jam);
                    // The status of the initial slot is fetched once both pickers are set.
                    taskBackground.new getStatusBookJamToday(getstatusbookjamOnPre, getstatusbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();
                    jam_list.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            // set_jam follows the picker index into this response's array_jam, so
                            // index 1 of ["08:00","09:00"] gives "09:00".
                            set_jam = array_jam[newVal];
                            jam_grup = array_jam;
                            // No status is requested here. Each value change installs a scroll
                            // listener, replacing the earlier one, and that listener sends the
                            // request when the picker enters touch-scroll or idle.
                            picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                                @Override
                                public void onScrollStateChange(NumberPicker view, int scrollState) {
                                    if ((scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) | (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)) {
                                        taskBackground.new getStatusBookJamToday(getstatusbookjamOnPre, getstatusbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();
                                    }
                                }
                            });

                        }
                    });

                    tanggal_list.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker_t, int oldVal_t, final int newVal_t) {
                            // The new index is read into tanggal, text_tanggal is relabelled, and
                            // the hour picker is rebuilt from the stored jam_array without a new
                            // valid-dates request.
                            set_tanggal = tanggal.get(newVal_t);
                            setTextTanggal(set_tanggal);

                            final NumberPicker jam_list = (NumberPicker) findViewById(R.id.numberpicker_jam2);
                            assert jam_list != null;
                            // The displayed values are cleared and the range collapsed to 0..0
                            // before the new hours are applied, so old labels never sit against a
                            // different range.
                            jam_list.setDisplayedValues(null);
                            jam_list.setWrapSelectorWheel(false);
                            jam_list.setMinValue(0);
                            jam_list.setMaxValue(0);
                            hari_select = null;

                            for (int i = 0; i < jumlah_tanggal; i++) {
                                if (set_tanggal.equals(tanggal.get(i))) {
                                    hari_select = hari.get(i);
                                }
                            }

                            ArrayList<String> jam = new ArrayList<>();

                            for (int a = 0; a < jam_array.length(); a++) {
                                try {
                                    JSONObject jsonObject_jam = jam_array.getJSONObject(a);
                                    if (hari_select.equals(jsonObject_jam.getString("hari"))) {
                                        JSONArray data_jam = jsonObject_jam.getJSONArray("data");
                                        for (int c = 0; c < data_jam.length(); c++) {
                                            JSONObject jsonObject_jam_data = data_jam.getJSONObject(c);
                                            jam.add(c, jsonObject_jam_data.getString("jam"));
                                        }
                                    }

                                } catch (JSONException e) {
                                    Log.e("GetValidBookJam4", e.getMessage());
                                }
                            }
                            // A date whose weekday has no hours leaves the hour picker empty.
                            if (jam.isEmpty()) {
                                return;
                            }

                            // With an empty list the early return skips this, so set_jam keeps the
                            // hour from the previous date.
                            set_jam = jam.get(0);
                            jam_list.setMaxValue(jam.size() - 1);
                            String[] array_jam = jam.toArray(new String[jam.size()]);
                            jam_list.setDisplayedValues(array_jam);

                            // Unlike the hour picker, a date change requests the status at once,
                            // for the first hour of the new date.
                            taskBackground.new getStatusBookJamToday(getstatusbookjamOnPre, getstatusbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();

                            // Replaces the hour listener so it reads this date's array_jam.
                            // jam_grup changes only here, so it holds the previous date's hours
                            // until an hour is picked.
                            jam_list.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                @Override
                                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                    set_jam = array_jam[newVal];
                                    jam_grup = array_jam;
                                    picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                                            if ((scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) | (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)) {
                                                taskBackground.new getStatusBookJamToday(getstatusbookjamOnPre, getstatusbookjamOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();
                                            }
                                        }
                                    });
                                }
                            });


                        }
                    });

                    // SingleTapConfirm makes onTouchEvent return true only for a completed single
                    // tap, so drags and flings still reach the pickers' own scrolling.
                    final GestureDetector gestureDetector = new GestureDetector(ReservasiJam.this, new ReservasiJam.SingleTapConfirm());

                    tanggal_list.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean onSingleTap = false;
                            if (gestureDetector.onTouchEvent(event)) {
                                // A tap on the date picker opens ListBookingHariAll with both date
                                // lists and book_mode "2", and this activity finishes.
                                Intent list_booking = new Intent(getApplicationContext(), ListBookingHariAll.class);
                                list_booking.putExtra("api_key", api_key);
                                list_booking.putExtra("id_layanan", id_layanan);
                                list_booking.putExtra("set_tanggal", set_tanggal);
                                list_booking.putExtra("tanggal", tanggal);
                                list_booking.putExtra("label_tanggal", label_tanggal);
                                list_booking.putExtra("book_mode", "2");
                                startActivity(list_booking);
                                finish();
                                onSingleTap = true;
                            }
                            // Returning false leaves the touch for NumberPicker to handle as
                            // usual.
                            return onSingleTap;
                        }
                    });


                    jam_list.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean onSingleTap1 = false;
                            if (gestureDetector.onTouchEvent(event)) {
                                // A tap on the hour picker opens ListBookingJamAll, passing the
                                // date under "set_tanggal1" and the hour under "set_jam", and this
                                // activity finishes.
                                Intent lihat_booking_jam = new Intent(getApplicationContext(), ListBookingJamAll.class);
                                lihat_booking_jam.putExtra("api_key", api_key);
                                lihat_booking_jam.putExtra("id_layanan", id_layanan);
                                lihat_booking_jam.putExtra("set_tanggal1", set_tanggal);
                                lihat_booking_jam.putExtra("set_jam", set_jam);
                                startActivity(lihat_booking_jam);
                                finish();
                                onSingleTap1 = true;
                            }
                            return onSingleTap1;
                        }
                    });
                } else {
                    error_message = jsonObject.getString("Message");
                    Toast.makeText(ReservasiJam.this, error_message, Toast.LENGTH_SHORT).show();
                    Log.e(ReservasiJam.this.getClass().getSimpleName(), error_message);
                }
            }
            } catch (
                    NullPointerException | JSONException | IndexOutOfBoundsException e
                    )

            {
                // Missing keys, a null weekday or empty lists end here and are only logged. The
                // pickers keep whatever was set before the failure.
                Log.e("GetValidBookJam5", e.getMessage());
            }

        }

    };

    //get status kuota tanggal dan jam terpilih. dipanggil setiap kali pilihan tanggal atau jam berubah
    private onTaskStarted getstatusbookjamOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private onTaskCompleted getstatusbookjamOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            try {
                // Same no-connection test as the valid-dates callback.
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(ReservasiJam.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(content);
                    boolean error = jsonObject.getString("Error").equals("0");
                    String error_message;
                    String sisa_antrian;
                    if (error) {
                        JSONObject data = jsonObject.getJSONObject("Data");
                        // Data must contain next_ticket and sisa_antrian, and both are shown as
                        // received.
                        String next_ticket = data.getString("next_ticket");
                        sisa_antrian = data.getString("sisa_antrian");

                        tsisa_antrian.setText(sisa_antrian);
                        tnext_ticket.setText(next_ticket);

                    } else {
                        error_message = jsonObject.getString("Message");
                        Toast.makeText(ReservasiJam.this, error_message, Toast.LENGTH_SHORT).show();
                        Log.e(ReservasiJam.this.getClass().getSimpleName(), error_message);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e("get status book jam 2", e.getMessage());
            }

        }


    };

    //get nomor antrian booking jam today
    private onTaskStarted getticketbookjamOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    private onTaskCompleted getticketbookjamOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            // Here the error string only has to appear inside content, not equal it. Any failure
            // shows the content_gagal_tiket dialog instead of a toast.
            if (StringUtil.isBlank(content) || content.contains(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                LayoutInflater inflater = getLayoutInflater();
                View gagal_tiket = inflater.inflate(R.layout.content_gagal_tiket, null);
                final Dialog dialog = new Dialog(ReservasiJam.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                assert dialog.getWindow() != null;
                // No title and a transparent background, so only the inflated layout shows; its OK
                // button dismisses the dialog.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.addContentView(gagal_tiket, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                Button ok = (Button) gagal_tiket.findViewById(R.id.button_gagal_tiket_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                try {
                    JSONObject jObj = new JSONObject(content);
                    String error_ = jObj.getString("Error");
                    if (error_.equals("0")) {
                        JSONObject data = jObj.getJSONObject("Data");
                        // The key for the ticket number is read from a string resource.
                        String tiket = data.getString(getApplicationContext().getString(R.string.nomor_antrian_string));
                        String tanggal_ = data.getString("tanggal");
                        String jam_ = data.getString("jam");
                        String kode_booking = data.getString("kode_booking");

                        // The ticket screen opens only if the returned tanggal and jam match the
                        // current selection. If the pickers moved while the request ran, nothing
                        // is shown.
                        if (tanggal_.equals(set_tanggal) && jam_.equals(set_jam)) {
                            Intent tiket_reservasi = new Intent(getApplicationContext(), TiketReservasi.class);

                            tiket_reservasi.putExtra("api_key", api_key);
                            tiket_reservasi.putExtra("tiket", tiket);
                            tiket_reservasi.putExtra("text_tanggal", text_tanggal);
                            tiket_reservasi.putExtra("id_layanan", id_layanan);
                            tiket_reservasi.putExtra("set_tanggal", set_tanggal);
                            tiket_reservasi.putExtra("mobile_no", mobile_no);
                            tiket_reservasi.putExtra("set_jam", set_jam);
                            // sudah_reservasi false marks the ticket as one just made from this
                            // screen.
                            tiket_reservasi.putExtra("sudah_reservasi", false);
                            tiket_reservasi.putExtra("kode_booking", kode_booking);

                            // The request time comes from the device clock in the default locale,
                            // as weekday, day, month, year and 24-hour time.
                            String currentDateandTime = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
                            tiket_reservasi.putExtra("tanggal_request", currentDateandTime);
                            tiket_reservasi.putExtra("nama_layanan", nama_layanan);
                            tiket_reservasi.putExtra("nama", nama);
                            startActivity(tiket_reservasi);
                        }
                    } else {
                        String error_message = jObj.getString("Message");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.e("GetTicketBookJam", e.getMessage());
                }
            }
        }
    };

    /**
     * Confirms only taps: onSingleTapUp returning true makes GestureDetector.onTouchEvent report a
     * touch as handled.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
