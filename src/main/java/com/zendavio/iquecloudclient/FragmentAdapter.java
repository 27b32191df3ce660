/*
 * Runs one tab of a queue operator screen for a single service, picked by the tab position as a
 * row of the static layanan_aktif table. Status comes from AsyncTaskBackground.updateStatusAntrian
 * into the ambilawal or updatestatus callbacks, which parse the JSON, keep the values in fields
 * and write them into the views. Calling the next ticket runs getNext, whose result passes through
 * getNextCompleted into PanggilAntrian; that method shows and speaks the ticket and clears
 * FLAG_NOT_TOUCHABLE on the window once StringToSpeech reports finish_all. panggilUlangAntrian
 * repeats the current call and publishes it over MQTT. A receiver for MqttService broadcasts
 * refreshes the views and replays CALL messages, coordinated with local calls through content and
 * callerStatus. apikey, click, layanan_aktif and weakReference are static, so every tab shares
 * them, and apikey and layanan_aktif must be set before the view is created.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class FragmentAdapter extends Fragment {
    /**
     * Tab index read from the pager arguments; it selects this tab's row in layanan_aktif and
     * decides whether this tab starts MqttService.
     */
    private int position;
    private String nama_layanan;
    /**
     * Static, so one value serves every tab; it goes with each request and is matched against
     * index 0 of CALL broadcasts in updateUI.
     */
    public static String apikey;
    private String id_layanan;
    /**
     * Static call mode set by the last tap on panggil: true speaks the number, false speaks the
     * name. Because it is static, a CALL replayed from a broadcast uses whatever mode the last tap
     * in any tab left.
     */
    public static boolean click;
    /**
     * last_call and last_nama are set only by ambilawalOnPost. The refresh in updatestatusOnPost
     * leaves them unchanged. panggilUlangAntrian depends on last_call being in the split format.
     */
    private String last_call;
    private String last_nama;
    private String next_ticket;
    private String next_call;
    private String sisa_antrian;

    private LinearLayout panggil_ulang;
    private LinearLayout panggil;
    private TextView tnomor_saat_ini;
    private TextView tnama_saat_ini;
    private ProgressBar progressbar;
    private StringToSpeech stringToSpeech;
    /**
     * One row per tab. The columns read here are 0 service id, 2 service name, 7 opening hour, 8
     * closing hour and 9 booking mode.
     */
    public static String[][] layanan_aktif;
    private AmbilDataCloud ambilDataCloud;

    private Context context;
    private Activity activity;
    private Thread suara;
    /**
     * The [number, name] pair of the announcement in progress. null means nothing is being
     * announced, and updateUI replays a broadcast CALL only in that state.
     */
    private String[] content;
    /**
     * One of "0", "1" or "2", chosen in onViewCreated from column 9 of this tab's row.
     */
    private String book_mode = "0";
    /**
     * "1" means open and "0" means closed, as read from the last status response. It starts as
     * "0", so a tap on ambil_ticket before the first response arrives shows the closed toast.
     */
    private String buka = "0";
    /**
     * Static, so each onViewCreated replaces it with its own activity and any tab's onDestroy
     * clears it for all tabs.
     */
    private static WeakReference<Activity> weakReference;
    private AsyncTaskBackground taskBackground;
    /**
     * Holds the last status refresh started by ambil_ticket, so repeated taps do not start a new
     * task while one is still running.
     */
    private AsyncTask<String, String, String> statusTask;
    /**
     * true from a local call request until the first matching CALL broadcast, which updateUI then
     * skips.
     */
    private boolean callerStatus = false;

    /**
     * Nothing needs to happen before getNext runs, so this listener is empty.
     */
    private onTaskStarted getNextStarted = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
        }
    };

    /**
     * Receives the array from getNext on the main thread, stores it as the announcement in
     * progress and speaks it in the mode held by the static click.
     */
    private OnGetNextCompleted getNextCompleted = new OnGetNextCompleted() {
        @Override
        public void onGetNextCompleted(String[] result) {
            content = result;
            PanggilAntrian(click);
        }
    };

    //menampilkan progress saat memperbarui status antrian
    private onTaskStarted updatestatusOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (getView() != null) {
                progressbar.setVisibility(View.VISIBLE);
            }
        }
    };

    //membaca data status antrian
    private onTaskCompleted updatestatusOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            // Skips the whole result once the fragment is detached, because getString and the
            // views need an attached fragment.
            if (isAdded()) {
                progressbar.setVisibility(View.INVISIBLE);
                // A response counts as failed when it is blank, equals the error_string resource,
                // or contains the text Timeout or SocketException. In that case only a toast is
                // shown and every field keeps its old value.
                if (StringUtil.isBlank(content) ||
                        content.equals(getString(R.string.error_string)) |
                        content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(context, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jobj = new JSONObject(content);
                        String error = jobj.getString("Error");
                        // The server reports success with Error "0". Any other value shows and
                        // logs the server's Message.
                        if (error.equals("0")) {
                            JSONObject data = jobj.getJSONObject("Data");

                            // Keys come from string resources. Fields are assigned in this order,
                            // so if a later key is missing, getString throws after the earlier
                            // fields are updated and before any view is refreshed.
                            next_ticket = data.getString(context.getString(R.string.next_ticket_string));
                            sisa_antrian = data.getString(context.getString(R.string.sisa_antrian_string));
                            next_call = data.getString(context.getString(R.string.next_call_string));
                            buka = data.getString("buka");

                            textNomorPanggil(next_call);
                            textSisaAntrian(sisa_antrian);
                            textNomorAmbilTiket(next_ticket);

                        } else {
                            String error_message = jobj.getString("Message");
                            Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                            Log.e(context.getClass().getSimpleName(), error_message);
                        }
                    } catch (JSONException e) {
                        // A malformed or incomplete response is only logged, and the views keep
                        // their previous text.
                        Log.e("FragmentAdapter 4", e.toString());
                    }
                }
            }
        }
    };
    //menampilkan progress saat mengambil data awal
    private onTaskStarted ambilawalOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (getView() != null) {
                progressbar.setVisibility(View.VISIBLE);
            }
        }
    };

    //membaca data awal status antrian
    private onTaskCompleted ambilawalOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String content) {
            if (isAdded()) {
                progressbar.setVisibility(View.INVISIBLE);
                // A NullPointerException raised while checking or parsing is logged instead of
                // escaping the callback.
                try {
                    if (StringUtil.isBlank(content) ||
                            content.equals(getString(R.string.error_string)) |
                            content.contains("Timeout") | content.contains("SocketException")) {
                        Toast.makeText(context, getString(R.string.rto), Toast.LENGTH_SHORT).show();

                    } else {
                        try {
                            JSONObject jobj = new JSONObject(content);
                            String error = jobj.getString("Error");
                            if (error.equals("0")) {
                                JSONObject data = jobj.getJSONObject("Data");

                                // Unlike the refresh, the initial load also reads last_call and
                                // last_nama, which the recall buttons need. PanggilAntrian reuses
                                // this callback after every call so the current number and name
                                // follow the server.
                                last_call = data.getString(context.getString(R.string.last_call_string));
                                next_ticket = data.getString(context.getString(R.string.next_ticket_string));
                                sisa_antrian = data.getString(context.getString(R.string.sisa_antrian_string));
                                last_nama = data.getString(context.getString(R.string.last_nama_string));
                                next_call = data.getString(context.getString(R.string.next_call_string));
                                buka = data.getString("buka");


                                textNomorSaatIni(last_call);
                                textNomorPanggil(next_call);
                                textSisaAntrian(sisa_antrian);
                                textNomorAmbilTiket(next_ticket);
                                textNamaSaatIni(last_nama);

                            } else {
                                String error_message = jobj.getString("Message");
                                Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                                Log.e(context.getClass().getSimpleName(), error_message);
                            }
                        } catch (JSONException e) {
                            // Logs only the exception message, and the views keep their old
                            // values.
                            Log.e("FragmentAdapter 8", e.getMessage());
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e("FragmentAdapter 8", e.getMessage());
                }
            }
        }
    };

    /**
     * Public flag for this tab's receiver; onDestroy unregisters only while it is true.
     */
    public boolean registered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab index is needed before the view exists, because onViewCreated uses it to index
        // layanan_aktif.
        position = FragmentPagerItem.getPosition(getArguments());
        // The instance is retained across configuration changes, so queue fields survive. context
        // and activity are taken again in onViewCreated, from the activity the view belongs to.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The receiver is registered on every view creation. registered belongs to this tab.
        if (isAdded()) {
            try {
                // Registers for MqttService.BROADCAST_ACTION with the current activity. A failure
                // is only logged, and registered is still set to true.
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter(MqttService.BROADCAST_ACTION));
            } catch (Exception e) {
                Log.e("MQTT Error", e.toString());
            }
            registered = true;
        }
        return inflater.inflate(R.layout.container_layout2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // context and activity both come from this reference, so they point to the activity of the
        // current view.
        weakReference = new WeakReference<>(getActivity());
        context = weakReference.get();
        activity = weakReference.get();

        stringToSpeech = new StringToSpeech();
        // Used by getNext in the background to request the next ticket.
        ambilDataCloud = new AmbilDataCloud(getActivity());

        // layanan_aktif must already hold a row for this position. Otherwise indexing throws
        // before any view is set up.
        id_layanan = layanan_aktif[position][0];
        // Only the first tab starts MqttService, passing apikey as the tenant name and its own
        // service id. The other tabs only register receivers.
        if (position == 0) {
            startMqttService(getActivity(), apikey, id_layanan);
        }

        assert getView() != null;
        tnomor_saat_ini = (TextView) getView().findViewById(R.id.textview_2_no_saat_ini);
        TextView tsisa_antrian = (TextView) getView().findViewById(R.id.textview_2_jumlah_antrian);
        TextView tnomor_ambil_tiket = (TextView) getView().findViewById(R.id.textview_2_no_ambil_tiket);
        tnama_saat_ini = (TextView) getView().findViewById(R.id.textview_2_nama_saat_ini);

        TextView tnama_layanan = (TextView) getView().findViewById(R.id.textview_2_nama_layanan);
        TextView tjam_buka = (TextView) getView().findViewById(R.id.textview_2_jam_buka);
        TextView tjam_tutup = (TextView) getView().findViewById(R.id.textview_2_jam_tutup);

        progressbar = (ProgressBar) getView().findViewById(R.id.progressBar);

        RelativeLayout booking = (RelativeLayout) getView().findViewById(R.id.relativelayout_2_booking);
        assert booking != null;

        assert tnomor_saat_ini != null;
        assert tsisa_antrian != null;
        assert tnomor_ambil_tiket != null;
        assert tnama_saat_ini != null;

        // Created here and reused by onResume, the ambil_ticket listener and PanggilAntrian, so
        // none of them can run before this view is set up.
        taskBackground = new AsyncTaskBackground(activity);
        // The first load uses the ambilawal callbacks so that all five views, including the
        // current number and name, are filled.
        taskBackground.new updateStatusAntrian(ambilawalOnPre, ambilawalOnPost, apikey, id_layanan).execute();
        nama_layanan = layanan_aktif[position][2];

        // Column 9 selects the booking mode. For example, "2" shows the booking button, makes
        // ambil_ticket open ReservasiHari with book_mode "2", and makes booking open ReservasiJam.
        switch (layanan_aktif[position][9]) {
            case "1":
                //set tombol book antrian pada hari berikutnya
                booking.setVisibility(View.VISIBLE);
                book_mode = "1"; //1 : book antrian hari berikutnya
                break;
            case "2":
                //set tombol reservasi dengan jam
                booking.setVisibility(View.VISIBLE);
                book_mode = "2"; //2 : book antrian dengan jam
                break;
            default:
                //mode antrian biasa dengan nomor
                book_mode = "0";
                booking.setVisibility(View.GONE);
                break;
        }


        assert tnama_layanan != null;

        tnama_layanan.setText(nama_layanan);

        LinearLayout ambil_ticket = (LinearLayout) getView().findViewById(R.id.linearlayout_2_ambil_tiket);
        assert ambil_ticket != null;

        // The open and close hours come from this tab's own row.
        String jam_buka = layanan_aktif[position][7];
        String jam_tutup = layanan_aktif[position][8];

        assert tjam_buka != null;
        tjam_buka.setText(jam_buka);
        assert tjam_tutup != null;
        tjam_tutup.setText(jam_tutup);

        ambil_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //mengambil informasi status di cloud
                if (statusTask == null || statusTask.getStatus() == AsyncTask.Status.FINISHED) {
                    statusTask = taskBackground.new updateStatusAntrian(updatestatusOnPre, updatestatusOnPost, apikey, id_layanan).execute();
                }

                // This decision reads buka from an earlier response, not from the refresh just
                // started, because that refresh finishes later on its own.
                if (buka.equals("1")) {
                    // Modes "0" and "1" take a ticket directly through AmbilTiket. Mode "2" goes
                    // to ReservasiHari carrying book_mode.
                    if (book_mode.equals("0") | book_mode.equals("1")) {
                        Intent ambil_ticket = new Intent(getActivity(), AmbilTiket.class);
                        ambil_ticket.putExtra(getString(R.string.api_key_string), apikey);
                        ambil_ticket.putExtra(getString(R.string.id_layanan), id_layanan);
                        ambil_ticket.putExtra("nama_layanan", nama_layanan);
                        ambil_ticket.putExtra("sisa_antrian", sisa_antrian);
                        startActivity(ambil_ticket);
                    } else {
                        Intent ticket_book_jam = new Intent(getActivity(), ReservasiHari.class);
                        ticket_book_jam.putExtra(getString(R.string.api_key_string), apikey);
                        ticket_book_jam.putExtra(getString(R.string.id_layanan), id_layanan);
                        ticket_book_jam.putExtra("book_mode", book_mode);
                        ticket_book_jam.putExtra("nama_layanan", nama_layanan);
                        ticket_book_jam.putExtra("sisa_antrian", sisa_antrian);
                        startActivity(ticket_book_jam);
                    }
                } else if (buka.equals("0")) {
                    // Any buka value other than "1" or "0" leaves the tap with no action beyond
                    // the refresh.
                    Toast.makeText(getActivity(), "Layanan sudah tutup", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //memberikan intent pada activity ReservasiHari dan ReservasiJam
        booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //jika mode booking adalah 1/book antrian hari berikutnya
                if (book_mode.equals("1")) {
                    Intent reservasi_hari = new Intent(activity, ReservasiHari.class);
                    reservasi_hari.putExtra("book_mode", book_mode);
                    reservasi_hari.putExtra("api_key", apikey);
                    reservasi_hari.putExtra("id_layanan", id_layanan);
                    reservasi_hari.putExtra("nama_layanan", nama_layanan);
                    startActivity(reservasi_hari);
                } else {
                    Intent reservasi_jam = new Intent(activity, ReservasiJam.class);
                    reservasi_jam.putExtra("api_key", apikey);
                    reservasi_jam.putExtra("id_layanan", id_layanan);
                    reservasi_jam.putExtra("nama_layanan", nama_layanan);
                    startActivity(reservasi_jam);
                }
            }
        });

        ImageButton broadcast = (ImageButton) getView().findViewById(R.id.imagebutton_broadcast);
        panggil_ulang = (LinearLayout) getView().findViewById(R.id.linearlayout_2_panggil_ulang);
        panggil = (LinearLayout) getView().findViewById(R.id.linearlayout_2_panggil);
        RelativeLayout mengantri = (RelativeLayout) getView().findViewById(R.id.linear_layout_mengantri);
        final TextView tnomor_panggil = (TextView) getView().findViewById(R.id.textview_2_no_berikutnya);
        assert tnomor_panggil != null;

        assert mengantri != null;
        assert panggil_ulang != null;
        assert panggil != null;
        assert broadcast != null;
        //memanggil ulang antrian, value true menandakan panggilan dengan nomor
        panggil_ulang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recall by number needs last_call from the initial load. A long press needs
                // both the name and the service name.
                if (!StringUtil.isBlank(last_call)) {
                    panggilUlangAntrian(true);
                }
            }
        });

        panggil_ulang.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!StringUtil.isBlank(last_nama) && !StringUtil.isBlank(nama_layanan)) {
                    panggilUlangAntrian(false);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        //menampilkan dialog sebar info terlambat atau tidak hadir
        broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelable pop-up offering two notices, late or absent, each of which opens
                // SebarInfo.
                final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_PopUp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                assert dialog.getWindow() != null;
                dialog.getWindow().setGravity(Gravity.CENTER);

                View view = getActivity().getLayoutInflater().inflate(R.layout.sebar_info, null);

                dialog.setContentView(view);

                Button terlambat = (Button) view.findViewById(R.id.button_terlambat);
                Button tidak_hadir = (Button) view.findViewById(R.id.button_tidak_hadir);

                assert terlambat != null;
                assert tidak_hadir != null;

                // One Intent serves both buttons. Each button rewrites every extra before starting
                // it, so opsi always reflects the button pressed: true for late and false for
                // absent.
                final Intent sebar_info = new Intent(getActivity(), SebarInfo.class);

                terlambat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sebar_info.putExtra("opsi", true);
                        sebar_info.putExtra("nama_tenant", apikey);
                        sebar_info.putExtra("nama_layanan", nama_layanan);
                        sebar_info.putExtra("id_layanan", id_layanan);
                        startActivity(sebar_info);
                        dialog.dismiss();
                    }
                });

                tidak_hadir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sebar_info.putExtra("opsi", false);
                        sebar_info.putExtra("nama_tenant", apikey);
                        sebar_info.putExtra("nama_layanan", nama_layanan);
                        sebar_info.putExtra("id_layanan", id_layanan);
                        startActivity(sebar_info);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //memanggil antrian selanjutnya, value true mengindikasikan tanpa nama
        panggil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text in the next-call view means nobody is waiting, so a toast is shown
                // instead of a request.
                if (StringUtil.isBlank(tnomor_panggil.getText().toString())) {
                    Toast.makeText(context, context.getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();
                } else {
                    // Both flags are set before the request, so the CALL broadcast echoing this
                    // call is skipped and the reply is spoken by number.
                    click = true;
                    callerStatus = true;
                    new getNext(getNextStarted, getNextCompleted, apikey, id_layanan).execute();
                }
            }
        });

        //memanggil antrian selanjutnya, value false mengindikasikan menggunakan nama
        panggil.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (StringUtil.isBlank(tnomor_panggil.getText().toString())) {
                    Toast.makeText(context, context.getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();
                } else {
                    // The flags are set after execute here. onPostExecute and the broadcast
                    // receiver both run on the main thread after this handler returns, so they
                    // still see callerStatus true and click false.
                    new getNext(getNextStarted, getNextCompleted, apikey, id_layanan).execute();
                    callerStatus = true;
                    click = false;
                }
                return true;
            }
        });

        mengantri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode "2" opens today's hourly bookings. It passes the date as yyyy-MM-dd, the
                // time as HH:mm, a readable date from setTextTanggal and an empty jam_grup. Every
                // other mode opens LihatAntrian with book_mode "0".
                if (book_mode.equals("2")) {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String set_tanggal = formatter.format(new Date().getTime());

                    SimpleDateFormat time_formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String set_jam = time_formatter.format(new Date().getTime());

                    String text_tanggal = setTextTanggal(set_tanggal);

                    Intent lihat_booking_jam = new Intent(getActivity(), LihatBookingJam.class);

                    lihat_booking_jam.putExtra("api_key", apikey);
                    lihat_booking_jam.putExtra("id_layanan", id_layanan);
                    lihat_booking_jam.putExtra("set_tanggal", set_tanggal);
                    lihat_booking_jam.putExtra("text_tanggal", text_tanggal);
                    lihat_booking_jam.putExtra("set_jam", set_jam);
                    lihat_booking_jam.putExtra("jam_grup", new String[0]);


                    startActivity(lihat_booking_jam);
                } else {
                    Intent lihat_antrian = new Intent(getActivity(), LihatAntrian.class);
                    lihat_antrian.putExtra("book_mode", "0");
                    lihat_antrian.putExtra(getString(R.string.api_key_string), apikey);
                    lihat_antrian.putExtra(getString(R.string.id_layanan), id_layanan);
                    startActivity(lihat_antrian);
                }
            }
        });
    }

    //method panggil antrian dan pemutar suara
    private void PanggilAntrian(boolean jenispanggillan) {
        try {
            if (getView() != null) {
                progressbar.setVisibility(View.VISIBLE);
            }

            // Uses the same failure test as the status callbacks. A failed getNext returns a
            // one-element array holding error_string, so it lands here.
            if ((StringUtil.isBlank(content[0])) || (content[0].equals(getString(R.string.error_string)) |
                    content[0].contains("Timeout")) || (content[0].contains("SocketException"))) {
                //jika server error/habis antrian, jendela dapat disentuh kembali
                content = null;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setVisibility(View.INVISIBLE);
                            weakReference.get().getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            );
                        }
                    });
                }
            } else {
                // The runnable runs after the current handler returns and reads content at that
                // time, so content must still hold the pair then.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //mengambil informasi status panggilan
                        taskBackground.new updateStatusAntrian(ambilawalOnPre, ambilawalOnPost, apikey, id_layanan).execute();
                        progressbar.setVisibility(View.INVISIBLE);
                        textNomorSaatIni(content[0]);
                        if (getView() != null) {
                            // The field is looked up again so speech is tied to the view of the
                            // current layout.
                            tnomor_saat_ini = (TextView) getView().findViewById(R.id.textview_2_no_saat_ini);
                        }

                        textNamaSaatIni(content[1]);
                        if (getView() != null) {
                            tnama_saat_ini = (TextView) getView().findViewById(R.id.textview_2_nama_saat_ini);
                        }

                        // true speaks the ticket number. false speaks the name together with the
                        // service name.
                        if (jenispanggillan) {
                            stringToSpeech.nomorKeSuara(context, content[0], tnomor_saat_ini);
                        } else {
                            stringToSpeech.namaKeSuara(context, content[1], nama_layanan, tnomor_saat_ini);
                        }

                        // A separate thread waits for the end of speech so the main thread is not
                        // blocked.
                        suara = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Loops until StringToSpeech sets finish_all, keeping panggil
                                // unclickable while speech plays.
                                while (!stringToSpeech.finish_all) {
                                    panggil.setClickable(false);
                                }

                                // After the loop finish_all is true. Cleanup is skipped only when
                                // the fragment no longer has an activity, and in that case content
                                // stays set.
                                if (stringToSpeech.finish_all) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                panggil.setClickable(true);
                                                content = null;
                                                weakReference.get().getWindow().clearFlags(
                                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                                );
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        suara.start();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //method panggil ulang antrian dan pemutar suara
    private void panggilUlangAntrian(boolean jenispanggillan) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                );
            }
        });

        // The button listener already checks this, but the method checks again and unblocks the
        // window when there is nothing to recall.
        if (!StringUtil.isBlank(last_call)) {
            String splitstring[] = last_call.split(getString(R.string.ticket_splitter));
            int no_saat_ini = Integer.parseInt(splitstring[1]);

            if (getView() != null) {
                tnomor_saat_ini = (TextView) getView().findViewById(R.id.textview_2_no_saat_ini);
            }

            // A number of 0 means no ticket has been called yet, so there is nothing to repeat.
            if (no_saat_ini == 0) {
                Toast.makeText(getActivity(), getString(R.string.silahkan_panggil_antrian), Toast.LENGTH_SHORT).show();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        );
                    }
                });

            } else {
                // The recall is the call in progress, so its own CALL echo is not replayed.
                content = new String[]{last_call, last_nama};
                // Uses the same speech choice as PanggilAntrian, but with the stored last_call and
                // last_nama instead of a new ticket.
                if (jenispanggillan) {
                    stringToSpeech.nomorKeSuara(context, last_call, tnomor_saat_ini);
                } else {
                    stringToSpeech.namaKeSuara(context, last_nama, nama_layanan, tnomor_saat_ini);
                }

                try {
                    // Publishes the current queue state in this order: apikey, service id, service
                    // name, current number, current name, next ticket, remaining count, next call.
                    // On MqttException the window is unblocked at once, while speech and its
                    // waiting thread still run.
                    MqttPublisher mqttPublisher = new MqttPublisher(activity);
                    String[] pesan = {apikey,
                            id_layanan,
                            nama_layanan,
                            last_call,
                            last_nama,
                            next_ticket,
                            sisa_antrian,
                            next_call
                    };
                    mqttPublisher.publishMqttMessage(pesan);
                } catch (MqttException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                );
                            }
                        });
                    }
                }

                // Same wait as in PanggilAntrian, but it holds panggil_ulang. On completion it
                // also resets content, so broadcast CALLs can be replayed again.
                suara = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!stringToSpeech.finish_all) {
                            panggil_ulang.setClickable(false);
                        }

                        if (stringToSpeech.finish_all) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        panggil_ulang.setClickable(true);
                                        content = null;
                                        getActivity().getWindow().clearFlags(
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        );
                                    }
                                });
                            }
                        }
                    }
                });
                suara.start();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.silahkan_panggil_antrian), Toast.LENGTH_SHORT).show();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    );
                }
            });
        }
    }


    /**
     * Each text helper looks up its view by id on every call and does nothing when the view is
     * gone, so late task results do not touch a destroyed layout.
     */
    private void textNomorSaatIni(String text) {
        assert getView() != null;
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textview_2_no_saat_ini);
            textView.setText(text);
        }

    }

    /**
     * Writes the next-call view, whose emptiness the panggil listeners use to tell that nobody is
     * waiting.
     */
    private void textNomorPanggil(String text) {
        assert getView() != null;
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textview_2_no_berikutnya);
            textView.setText(text);
        }

    }

    private void textNomorAmbilTiket(String text) {
        assert getView() != null;
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textview_2_no_ambil_tiket);
            textView.setText(text);
        }
    }

    private void textNamaSaatIni(String text) {
        assert getView() != null;
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textview_2_nama_saat_ini);
            textView.setText(text);
        }
    }

    private void textSisaAntrian(String text) {
        assert getView() != null;
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textview_2_jumlah_antrian);
            textView.setText(text);
        }
    }

    /**
     * Puts the tenant name and service id under resource keys as service extras. startService on a
     * service that is already running delivers the new intent to it instead of creating a second
     * instance.
     */
    private void startMqttService(Activity activity, String nama_tenant, String id_layanan) {
        Intent start_service = new Intent(activity, MqttService.class);
        start_service.putExtra(getString(R.string.nama_tenant), nama_tenant);
        start_service.putExtra(getString(R.string.id_layanan), id_layanan);
        activity.startService(start_service);
    }

    /**
     * The broadcast array is indexed by position: 0 apikey, 2 number, 3 name, 4 next ticket, 5
     * remaining count, 7 next call, 10 message type. The service id arrives as a separate extra.
     */
    private void updateUI(Intent intent) {
        final String[] data_update = intent.getStringArrayExtra(getString(R.string.status_antrian_string));
        String id_layanan_temp = intent.getStringExtra(getString(R.string.id_layanan));
        // Index 10 is read below, so arrays of ten or fewer elements are ignored. For example, a
        // ten-element array returns here without touching any view.
        if (data_update == null || data_update.length <= 10 || id_layanan_temp == null) {
            return;
        }
        // Every tab has its own receiver and sees every broadcast, so each tab refreshes its views
        // only for its own service id.
        if (id_layanan_temp.equals(id_layanan)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textNomorPanggil(data_update[7]);
                    textSisaAntrian(data_update[5]);
                    textNomorAmbilTiket(data_update[4]);
                }
            });
        }

        //memanggil antrian jika ada pesan CALL untuk layanan ini
        if ("CALL".equals(data_update[10]) && apikey != null && apikey.equals(data_update[0]) && id_layanan_temp.equals(id_layanan)) {
            // When this device asked for the next ticket itself, getNextCompleted already plays
            // that call, so the first matching CALL broadcast after it is skipped and the flag is
            // reset. Calls started elsewhere are replayed using the last click mode, but only when
            // no call is in progress: content is only seeded from the broadcast (index 2 number,
            // index 3 name) then, and PanggilAntrian sets it back to null once speech ends. So a
            // CALL heard during an announcement, such as the echo of this device's recall, is not
            // replayed over it.
            if (callerStatus) {
                callerStatus = false;
            } else if (content == null) {
                content = new String[]{data_update[2], data_update[3]};
                PanggilAntrian(click);
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. It handles status
     * broadcasts through updateUI and separately unblocks the window when a broadcast carries
     * clear_flags set to true.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //mengindikasi update
            if (intent.hasExtra(getString(R.string.status_antrian_string)) &&
                    intent.hasExtra(getString(R.string.id_layanan))) {
                updateUI(intent);
            }
            //mengindikasi tanpa panggilan/clear_flags
            else if (intent.hasExtra("clear_flags") && intent.getBooleanExtra("clear_flags", true)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        );
                    }
                });
            }
        }
    };

    /**
     * Builds a readable date from a yyyy-MM-dd string using the HaridanBulan day and month tables.
     * It returns null when parsing fails.
     */
    private String setTextTanggal(String set_tanggal) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String text_tanggal = null;
        Date d;
        try {
            d = formatter.parse(set_tanggal);
            // The %01d format drops leading zeros from the day. For example, a day part of "05"
            // gives "5".
            String date = String.format(Locale.getDefault(), "%01d", Integer.parseInt(set_tanggal.split("-")[2]));
            String month = set_tanggal.split("-")[1];
            String year = set_tanggal.split("-")[0];

            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(d);

            // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives an
            // index from 0 to 6 into HaridanBulan.hari.
            int day_week = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (day_week < 0) {
                day_week = day_week + 7;
            }
            // The month part is shifted to a zero-based index. For example, "03" gives 2 for
            // HaridanBulan.bulan.
            int day_month = Integer.parseInt(month) - 1;

            String day = HaridanBulan.hari[day_week];
            month = HaridanBulan.bulan[day_month];
            // The result has the form day name, comma, day without leading zero, month name, and
            // four-digit year.
            text_tanggal = day + ", " + date + " " + month + " " + year;
        } catch (ParseException e) {
            Log.e("get hari dan bulan", e.getMessage());
        }
        return text_tanggal;
    }

    @Override
    public void onResume() {
        super.onResume();
        registered = true;
        //mengambil informasi status panggilan
        taskBackground.new updateStatusAntrian(updatestatusOnPre, updatestatusOnPost, apikey, id_layanan).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when this tab's flag says its receiver is registered. The shared weak
        // reference is cleared for every tab.
        if (registered) {
            getActivity().unregisterReceiver(broadcastReceiver);
            registered = false;
        }
        weakReference.clear();
    }

    @SuppressLint("StaticFieldLeak")
    class getNext extends AsyncTask<String, String, String[]> {

        private onTaskStarted onPreListener;
        private OnGetNextCompleted onGetNextCompleted;

        private String apikey, id_layanan;

        getNext(onTaskStarted onPreListener, OnGetNextCompleted onGetNextCompleted, String apikey, String id_layanan) {
            this.onPreListener = onPreListener;
            this.onGetNextCompleted = onGetNextCompleted;

            this.apikey = apikey;
            this.id_layanan = id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (onPreListener != null) {
                onPreListener.onTaskStarted();
            }
        }

        @Override
        protected String[] doInBackground(String... args) {
            String[] element = new String[]{""};
            try {
                // On success the array comes straight from AmbilDataCloud.getNext. PanggilAntrian
                // reads index 0 as the ticket number and index 1 as the name.
                element = ambilDataCloud.getNext(apikey, id_layanan);
            } catch (Exception e) {
                Log.e("GetNext", e.toString());
                // On failure the one-element array carries the error string, so PanggilAntrian
                // treats it as an error.
                element[0] = context.getString(R.string.error_string);
            }

            return element;
        }

        @Override
        protected void onPostExecute(String[] content) {
            onGetNextCompleted.onGetNextCompleted(content);
        }
    }
}
