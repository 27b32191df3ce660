/*
 * Gets one walk-in ticket from the cloud on a worker thread, then on the main thread fills the
 * ticket view. On success it prints the ticket on the Bluetooth printer and sends it by SMS, each
 * only when its setting is on. The intent extras read in onCreate feed both the request and the
 * printed and SMS text, so they are kept in fields. Printing goes through the connection held by
 * the printer settings screen; with no connection, each block of bytes is dropped and a toast is
 * shown instead.
 */
package com.zendavio.iquecloudclient;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavio.iquecloudclient.bluetooth_printer_setting.BluetoothService;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Command;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.PrinterCommand;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a walk-in ticket for the data that AmbilTiket collected, shows it, prints it and sends it
 * by SMS as the settings say.
 */
public class ViewTiket extends AppCompatActivity {
    private String nama_layanan, nama, mobile_no, sisa_antrian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses a keyguard that needs no credential when this window is shown, so the ticket
        // appears over it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_view_tiket);
        final String api_key = getIntent().getStringExtra(getString(R.string.api_key_string));
        final String id_layanan = getIntent().getStringExtra(getString(R.string.id_layanan));
        final String catatan = getIntent().getStringExtra("catatan");
        mobile_no = getIntent().getStringExtra(getString(R.string.nomor_pengantri_string));
        nama_layanan = getIntent().getStringExtra("nama_layanan");
        nama = getIntent().getStringExtra("nama");
        sisa_antrian = getIntent().getStringExtra("sisa_antrian");
        // The ticket request runs off the main thread, and its result is handed back with
        // runOnUiThread because showTicket touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] ticket = new AmbilDataCloud(ViewTiket.this)
                        .getTicket(api_key, id_layanan, mobile_no, nama, catatan);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTicket(ticket);
                    }
                });
            }
        }).start();
    }

    /** ticket: [status, queue number, booking code, server message] from AmbilDataCloud.getTicket. */
    private void showTicket(String[] ticket) {
        // && binds tighter than ||, so status "0" is shown whatever the number is, and status "2"
        // only with a number. Any other non-null status opens the failure dialog, and a null
        // status shows nothing.
        if ("0".equals(ticket[0]) || "2".equals(ticket[0]) && ticket[1] != null) {
            ((TextView) findViewById(R.id.textview_view_tiket_layanan)).setText(nama_layanan);
            ((TextView) findViewById(R.id.textview_view_tiket_nama)).setText(nama);
            ((TextView) findViewById(R.id.textview_view_tiket_nomor)).setText(ticket[1]);
            ((TextView) findViewById(R.id.textview_view_tiket_kode_booking)).setText(ticket[2]);
            ((TextView) findViewById(R.id.textview_view_tiket_sisa_antrian)).setText(sisa_antrian);
            // Status "2" shows the server's message under the ticket and returns here, so such a
            // ticket is neither printed nor sent by SMS.
            if ("2".equals(ticket[0])) {
                ((TextView) findViewById(R.id.textview_view_tiket_pesan)).setText(ticket[3]);
                return;
            }
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_printer", false)) {
                print(ticket[1], ticket[2]);
            }
            // The SMS is the string resource filled with the queue number, service name and
            // booking code, sent to the number the ticket was taken for.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_sms", false)) {
                new SMSmanager(this).sendSMS(mobile_no,
                        getString(R.string.sms_message_tiket, ticket[1], nama_layanan, ticket[2]));
            }
        } else if (ticket[0] != null) {
            View gagal_tiket = getLayoutInflater().inflate(R.layout.content_gagal_tiket, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.addContentView(gagal_tiket, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            Button ok = (Button) gagal_tiket.findViewById(R.id.button_gagal_tiket_ok);
            // Closing the dialog also ends this screen, so a failed ticket leads back to the
            // previous one.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        }
    }

    private void print(String tiket, String kode_booking) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String date = new SimpleDateFormat("dd/MM/yyyy/ HH:mm:ss ", Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));
        // The business name prints in double width and height (0x11), then the service name at
        // normal size; both lines always print.
        printLine(0x11, TenantActivity.nama_bisnis + "\n", true);
        printLine(0x00, nama_layanan + "\n\n", true);
        // The name, number and remaining queue print only when their settings are on; the number
        // uses 0x22, triple width and height.
        printLine(0x00, "Nama Pengantri: " + nama + "\n\n",
                preferences.getBoolean("setting_tampilkan_nama_pengantri", false));
        printLine(0x22, tiket + "\n\n", preferences.getBoolean("setting_tampilkan_nomor_antrian", false));
        printLine(0x00, kode_booking + "\n\n", true);
        printLine(0x00, "Sisa Antrian: " + sisa_antrian + "\n\n",
                preferences.getBoolean("setting_tampilkan_sisa_antrian", false));
        printLine(0x00, date + "\n\n\n\n\n", true);
        // ESC J 48 prints the buffer and feeds 48 dots; 48 is the byte '0', so the output ends in
        // ESC, 'J', '0'.
        send(PrinterCommand.POS_Set_PrtAndFeedPaper(48));
    }

    /** Centred text in the given GS ! size; the text itself only when shown. */
    private void printLine(int size, String text, boolean shown) {
        // Both command arrays are shared statics whose byte 2 is set just before each send.
        // Alignment and size go out even when the text does not, so every line starts from its own
        // settings.
        Command.ESC_Align[2] = 0x01;
        send(Command.ESC_Align);
        Command.GS_ExclamationMark[2] = (byte) size;
        send(Command.GS_ExclamationMark);
        if (shown) {
            try {
                // The platform default charset is used only when GBK is unavailable.
                send(text.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                send(text.getBytes());
            }
        }
    }

    private void send(byte[] data) {
        // This is checked on each call, so with no connected printer nothing is written and every
        // send shows the toast.
        if (Main_Activity.mService == null || Main_Activity.mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        Main_Activity.mService.write(data);
    }
}
