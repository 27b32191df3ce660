/*
 * Runs the booking screen for one service in one of two modes, picked by the book_mode extra: "2"
 * books an hour for today, and any other value books a day. onCreate starts one list request
 * through AsyncTaskBackground. Its completion callback fills the single NumberPicker, preselects
 * an entry passed in from an earlier screen, and fires a status request whose callback writes the
 * remaining queue count and next ticket into two text views. The booking button reads the name and
 * phone, prefixes the phone with 62 and sends a ticket request, and that callback opens
 * TiketReservasi when the returned date (and, in hour mode, hour) matches the current selection.
 * All requests share one progress bar, which each start callback shows and each completion
 * callback hides, and all callbacks read and write the same selection fields.
 */
package com.zendavio.iquecloudclient;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * The fields hold the current selection shared by the list, status and ticket callbacks. The
 * callbacks are themselves fields, so each one can be handed to an AsyncTaskBackground request
 * when it is built.
 */
public class ReservasiHari extends AppCompatActivity {
    /**
     * Filled by both status callbacks with the server's sisa_antrian string, shown as received.
     */
    private TextView tsisa_antrian;
    /**
     * Filled by both status callbacks with the server's next_ticket string.
     */
    private TextView tnext_ticket;
    private String api_key;
    /**
     * Selected date as the raw yyyy-MM-dd string sent with every request. In hour mode onCreate
     * sets it to today; in day mode it comes from the picked list entry and stays null until the
     * day list arrives.
     */
    private String set_tanggal;
    /**
     * Hour picked in hour mode, taken from jam. It stays null in day mode and until the hour list
     * arrives.
     */
    private String set_jam;
    /**
     * Display form of set_tanggal built by setTextTanggal, passed on to the ticket and
     * booking-list screens.
     */
    private String text_tanggal;
    /**
     * Set at booking time to "62" followed by the typed digits, after the watcher has removed a
     * leading 0 or 62.
     */
    private String mobile_no;
    private String id_layanan;
    /**
     * Hour strings shown by the picker in hour mode; the whole array is handed to LihatBookingJam.
     */
    private String[] jam_grup;
    /**
     * Raw dates from the day list, parallel to label_tanggal; the picker's value is an index into
     * both.
     */
    private ArrayList<String> tanggal = new ArrayList<>();
    private ArrayList<String> label_tanggal = new ArrayList<>();
    /**
     * Hour strings from today's hour list; the picker's value indexes it.
     */
    private ArrayList<String> jam = new ArrayList<>();
    /**
     * "2" selects hour-for-today mode; an absent extra becomes "" so equals calls never see null.
     */
    private String book_mode;
    /**
     * One helper instance; each request is an inner class built with taskBackground.new and
     * started with execute().
     */
    private AsyncTaskBackground taskBackground;
    private ProgressBar progressBar;
    private EditText edit_nama;
    private EditText edit_mobile_no;
    /**
     * Name typed in the form, stored at booking time; only the day-mode success path forwards it
     * to the ticket screen.
     */
    private String nama;
    private String nama_layanan;
    /**
     * Date to preselect, from the set_tanggal1 extra or "" when absent, matched against tanggal
     * once the day list loads.
     */
    private String set_tanggal1;
    /**
     * Hour to preselect, under the same rule as set_tanggal1 but matched against jam.
     */
    private String set_jam1;

/*************************
 * get valid book hari
 *********************************/
    private onTaskStarted getvalidbookhariOnPre = new onTaskStarted() {
        // Runs before the day-list request and shows the one progress bar that every request in
        // this screen shares.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Handles the day-list reply. A blank, error-string or network-failure reply shows the timeout
     * toast. An Error of "0" fills tanggal and label_tanggal from Data and builds the picker, and
     * any other Error shows the server Message. Parse failures and null pointers are only logged.
     */
    private onTaskCompleted getvalidbookhariOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            // The bar is hidden as soon as any reply arrives, so with two requests in flight the
            // first one back hides it.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            /**********************************
             * Check if responds null or empty
             *******************************************/
            try {
                // A null content stops at isBlank and shows the timeout toast.
                if (StringUtil.isBlank(content)
                        || content.equals(getString(R.string.error_string))
                        | content.contains("Timeout")
                        | content.contains("SocketException")) {
                    Toast.makeText(ReservasiHari.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(content);
                    // Error arrives as a string and only "0" counts as success; a missing key
                    // throws and lands in the outer catch.
                    String error_ = jsonObject.getString("Error");
                    if (error_.equals("0")) {

                        JSONArray hari_array = null;
                        // A missing or non-array Data is logged and leaves hari_array null, which
                        // skips the loop below.
                        try {
                            hari_array = jsonObject.getJSONArray("Data");
                        } catch (JSONException e) {
                            Log.e("ReservasiHari 1", e.getMessage());
                        }

                        if (hari_array != null) {
                            int jumlah_hari = hari_array.length();
                            // An entry goes into both lists only when both of its fields parse, so
                            // they stay parallel. Entry i of tanggal is the raw date and entry i
                            // of label_tanggal is its display label.
                            for (int i = 0; i < jumlah_hari; i++) {
                                try {
                                    JSONObject data = hari_array.getJSONObject(i);
                                    String label = data.getString("label");
                                    tanggal.add(data.getString("tanggal"));
                                    label_tanggal.add(label);
                                } catch (JSONException e) {
                                    Log.e("GetValidBookHari2", e.getMessage());
                                }
                            }
                        }

                        // The picker's values are the indexes 0..size-1, shown through the label
                        // strings. With no date there is nothing to pick.
                        if (tanggal.isEmpty()) {
                            return;
                        }
                        NumberPicker tanggal_list = (NumberPicker) findViewById(R.id.numberPicker);
                        assert tanggal_list != null;
                        // Values run from 0 to size-1, so three dates give 0..2, and
                        // setDisplayedValues then needs exactly that many labels.
                        tanggal_list.setMinValue(0);
                        tanggal_list.setMaxValue(tanggal.size() - 1);
                        String[] tanggal_ = new String[tanggal.size()];
                        // toArray fills the presized array, so tanggal_1 holds the labels in the
                        // same order as tanggal.
                        String[] tanggal_1 = (label_tanggal.toArray(tanggal_));
                        // With wrapping off, scrolling past the first or last date stops there
                        // instead of cycling around.
                        tanggal_list.setWrapSelectorWheel(false);
                        tanggal_list.setDisplayedValues(tanggal_1);
                        // Defaults to the first date, so set_tanggal and text_tanggal hold a value
                        // even when nothing is preselected.
                        int selected = 0;
                        set_tanggal = tanggal.get(selected);
                        setTextTanggal(set_tanggal);


                        // The loop keeps the last match. With no match the first date stays
                        // selected; with set_tanggal1 equal to entry 2 of three, selected becomes
                        // 2.
                        if (!StringUtil.isBlank(set_tanggal1)) {
                            for (int i = 0; i < tanggal.size(); i++) {
                                if (tanggal.get(i).equals(set_tanggal1)) {
                                    selected = i;
                                    set_tanggal = set_tanggal1;
                                    setTextTanggal(set_tanggal);
                                }
                            }
                        }
                        // Status for the shown date is requested once here; every later request
                        // comes from the scroll listener.
                        tanggal_list.setValue(selected);
                        taskBackground.new getStatusBookHari(getstatusbookhariOnPre, getstatusbookhariOnPost,
                                api_key, id_layanan, set_tanggal).execute();


                        // Each change updates set_tanggal and its display text at once, then
                        // installs a scroll listener that replaces the previous one. The status
                        // request fires when the scroll state becomes touch scroll or idle, so a
                        // drag sends one request at its start and one when the wheel stops, each
                        // with the set_tanggal current at that moment.
                        tanggal_list.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                set_tanggal = tanggal.get(newVal);
                                setTextTanggal(set_tanggal);
                                picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChange(NumberPicker view, int scrollState) {
                                        boolean smooth_scroll = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                                        boolean stop_scroll = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
                                        boolean touch_scroll = smooth_scroll | stop_scroll;
                                        if (touch_scroll) {
                                            taskBackground.new getStatusBookHari(getstatusbookhariOnPre,
                                                    getstatusbookhariOnPost, api_key, id_layanan,
                                                    set_tanggal).execute();
                                        }
                                    }
                                });
                            }
                        });


