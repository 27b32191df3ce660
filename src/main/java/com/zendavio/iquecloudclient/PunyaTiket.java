/*
 * Tells the user a reservation already exists and shows its date as formatted by
 * TiketReservasi.tanggalFormatter. The button opens TiketReservasi with the incoming extras
 * forwarded, plus sudah_reservasi set to true. Nothing is fetched here: the screen only relays
 * intent data and then finishes.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PunyaTiket extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this window show over a non-secure keyguard without the user unlocking first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.content_layout6_2);

        // Hide StatusBar
        HideStatusBar hideStatusBar = new HideStatusBar(this);
        hideStatusBar.dissable();

        Button lihat_tiket = (Button) findViewById(R.id.button_6_1_ya);

        final String api_key = getIntent().getStringExtra("api_key");
        final String id_layanan = getIntent().getStringExtra("id_layanan");
        final String tiket = getIntent().getStringExtra("tiket");
        final String tanggal_request = getIntent().getStringExtra("tanggal_request");
        final String set_tanggal = getIntent().getStringExtra("set_tanggal");
        final String mobile_no = getIntent().getStringExtra("mobile_no");
        final String jamTerpilih;

        TextView ada_tiket = (TextView) findViewById(R.id.textView13);

        TiketReservasi tiketReservasi = new TiketReservasi();
        // A bare TiketReservasi instance is built only to reuse its date formatter. The formatted
        // date is used only in the text, while the raw set_tanggal is what gets forwarded.
        String tanggal_tiket = tiketReservasi.tanggalFormatter(set_tanggal);

        String message = getApplicationContext().getString(R.string.sudah_reservasi) +
                " pada " + tanggal_tiket + ". ";
        ada_tiket.setText(message);

        // A missing set_jam key becomes an empty string rather than null, so the next screen gets
        // a string value for it.
        if (getIntent().getExtras().containsKey("set_jam")) {
            jamTerpilih = getIntent().getStringExtra("set_jam");
        } else {
            jamTerpilih = "";
        }

        assert lihat_tiket != null;
        lihat_tiket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tiket_reservasi = new Intent(getApplicationContext(), TiketReservasi.class);
                tiket_reservasi.putExtra("api_key", api_key);
                tiket_reservasi.putExtra("tiket", tiket);
                // The same raw set_tanggal goes out under both text_tanggal and set_tanggal.
                tiket_reservasi.putExtra("text_tanggal", set_tanggal);
                tiket_reservasi.putExtra("id_layanan", id_layanan);
                tiket_reservasi.putExtra("set_tanggal", set_tanggal);
                tiket_reservasi.putExtra("mobile_no", mobile_no);
                tiket_reservasi.putExtra("sudah_reservasi", true);
                tiket_reservasi.putExtra("tanggal_request", tanggal_request);
                tiket_reservasi.putExtra("set_jam", jamTerpilih);
                startActivity(tiket_reservasi);
                // Finishing removes this screen from the back stack, so Back from the ticket does
                // not return here.
                finish();
            }
        });
    }


}
