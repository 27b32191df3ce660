/*
 * Shows a confirmed queue reservation ticket. It loads the business name and address in the
 * background, then fills the ticket views. When the saved preferences ask for it, it also prints
 * the ticket over a Bluetooth printer link and sends the ticket details by SMS. The details come
 * from Intent extras. A background request for the business data must finish before the views are
 * filled and before printing or SMS can happen. The screen closes itself on a FINISH_RESERVASI
 * broadcast, or when the SMS permission is declined.
 */
package com.zendavio.iquecloudclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.BluetoothService;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Command;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.PrinterCommand;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Permission callbacks come from PermissionHelper, which is asked for SEND_SMS when the screen is
 * created. The fields hold the reservation read from the Intent, and the network callback, print
 * and SMS code all read them later.
 */
public class TiketReservasi extends AppCompatActivity implements OnPermissionCallback {
    private String mobile_no;
    private String api_key;
    private String id_layanan;
    /**
     * Holds the ticket as it was passed in, which may include non-digits. It is shown and printed
     * unchanged, while the cancel button derives a plain number from it.
     */
    private String tiket;
    private String tiket_lengkap;
    private String tanggal;
    private String tanggal_request;
    private String nama_pengantri;
    private String set_tanggal;
    private String kode_booking;
    /**
     * Action string that this screen's broadcast_receiver listens for. Any sender must also put a
     * true "finish" extra in the Intent for the screen to close.
     */
    public static final String FINISH_RESERVASI = "FINISH_RESERVASI";
    /**
     * Created in gettenantOnPre and dismissed in gettenantOnPost, so the dismiss relies on the
     * pre-callback having run first.
     */
    private ProgressDialog pDialog;
    private String nama_layanan;
    private PermissionHelper permissionHelper;
    /**
     * Reservation time. It is set to "" when the Intent has no set_jam extra, and a non-blank
     * value switches the cancel ticket number and the SMS template.
     */
    private String jam;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_tiket_reservasi);
        HideStatusBar MHide = new HideStatusBar(this);
        MHide.dissable();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(broadcast_receiver, new IntentFilter(
                FINISH_RESERVASI));

        boolean sudah_reservasi = getIntent().getBooleanExtra(
                "sudah_reservasi", false);
        nama_layanan = getIntent().getStringExtra("nama_layanan");

        // A fresh booking takes its display date from text_tanggal and its request time as given.
        // An existing reservation instead reformats tanggal_request through TimestampFormatter and
        // builds the display date from set_tanggal through tanggalFormatter. Both branches then
        // start the same business-data request.
        if (!sudah_reservasi) {
            api_key = getIntent().getStringExtra("api_key");

            id_layanan = getIntent().getStringExtra("id_layanan");
            tiket = getIntent().getStringExtra("tiket");
            tanggal = getIntent().getStringExtra("text_tanggal");
            tanggal_request = getIntent().getStringExtra("tanggal_request");
            set_tanggal = getIntent().getStringExtra("set_tanggal");
            mobile_no = getIntent().getStringExtra("mobile_no");
            kode_booking = getIntent().getStringExtra("kode_booking");
            nama_pengantri = getIntent().getStringExtra("nama");
            // getExtras is read without a null check, so it relies on the Intent having at least
            // the extras read above.
            if (getIntent().getExtras().containsKey("set_jam")) {
                jam = getIntent().getStringExtra("set_jam");
            } else {
                jam = "";
            }

            // Starts the fetch with the pre and post callbacks defined below. The views are only
            // filled when gettenantOnPost runs.
            new AsyncTaskBackground(TiketReservasi.this)
                    .new GetBisnisData(gettenantOnPre, gettenantOnPost, api_key)
                    .execute();
        } else {
            api_key = getIntent().getStringExtra("api_key");
            id_layanan = getIntent().getStringExtra("id_layanan");
            tiket = getIntent().getStringExtra("tiket");
            tanggal_request = getIntent().getStringExtra("tanggal_request");
            tanggal_request = TimestampFormatter(tanggal_request);
            set_tanggal = getIntent().getStringExtra("set_tanggal");
            tanggal = tanggalFormatter(set_tanggal);
            kode_booking = getIntent().getStringExtra("kode_booking");
            mobile_no = getIntent().getStringExtra("mobile_no");
            nama_pengantri = getIntent().getStringExtra("nama");
            if (getIntent().getExtras().containsKey("set_jam")) {
                jam = getIntent().getStringExtra("set_jam");
            } else {
                jam = "";
            }

            new AsyncTaskBackground(TiketReservasi.this)
                    .new GetBisnisData(gettenantOnPre, gettenantOnPost, api_key)
                    .execute();
        }

        Button batal = (Button) findViewById(R.id.button_tiket_reservasi_batal);
        assert batal != null;
        batal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                tiket_lengkap = tiket;
                // Strips every non-digit, then parses to drop leading zeros. For example, "A005"
                // becomes "005" and then "5". A ticket with no digits throws
                // NumberFormatException. The number is local, so the field tiket keeps the ticket
                // for a later tap.
                String tiket = tiket_lengkap.replaceAll("[\\D]", "");
                tiket = Integer.toString(Integer.parseInt(tiket));

                Intent i = new Intent(getApplicationContext(),
                        CancelTiket.class);
                i.putExtra("api_key", api_key);
                i.putExtra("mobile_no", mobile_no);
                i.putExtra("id_layanan", id_layanan);
                i.putExtra("set_tanggal", set_tanggal);
                i.putExtra("tiket_lengkap", tiket_lengkap);
                i.putExtra("tanggal", tanggal);
                i.putExtra("tanggal_request", tanggal_request);

                // With a reservation time, the cancel screen gets the ticket number modulo 100.
                // For example, ticket "A105" becomes 105 and then "5". Without a time, the full
                // parsed number is sent.
                if (!StringUtil.isBlank(jam)) {

                    i.putExtra("jam", jam);
                    int tikets = Integer.parseInt(tiket) % 100;
                    tiket = Integer.toString(tikets);
                    i.putExtra("tiket", tiket);
                } else {
                    i.putExtra("tiket", tiket);
                }
                startActivity(i);
            }
        });

        final AdView mAdView = (AdView) findViewById(R.id.adsense);
        // The test device id is the uppercase MD5 of a fresh random UUID, so it differs on every
        // launch of this screen.
        Md5 hash_md5 = new Md5();
        UUID uuid = UUID.randomUUID();
        String android_id = uuid.toString();

        String myDevice = hash_md5.md5(android_id).toUpperCase();
        final AdRequest adRequest;
        Log.i("device id=", myDevice);
        adRequest = new AdRequest.Builder().addTestDevice(myDevice).build();

        assert mAdView != null;
        // Posts the ad load to the UI thread. onCreate already runs there, so this only queues it
        // behind the current work.
        runOnUiThread(new Runnable() {
            public void run() {
                mAdView.loadAd(adRequest);
            }

        });
        final String PERMISSION1 = android.Manifest.permission.SEND_SMS;
        permissionHelper = PermissionHelper.getInstance(this);
        // Starts the SEND_SMS request. The outcome arrives in the OnPermissionCallback methods
        // below, and a decline closes the screen.
        permissionHelper.setForceAccepting(false) // default is false. its here so
                // you know that it exists.
                .request(PERMISSION1);

    }

    /**
     * Runs before the business-data request and shows a cancelable progress dialog that
     * gettenantOnPost later dismisses.
     */
    private onTaskStarted gettenantOnPre = new onTaskStarted() {

        @Override
        public void onTaskStarted() {
            pDialog = new ProgressDialog(TiketReservasi.this);
            pDialog.setMessage(getString(R.string.mohon_menunggu));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
    };
    /**
     * Handles the business-data response. A blank response, the error string or a timeout or
     * socket failure text shows the timeout toast. Otherwise the JSON is parsed, and an "Error"
     * value of "0" fills the ticket views and may print and send SMS, while any other value shows
     * the server's "Message".
     */
    private onTaskCompleted gettenantOnPost = new onTaskCompleted() {

        @Override
        public void onTaskCompleted(String result) {

            pDialog.dismiss();
            try {
                Context mContex = TiketReservasi.this;

                // A null result stops at isBlank and shows the timeout toast.
                if (StringUtil.isBlank(result) || result.equals(getString(R.string.error_string)) | result.contains("Timeout") | result.contains("SocketException")) {
                    Toast.makeText(mContex, getString(R.string.rto), Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        JSONObject jobjc = new JSONObject(
                                result);
                        String error = jobjc.getString("Error");

                        if (error.equals("0")) {
                            JSONObject jObjData = jobjc.getJSONObject("Data");
                            // The keys for the name and address inside "Data" come from string
                            // resources, not literals.
                            String data_nama_tenant = jObjData.getString(mContex.getString(R.string.nama_string));

                            String data_alamat_1 = jObjData.getString(mContex.getString(R.string.alamat_string));

                            TextView nama_tenant = (TextView) findViewById(R.id.textview_tiket_reservasi_nama_tenant);
                            TextView alamat_tenant = (TextView) findViewById(R.id.textview_tiket_reservasi_alamat_tenant);
                            TextView nomor_tiket = (TextView) findViewById(R.id.textview_tiket_reservasi_nomor);
                            TextView hari_booking = (TextView) findViewById(R.id.textview_tiket_reservasi_tanggal_reservasi);
                            TextView text_kode_booking = (TextView) findViewById(R.id.textview_kode_booking_tiket);
                            TextView waktu_direservasi = (TextView) findViewById(R.id.textview_tiket_reservasi_tanggal_direservasi);

                            assert nama_tenant != null;
                            assert text_kode_booking != null;
                            assert alamat_tenant != null;
                            assert nomor_tiket != null;
                            assert hari_booking != null;
                            assert waktu_direservasi != null;
                            nama_tenant.setText(data_nama_tenant);
                            alamat_tenant.setText(data_alamat_1);
                            nomor_tiket.setText(tiket);
                            // The reservation date line is formatted with both tanggal and jam.
                            // jam is "" when no time was passed.
                            hari_booking.setText(getString(R.string.tanggal_reservasi, tanggal, jam));
                            text_kode_booking.setText(kode_booking);

                            waktu_direservasi.setText(tanggal_request);
                            waktu_direservasi.setText(getString(R.string.waktu_reservasi, tanggal_request));
                            // Printing and SMS only happen after a successful response, each
                            // behind its own default-off preference. Printing comes first.
                            if (android.preference.PreferenceManager.getDefaultSharedPreferences(TiketReservasi.this).getBoolean("setting_printer", false)) {
                                print();
                            }
                            if (android.preference.PreferenceManager.getDefaultSharedPreferences(TiketReservasi.this).getBoolean("setting_sms", false)) {
                                kirimSms();
                            }

                        } else {
                            String errormsg = jobjc.getString("Message");

                            Toast.makeText(mContex, errormsg, Toast.LENGTH_SHORT).show();
                            Log.e(mContex.getClass().getSimpleName(), errormsg);
                        }

                    } catch (JSONException e) {

                        Log.e(mContex.getClass().getSimpleName(), e.toString());
                        Toast.makeText(mContex, "TiketReservasi 1 " + e.toString(), Toast.LENGTH_SHORT).show();
                        // A response that is not the expected JSON also triggers the connection
                        // check.
                        Check.internetConnection(TiketReservasi.this);
                    }
                }
            } catch (NullPointerException e) {
                Log.e("TiketReservasi 2", e.getMessage());
            }
        }
    };

    /**
     * Sends the ticket line by line to the Bluetooth printer. Before each block it writes the
     * third byte of the shared static ESC_Align and GS_ExclamationMark command arrays and sends
     * them. Because those arrays are static and changed in place, each block sets its own values
     * instead of relying on earlier ones. The queue-holder name and ticket number print only when
     * their preferences are on. The business name, service name, booking code and print time
     * always print.
     */
    private void print() {
        boolean tampilkan_nomor_antrian = android.preference.PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "setting_tampilkan_nomor_antrian", false);
        boolean tampilkan_nama_pengantri = android.preference.PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "setting_tampilkan_nama_pengantri", false);
        boolean tampilkan_sisa_antrian = android.preference.PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "setting_tampilkan_sisa_antrian", false);
        // Print time pattern, for the current time on this device. The trailing space and extra
        // slash appear on the printed ticket as written.
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "dd/MM/yyyy/ HH:mm:ss ", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis()); // get system time
        String strs = sDateFormat.format(curDate);
        String date = strs + "\n\n";

        // The business name is read from a static field on TenantActivity, not from the response
        // handled above.
        String str = TenantActivity.nama_bisnis + "\n";
        String msgs;

        if (str.length() > 0) {

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x11;
            SendDataByte(Command.GS_ExclamationMark);
            msgs = str;
            SendDataString(msgs);
            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x00;
            SendDataByte(Command.GS_ExclamationMark);
            str = nama_layanan + "\n\n";
            msgs = str;
            SendDataString(msgs);

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x00;
            SendDataByte(Command.GS_ExclamationMark);
            str = "Nama Pengantri: " + nama_pengantri + "\n\n";
            if (tampilkan_nama_pengantri) {
                msgs = str;
                SendDataString(msgs);
            }
            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            // The ticket number is sent with a different size byte from the lines around it, and
            // the next block puts it back to 0x00.
            Command.GS_ExclamationMark[2] = 0x22;
            SendDataByte(Command.GS_ExclamationMark);
            str = tiket + "\n\n";
            if (tampilkan_nomor_antrian) {
                msgs = str;
                SendDataString(msgs);
            }

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x00;
            SendDataByte(Command.GS_ExclamationMark);
            str = kode_booking + "\n\n";

            msgs = str;
            SendDataString(msgs);

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            msgs = date;
            SendDataString(msgs);
            msgs = "\n\n\n";
            SendDataString(msgs);
            // Ends the ticket with blank lines and then a print-and-feed command.
            SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(48));
        } else {
            Toast.makeText(this, "Input Empty", Toast.LENGTH_SHORT).show();
        }

    }

    // 发送数据
    private void SendDataString(String data) {

        // Every call checks the shared Main_Activity.mService state. When it is not connected, a
        // full print shows one toast per call and writes nothing.
        if (Main_Activity.mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Empty strings are skipped. Text is encoded as GBK bytes before writing, and an
        // unsupported encoding only logs the stack trace.
        if (data.length() > 0) {
            try {
                Main_Activity.mService.write(data.getBytes("GBK"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends raw command bytes with the same connection check as SendDataString but no length
     * check.
     */
    private void SendDataByte(byte[] data) {

        if (Main_Activity.mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Main_Activity.mService.write(data);
    }

    /**
     * Sends the confirmation to mobile_no. A non-blank jam selects the template that includes the
     * time. Otherwise it uses the day-only template without the time.
     */
    private void kirimSms() {

        SMSmanager smsManager = new SMSmanager(this);
        String SmsMessage;
        if (!StringUtil.isBlank(jam)) {
            SmsMessage = getString(R.string.sms_message_reservasi_jam, tiket,
                    set_tanggal, jam, kode_booking);

            smsManager.sendSMS(mobile_no, SmsMessage);
        } else {
            SmsMessage = getString(R.string.sms_message_reservasi_hari, tiket,
                    set_tanggal, kode_booking);

            smsManager.sendSMS(mobile_no, SmsMessage);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result to PermissionHelper, which then calls the matching
        // OnPermissionCallback method.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards only the request code so PermissionHelper can recheck after the user returns
        // from another screen.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
    }


    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        // Without SEND_SMS this screen closes.
        finish();
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionName) {
    }


    @Override
    public void onPermissionNeedExplanation(@NonNull final String permissionName) {
        // Shows a dialog whose only button asks for the permission again through
        // requestAfterExplanation. The button text is then colored blue after show, because
        // getButton returns the button only once the dialog is shown.
        @SuppressWarnings("deprecation") AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_permission))
                .setMessage(getString(R.string.reason_permission1))
                .setPositiveButton(Html.fromHtml("Request Again"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permissionName);
                    }
                })
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        // The permission is now refused for good, so the user is told to enable it in settings and
        // the screen closes.
        Log.i("ReallyDeclined", "Permission " + permissionName + " can only be granted from settingsScreen");
        Toast.makeText(this, "Mohon aktifkan akses Phone dan SMS di App Permissions Setting Anda ", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onNoPermissionNeeded() {

    }


    /**
     * Turns an ISO-like timestamp into a weekday name and a dd-MM-yyyy date, keeping only the part
     * before "T". Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting 1
     * gives an index from 0 for Sunday to 6 for Saturday into HaridanBulan.hari. A date that fails
     * to parse returns null, and a null input throws from split.
     */
    public String tanggalFormatter(String timestamp) {
        String output = null;
        java.util.Date dateStr;
        try {
            String date_ = timestamp.split("T")[0];
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dateStr = formatter.parse(date_);
            // The same formatter instance is reused with a new pattern to write the output date.
            formatter.applyPattern("dd-MM-yyyy");
            String tanggal = formatter.format(dateStr);

            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(dateStr);
            int d = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (d < 0) {
                d += 7;
            }

            String s = HaridanBulan.hari[d];
            output = s + ", " + tanggal;

        } catch (ParseException e) {
        }
        return output;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcast_receiver);
    }

    /**
     * Closes this screen only when the broadcast carries finish=true. The action it receives is
     * fixed by the IntentFilter in onCreate.
     */
    BroadcastReceiver broadcast_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            boolean finish = intent.getBooleanExtra("finish", false);
            if (finish) {
                finish();
            }
        }
    };

    /**
     * Like tanggalFormatter, but it keeps the time. It takes the text after "T" up to the first
     * "+", so any offset is dropped and the time is read as local time, then rebuilds it as
     * "yyyy-MM-dd HH:mm:ss" before parsing. A value with no "T" throws
     * ArrayIndexOutOfBoundsException, which is not caught here, while a parse failure returns
     * null.
     */
    private String TimestampFormatter(String timestamp) {
        String output = null;
        java.util.Date dateStr;
        try {
            String date_ = timestamp.split("T")[0];
            // Splitting on "\\+" only removes a "+" offset. A "-" offset or a "Z" stays in the
            // time text and makes the parse fail, so the method returns null.
            String time_ = timestamp.split("T")[1].split("\\+")[0];
            String date_time = date_ + " " + time_;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateStr = formatter.parse(date_time);
            formatter.applyPattern("dd-MM-yyyy HH:mm:ss");
            String datetime = formatter.format(dateStr);

            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(dateStr);
            int d = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (d < 0) {
                d += 7;
            }

            String s = HaridanBulan.hari[d];
            output = s + ", " + datetime;

        } catch (ParseException e) {
        }
        return output;
    }


}