                        // SingleTapConfirm returns true from onSingleTapUp, so onTouchEvent
                        // returns true for a completed tap.
                        final GestureDetector gestureDetector =
                                new GestureDetector(ReservasiHari.this, new SingleTapConfirm());

                        // A tap opens ListBookingHariAll with the current date and both lists,
                        // then closes this screen. Other touch events return false, so the picker
                        // still handles scrolling.
                        tanggal_list.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                if (gestureDetector.onTouchEvent(event)) {
                                    // single tap
                                    Intent list_booking =
                                            new Intent(getApplicationContext(), ListBookingHariAll.class);
                                    list_booking.putExtra("api_key", api_key);
                                    list_booking.putExtra("id_layanan", id_layanan);
                                    list_booking.putExtra("set_tanggal", set_tanggal);
                                    // An ArrayList resolves to the Serializable overload of
                                    // putExtra.
                                    list_booking.putExtra("tanggal", tanggal);
                                    list_booking.putExtra("label_tanggal", label_tanggal);
                                    list_booking.putExtra("book_mode", book_mode);
                                    startActivity(list_booking);
                                    finish();
                                    return true;
                                } else {
                                    return false;
                                }

                            }
                        });

                    } else {
                        // On a non-zero Error the Message is shown and logged, and the picker
                        // stays unfilled.
                        String error_message = jsonObject.getString("Message");
                        Toast.makeText(ReservasiHari.this, error_message, Toast.LENGTH_SHORT).show();
                        Log.e(ReservasiHari.this.getClass().getSimpleName(), error_message);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e("GetValidBookHari3", e.getMessage());
            }
        }
    };

    /****************************************************************/


    /*******************
     * get ticket book hari
     *****************************/

    private onTaskStarted getticketbookhariOnPre = new onTaskStarted() {
        // Shows the shared bar before the day ticket request.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Handles the day ticket reply. A blank or failed reply opens the custom failure dialog
     * instead of a toast. Otherwise the JSON is read, and TiketReservasi opens only if the
     * returned tanggal equals set_tanggal.
     */
    private onTaskCompleted getticketbookhariOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            /**********************************
             * Check if responds null or empty
             *******************************************/
            final Context context = ReservasiHari.this;
            // A null content stops at isBlank and counts as a timeout.
            boolean timeout = StringUtil.isBlank(content) ||
                    content.equals(context.getString(R.string.error_string)) |
                    content.contains("Timeout") | content.contains("SocketException");
            if (timeout) {

                //Inflate the custom alert dialog xml we created
                View gagal_tiket = getLayoutInflater().inflate(R.layout.content_gagal_tiket, null);
                // A plain Dialog with no title and a transparent window background, so only the
                // inflated layout's own background shows.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                assert dialog.getWindow() != null;
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //apply the layout to the dialog
                dialog.addContentView(gagal_tiket,
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));

                // The OK button only dismisses. The form was cleared when the request was sent, so
                // a retry means typing the name and phone again.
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
                    if (jObj.getString("Error").equals("0")) {

                        JSONObject data = jObj.getJSONObject("Data");
                        String tanggal_ = data.getString("tanggal");
                        // The key for the ticket number comes from a string resource, so the reply
                        // must use that resource's text as its key.
                        String ticket_booking = data.getString(context.getString(R.string.nomor_antrian_string));
                        String kode_booking = data.getString("kode_booking");

                        // A reply whose date differs from the one now selected opens nothing. This
                        // matters because set_tanggal can change while the request runs.
                        if (tanggal_.equals(set_tanggal)) {
                            Intent tiket_reservasi =
                                    new Intent(getApplicationContext(), TiketReservasi.class);
                            tiket_reservasi.putExtra("api_key", api_key);
                            tiket_reservasi.putExtra("tiket", ticket_booking);
                            tiket_reservasi.putExtra("text_tanggal", text_tanggal);
                            tiket_reservasi.putExtra("id_layanan", id_layanan);
                            tiket_reservasi.putExtra("set_tanggal", set_tanggal);
                            tiket_reservasi.putExtra("mobile_no", mobile_no);
                            // sudah_reservasi is false on every path from this screen.
                            tiket_reservasi.putExtra("sudah_reservasi", false);
                            tiket_reservasi.putExtra("kode_booking", kode_booking);

                            // Records the request time in the device locale: short weekday, day,
                            // short month, year and 24-hour time.
                            final String currentDateandTime = new SimpleDateFormat(
                                    "EEE, d MMM yyyy HH:mm:ss",
                                    Locale.getDefault()).format(new Date());

                            tiket_reservasi.putExtra("tanggal_request", currentDateandTime);
                            tiket_reservasi.putExtra("nama_layanan", nama_layanan);
                            tiket_reservasi.putExtra("nama", nama);
                            // No finish() here, so this screen stays under the ticket screen.
                            startActivity(tiket_reservasi);
                        }
                    } else {
                        // A non-zero Error still reads Data. The message is toasted and logged,
                        // and if Data carries a ticket for set_tanggal the ticket screen opens
                        // anyway, without the nama extra. A missing Data or key only logs the
                        // JSONException.
                        String error_message = jObj.getString("Message");
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                        Log.e(context.getClass().getSimpleName(), error_message);

                        JSONObject data = jObj.getJSONObject("Data");
                        String tanggal_ = data.getString("tanggal");
                        String ticket_booking = data.getString(context.getString(R.string.nomor_antrian_string));
                        String kode_booking = data.getString("kode_booking");

                        if (tanggal_.equals(set_tanggal)) {
                            Intent tiket_reservasi =
                                    new Intent(getApplicationContext(), TiketReservasi.class);
                            tiket_reservasi.putExtra("api_key", api_key);
                            tiket_reservasi.putExtra("tiket", ticket_booking);
                            tiket_reservasi.putExtra("text_tanggal", text_tanggal);
                            tiket_reservasi.putExtra("id_layanan", id_layanan);
                            tiket_reservasi.putExtra("set_tanggal", set_tanggal);
                            tiket_reservasi.putExtra("mobile_no", mobile_no);
                            tiket_reservasi.putExtra("sudah_reservasi", false);
                            tiket_reservasi.putExtra("kode_booking", kode_booking);

                            final String currentDateandTime = new SimpleDateFormat(
                                    "EEE, d MMM yyyy HH:mm:ss",
                                    Locale.getDefault()).format(new Date());

                            tiket_reservasi.putExtra("tanggal_request", currentDateandTime);
                            tiket_reservasi.putExtra("nama_layanan", nama_layanan);
                            startActivity(tiket_reservasi);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ReservasiHari", e.getMessage());
                }
            }
        }
    };
    /**************************************************************/



    /*********************
     * get status book
     *************************/

    private onTaskStarted getstatusbookhariOnPre = new onTaskStarted() {
        // Shows the shared bar before the day status request.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Writes sisa_antrian and next_ticket from Data into the two text views. A failed reply shows
     * the timeout toast and a non-zero Error shows Message.
     */
    private onTaskCompleted getstatusbookhariOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            try {
                if (StringUtil.isBlank(content)
                        || content.equals(getString(R.string.error_string))
                        | content.contains("Timeout")
                        | content.contains("SocketException")) {
                    Toast.makeText(ReservasiHari.this, getString(R.string.rto),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(content);
                    if (jsonObject.getString("Error").equals("0")) {
                        JSONObject data = jsonObject.getJSONObject("Data");
                        String next_ticket = data.getString("next_ticket");
                        String sisa_antrian = data.getString("sisa_antrian");

                        // Values are shown exactly as the server sends them, with no formatting.
                        tsisa_antrian.setText(sisa_antrian);
                        tnext_ticket.setText(next_ticket);
                    } else {
                        String error_message = jsonObject.getString("Message");
                        Toast.makeText(ReservasiHari.this, error_message,
                                Toast.LENGTH_SHORT).show();
                        Log.e(ReservasiHari.this.getClass().getSimpleName(), error_message);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e("get status book hari 2", e.getMessage());
            }
        }
    };
    /****************************************************************/



/******************
 * get valid book jam today
 **************************************/

    private onTaskStarted getvalidbookjamtodayOnPre = new onTaskStarted() {
        // Shows the shared bar before today's hour-list request.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Handles today's hour list. It works like the day-list callback but reads Data.list_jam,
     * fills jam, and sets up the same picker with hours instead of dates.
     */
    private onTaskCompleted getvalidbookjamtodayOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            /**********************************
             * Check if responds null or empty
             *******************************************/
            try {
                if (StringUtil.isBlank(content)
                        || content.equals(getString(R.string.error_string))
                        | content.contains("Timeout")
                        | content.contains("SocketException")) {
                    Toast.makeText(ReservasiHari.this, getString(R.string.rto),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(content);
                    String error_ = jsonObject.getString("Error");
                    if (error_.equals("0")) {

                        JSONArray list_jam = null;
                        try {
                            // Nested lookup: a missing Data object or list_jam array is logged and
                            // leaves list_jam null, which skips the loop.
                            list_jam = jsonObject.getJSONObject("Data").getJSONArray("list_jam");
                        } catch (JSONException e) {
                            Log.e("ReservasiHari 1", e.getMessage());
                        }

                        if (list_jam != null) {
                            int jumlah_jam = list_jam.length();
                            for (int i = 0; i < jumlah_jam; i++) {
                                try {
                                    JSONObject data = list_jam.getJSONObject(i);
                                    // An entry without a jam key is logged and skipped, so jam
                                    // holds only the hours that parsed.
                                    jam.add(data.getString("jam"));
                                } catch (JSONException e) {
                                    Log.e("GetValidBookHari2", e.getMessage());
                                }
                            }
                        }

                        // This is the same picker used for dates in day mode. With no hour left
                        // today there is nothing to pick.
                        if (jam.isEmpty()) {
                            return;
                        }
                        NumberPicker jam_list = (NumberPicker) findViewById(R.id.numberPicker);
                        assert jam_list != null;
                        jam_list.setMinValue(0);
                        jam_list.setMaxValue(jam.size() - 1);
                        // jam_grup keeps the displayed hours after this callback ends, for the
                        // booking-list screen.
                        jam_grup = new String[jam.size()];
                        jam_grup = jam.toArray(jam_grup);
                        jam_list.setWrapSelectorWheel(false);
                        jam_list.setDisplayedValues(jam_grup);
                        int selected = 0;

                        // Starts at the first hour. The loop below moves it to set_jam1 when that
                        // hour is still in the list, keeping the last match.
                        set_jam = jam.get(selected);

                        if (!StringUtil.isBlank(set_jam1)) {
                            for (int i = 0; i < jam.size(); i++) {
                                if (jam.get(i).equals(set_jam1)) {
                                    selected = i;
                                    set_jam = set_jam1;
                                }
                            }
                        }
                        jam_list.setValue(selected);
                        // The status request goes out after the preselection, so it asks about
                        // the hour the picker shows.
                        taskBackground.new getStatusBookJamToday(getstatusbookjamtodayOnPre,
                                getstatusbookjamtodayOnPost, api_key, id_layanan,
                                set_tanggal, set_jam).execute();

                        // A change sets set_jam at once. The replacing scroll listener requests
                        // status only when the wheel comes to rest (idle), not also at drag start
                        // as in day mode.
                        jam_list.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                set_jam = jam.get(newVal);
                                picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChange(NumberPicker view, int scrollState) {
                                        boolean scroll_stop = scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
                                        if (scroll_stop) {
                                            taskBackground.new getStatusBookJamToday(getstatusbookjamtodayOnPre,
                                                    getstatusbookjamtodayOnPost, api_key, id_layanan,
                                                    set_tanggal, set_jam).execute();
                                        }
                                    }
                                });
                            }
                        });





                        final GestureDetector gestureDetector = new GestureDetector(ReservasiHari.this, new SingleTapConfirm());

                        // A tap opens ListBookingJamAll for today's date and the current hour,
                        // then closes this screen. The date goes under the key set_tanggal1, along
                        // with a book_jam_today flag of true.
                        jam_list.setOnTouchListener(new View.OnTouchListener(){

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(gestureDetector.onTouchEvent(event)) {
                                    // single tap

                                    Intent lihat_booking_jam = new Intent(getApplicationContext(), ListBookingJamAll.class);
                                    lihat_booking_jam.putExtra("api_key", api_key);
                                    lihat_booking_jam.putExtra("id_layanan", id_layanan);
                                    lihat_booking_jam.putExtra("set_tanggal1", set_tanggal);
                                    lihat_booking_jam.putExtra("book_jam_today", true);
                                    lihat_booking_jam.putExtra("set_jam", set_jam);
                                    startActivity(lihat_booking_jam);
                                    finish();
                                    return true;
                                }else {
                                    return false;
                                }
                            }
                        });
                    } else {
                        // On a non-zero Error the Message is shown and logged, and the picker
                        // stays unfilled.
                        String error_message = jsonObject.getString("Message");
                        Toast.makeText(ReservasiHari.this, error_message, Toast.LENGTH_SHORT).show();
                        Log.e(ReservasiHari.this.getClass().getSimpleName(), error_message);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e("GetValidBookJam5", e.getMessage());
            }
        }
    };
    /**************************************************************/



    /*********************
     * get status book jam today
     *************************/

    private onTaskStarted getstatusbookjamtodayOnPre = new onTaskStarted() {
        // Shows the shared bar before the hour status request.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Does the same work as the day status callback, for the selected hour: it updates the two
     * text views or shows the timeout toast or the server message.
     */
    private onTaskCompleted getstatusbookjamtodayOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            try {
                if (StringUtil.isBlank(content)
                        || content.equals(getString(R.string.error_string))
                        | content.contains("Timeout")
                        | content.contains("SocketException")) {
                    Toast.makeText(ReservasiHari.this, getString(R.string.rto),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(content);
                    if (jsonObject.getString("Error").equals("0")) {
                        JSONObject data = jsonObject.getJSONObject("Data");
                        String next_ticket = data.getString("next_ticket");
                        String sisa_antrian = data.getString("sisa_antrian");

                        tsisa_antrian.setText(sisa_antrian);
                        tnext_ticket.setText(next_ticket);
                    } else {
                        String error_message = jsonObject.getString("Message");
                        Toast.makeText(ReservasiHari.this, error_message,
                                Toast.LENGTH_SHORT).show();
                        Log.e(ReservasiHari.this.getClass().getSimpleName(), error_message);
                    }
                }
            } catch (NullPointerException | JSONException e) {
                Log.e("get status book jam 2",
                        e.getMessage());
            }
        }
    };
    /****************************************************************/



    /*******************
     * get ticket book jam today
     *****************************/

    private onTaskStarted getticketbookjamtodayOnPre = new onTaskStarted() {
        // Shows the shared bar before the hour ticket request.
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Handles the hour ticket reply. A failure opens the same failure dialog as day mode. Success
     * opens TiketReservasi only when both tanggal and jam in Data match the current selection, and
     * a non-zero Error only toasts Message.
     */
    private onTaskCompleted getticketbookjamtodayOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            /**********************************
             * Check if responds null or empty
             *******************************************/
            boolean timeout = StringUtil.isBlank(content) ||
                    content.equals(getString(R.string.error_string)) |
                    content.contains("Timeout") | content.contains("SocketException");
            if (timeout) {
                //Inflate the custom alert dialog xml we created
                View gagal_tiket = getLayoutInflater().inflate(R.layout.content_gagal_tiket, null);
                final Dialog dialog = new Dialog(ReservasiHari.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                assert dialog.getWindow() != null;
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //apply the layout to the dialog
                dialog.addContentView(gagal_tiket,
                        new RelativeLayout.LayoutParams(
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
                        String tiket = data.getString(getApplicationContext().getString
                                (R.string.nomor_antrian_string));
                        String tanggal_ = data.getString("tanggal");
                        String jam_ = data.getString("jam");
                        String kode_booking = data.getString("kode_booking");

                        // Both values must match; a ticket for the right date but an hour other
                        // than set_jam opens nothing.
                        if (tanggal_.equals(set_tanggal) && jam_.equals(set_jam)) {
                            Intent tiket_reservasi =
                                    new Intent(getApplicationContext(), TiketReservasi.class);
                            tiket_reservasi.putExtra("api_key", api_key);
                            tiket_reservasi.putExtra("tiket", tiket);
                            tiket_reservasi.putExtra("text_tanggal", text_tanggal);
                            tiket_reservasi.putExtra("id_layanan", id_layanan);
                            tiket_reservasi.putExtra("set_tanggal", set_tanggal);
                            tiket_reservasi.putExtra("mobile_no", mobile_no);
                            // Only this path passes set_jam to the ticket screen.
                            tiket_reservasi.putExtra("set_jam", set_jam);
                            tiket_reservasi.putExtra("sudah_reservasi", false);
                            tiket_reservasi.putExtra("kode_booking", kode_booking);

                            final String currentDateandTime = new SimpleDateFormat(
                                    "EEE, d MMM yyyy HH:mm:ss",
                                    Locale.getDefault()).format(new Date());

                            tiket_reservasi.putExtra("tanggal_request", currentDateandTime);
                            tiket_reservasi.putExtra("nama_layanan", nama_layanan);
                            startActivity(tiket_reservasi);
                        }
                    } else {
                        // Unlike the day ticket callback, Data is not read on error, so no ticket
                        // screen opens.
                        String error_message = jObj.getString("Message");
                        Toast.makeText(getApplicationContext(), error_message,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("GetTicketBookJam", e.getMessage());
                }
            }
        }
    };
    /**************************************************************/






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras and wires the views, then starts the list request for the chosen
        // mode. Booking is enabled only when printing is off or the Bluetooth printer is
        // connected.
        super.onCreate(savedInstanceState);

        // Lets this window dismiss a non-secure keyguard while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_reservasi_hari);
        /** hide status bar **/
        HideStatusBar hideStatusBar = new HideStatusBar(this);
        hideStatusBar.dissable();

        /** Toolbar **/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert getSupportActionBar() != null;
        // After this call getSupportActionBar returns the toolbar, which is why setIcon comes
        // after it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);
        api_key = getIntent().getStringExtra("api_key");
        id_layanan = getIntent().getStringExtra("id_layanan");
        nama_layanan = getIntent().getStringExtra("nama_layanan");

        // getExtras() must return a bundle, so the caller has to send at least one extra. Each
        // optional extra falls back to "" rather than null.
        if (getIntent().getExtras().containsKey("book_mode")) {
            book_mode = getIntent().getStringExtra("book_mode");
        } else {
            book_mode = "";
        }
        if (getIntent().getExtras().containsKey("set_tanggal1")) {
            set_tanggal1 = getIntent().getStringExtra("set_tanggal1");
        } else {
            set_tanggal1 = "";
        }
        if (getIntent().getExtras().containsKey("set_jam1")) {
            set_jam1 = getIntent().getStringExtra("set_jam1");
        } else {
            set_jam1 = "";
        }
        // Created before any request starts; every request below is an inner class of this
        // instance.
        taskBackground = new AsyncTaskBackground(this);
        tsisa_antrian = (TextView) findViewById(R.id.textview_reservasi_hari_jumlah_antrian);
        tnext_ticket = (TextView) findViewById(R.id.textview_reservasi_nomor_berikut);
        edit_nama = (EditText) findViewById(R.id.edittext_reservasi_hari_nama);
        edit_mobile_no = (EditText) findViewById(R.id.edittext_reservasi_hari_no_telp);
        // Strips a leading 0 or 62 while the user types, so the stored digits can be prefixed with
        // 62 at booking time.
        edit_mobile_no.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String nomor_temp = edit_mobile_no.getText().toString();
                // Only text of three or more characters is changed: "01" stays as it is, "0123"
                // becomes "123" and "62123" becomes "123".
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
                    // The watcher is removed while setText runs so that afterTextChanged is not
                    // called again, and the cursor then moves to the end of the shortened text.
                    edit_mobile_no.removeTextChangedListener(this);
                    edit_mobile_no.setText(nomor_temp);
                    edit_mobile_no.setSelection(nomor_temp.length());
                    edit_mobile_no.addTextChangedListener(this);

                }
            }
        });
        TextView reservasi_text = (TextView) findViewById(R.id.textview_reservasi_hari);
        ImageView reservasi_icon = (ImageView) findViewById(R.id.imageview_icon_reservasi);
        assert reservasi_icon != null;
        assert reservasi_text != null;

        // Must be assigned before any request starts, since every start and completion callback
        // reads it.
        progressBar = (ProgressBar) findViewById(R.id.progressBar_reservasi_hari);

        // Hour mode books today only: set_tanggal becomes today's date in yyyy-MM-dd and the
        // hour-list request starts at once.
        if (book_mode.equals("2")) {

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // DateFormat.format(Object) takes the millisecond long as a Number.
            set_tanggal = formatter.format(new Date().getTime());
            setTextTanggal(set_tanggal);

            reservasi_text.setText(R.string.reservasi_jam);
            reservasi_icon.setImageResource(R.drawable.icon_reservasi_jam);

            taskBackground.new getValidBookJamToday(getvalidbookjamtodayOnPre, getvalidbookjamtodayOnPost,
                    api_key, id_layanan).execute();

        } else {
            // Day mode leaves set_tanggal unset until the day-list reply picks a date.
            reservasi_text.setText(R.string.reservasi_hari);
            reservasi_icon.setImageResource(R.drawable.icon_reservasi_hari);
            taskBackground.new getValidBookHari(getvalidbookhariOnPre, getvalidbookhariOnPost,
                    api_key, id_layanan).execute();
        }

        LinearLayout booking = (LinearLayout) findViewById(R.id.linearlayout_reservasi_hari_pesan);
        assert booking != null;

        // The setting_printer preference defaults to false, so without it booking never depends on
        // the printer.
        final boolean print = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setting_printer", false);
        // Reads as (service set and connected) or printing off, since && binds tighter than ||.
        // With printing on and no connection, the printer setup screen opens and this screen
        // closes.
        if (Main_Activity.mService != null
                && Main_Activity.mService.getState() == BluetoothService.STATE_CONNECTED || !print) {
            booking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: name required, then phone required, then phone format.
                    // The first failure marks its own field with an error.
                    if (edit_nama.getText().toString().isEmpty()) {
                        edit_nama.setError(getString(R.string.harus_diisi));
                    } else if (!StringUtil.isBlank(edit_mobile_no.getText().toString())) {
                        nama = edit_nama.getText().toString();
                        // Patterns.PHONE checks the text after the watcher has stripped its
                        // prefix.
                        if (Patterns.PHONE.matcher(edit_mobile_no.getText().toString()).matches()) {

                            String nomor = edit_mobile_no.getText().toString();
                            // The request gets 62 plus the digits, so typed 0123 is stored as 123
                            // and sent as 62123.
                            mobile_no = "62" + nomor;

                            // book_mode picks the request type; in hour mode set_jam is still null
                            // if the hour list has not arrived.
                            if (book_mode.equals("2")) {
                                taskBackground.new getTicketBookJamToday(getticketbookjamtodayOnPre,
                                        getticketbookjamtodayOnPost, api_key, id_layanan, set_tanggal,
                                        set_jam, mobile_no, nama).execute();

                                // The fields clear right after the request starts; the task was
                                // already given the nama and mobile_no values.
                                edit_nama.setText("");
                                edit_mobile_no.setText("");
                            } else {
                                taskBackground.new getTicketBookHari(getticketbookhariOnPre,
                                        getticketbookhariOnPost, api_key, id_layanan, set_tanggal,
                                        mobile_no, nama).execute();

                                edit_nama.setText("");
                                edit_mobile_no.setText("");
                            }
                        } else {
                            edit_mobile_no.setError(getString(R.string.nomor_telepon_tidak_valid_toast));
                        }
                    } else {
                        edit_mobile_no.setError(getString(R.string.harus_diisi));
                    }
                }
            });
        } else {
            Intent bluetooth_setting = new Intent(ReservasiHari.this, Main_Activity.class);
            startActivity(bluetooth_setting);
            finish();
        }


        // This panel opens the booking list for the current date, or in hour mode for the current
        // hour together with all hours. Unlike the picker tap, this screen stays open.
        RelativeLayout lihatBookingHari = (RelativeLayout) findViewById(R.id.relativeLayout6);
        assert lihatBookingHari != null;
        lihatBookingHari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (book_mode.equals("2")) {
                    Intent lihat_booking_jam =
                            new Intent(getApplicationContext(), LihatBookingJam.class);
                    lihat_booking_jam.putExtra("api_key", api_key);
                    lihat_booking_jam.putExtra("id_layanan", id_layanan);
                    lihat_booking_jam.putExtra("set_tanggal", set_tanggal);
                    lihat_booking_jam.putExtra("text_tanggal", text_tanggal);
                    lihat_booking_jam.putExtra("set_jam", set_jam);
                    lihat_booking_jam.putExtra("jam_grup", jam_grup);
                    startActivity(lihat_booking_jam);
                } else {
                    Intent lihat_booking =
                            new Intent(getApplicationContext(), LihatBookingHari.class);
                    lihat_booking.putExtra("api_key", api_key);
                    lihat_booking.putExtra("id_layanan", id_layanan);
                    lihat_booking.putExtra("set_tanggal", set_tanggal);
                    lihat_booking.putExtra("text_tanggal", text_tanggal);
                    startActivity(lihat_booking);
                }

            }
        });
        // The test-device id is built from a fresh random UUID on each onCreate, passed through
        // hash_md5.md5 and upper-cased, so it differs on every run.
        final AdView mAdView = (AdView) findViewById(R.id.adsense);
        Md5 hash_md5 = new Md5();
        String android_id = UUID.randomUUID().toString();
        String deviceId = hash_md5.md5(android_id).toUpperCase();
        Log.i("device id=", deviceId);
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(deviceId)
                .build();
        assert mAdView != null;
        // onCreate already runs on the main thread, so runOnUiThread runs the Runnable at once.
        runOnUiThread(new Runnable() {
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
    }

    /**
     * Turns a yyyy-MM-dd string into text_tanggal as "day, date month year", with names from
     * HaridanBulan. A day part of "05" gives date "5" through %01d, a month part of "03" gives
     * index 2 of HaridanBulan.bulan, and the year is copied as given. A string that fails to parse
     * is only logged, and text_tanggal keeps its old value.
     */
    private void setTextTanggal(String set_tanggal) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d;
        try {
            d = formatter.parse(set_tanggal);
            String date = String.format(Locale.getDefault(), "%01d",
                    Integer.parseInt(set_tanggal.split("-")[2]));
            String month = set_tanggal.split("-")[1];
            String year = set_tanggal.split("-")[0];
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(d);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so day_week is 0..6 with 0 for
            // Sunday, and it indexes HaridanBulan.hari.
            int day_week = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (day_week < 0) {
                day_week = day_week + 7;
            }

            // A month part of 01..12 becomes index 0..11.
            int day_month = Integer.parseInt(month) - 1;
            String day = HaridanBulan.hari[day_week];
            month = HaridanBulan.bulan[day_month];

            text_tanggal = day + ", "  + date + " " + month + " " + year;

        } catch (ParseException e) {
            Log.e("get hari dan bulan", e.getMessage());
        }
    }

    /**
     * Refreshes the queue status on each return to the screen, including right after onCreate.
     * Only "1" selects the day query here, whereas onCreate treats every value other than "2" as
     * day mode, so an empty book_mode sends the hour-for-today query.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (book_mode.equals("1")) {
            taskBackground.new getStatusBookHari(getstatusbookhariOnPre,
                    getstatusbookhariOnPost, api_key, id_layanan, set_tanggal).execute();
        } else {
            taskBackground.new getStatusBookJamToday(getstatusbookjamtodayOnPre,
                    getstatusbookjamtodayOnPost, api_key, id_layanan, set_tanggal, set_jam).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Profil restarts the task with TenantActivity as its root, removing every activity in the
        // task, this one included.
        if (item.getItemId() == R.id.profil) {
            Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
            ComponentName componentName = intent.getComponent();
            Intent back_to_profile = IntentCompat.makeRestartActivityTask(componentName);
            startActivity(back_to_profile);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Its onSingleTapUp returns true, which makes GestureDetector.onTouchEvent report a completed
     * tap; every other gesture keeps the default false.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
