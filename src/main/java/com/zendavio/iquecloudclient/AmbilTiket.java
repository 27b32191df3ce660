/*
 * Shows a form for a customer's name, phone number and note before taking a queue ticket. It reads
 * the API key, service id, service name and remaining-queue count from the launching intent and
 * passes them unchanged to ViewTiket together with the entered values. If ticket printing is
 * enabled and the shared Bluetooth service is not connected, it sends the user to the printer
 * settings screen instead and closes. While the form is open, the phone field strips a typed
 * country or trunk prefix, and pausing the activity pulls its task back to the foreground.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendavio.iquecloudclient.bluetooth_printer_setting.BluetoothService;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

public class AmbilTiket extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window show without the user first unlocking a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_layout3);

        HideStatusBar hideStatusBar = new HideStatusBar(this);

        hideStatusBar.dissable();

        // The API key and service id are read with keys from string resources, while the service
        // name and queue count use literal keys. ViewTiket must read them with the same keys, and
        // a missing extra is simply forwarded as null.
        String api_key
                = getIntent().getStringExtra(getString(R.string.api_key_string));
        final String id_layanan
                = getIntent().getStringExtra(getString(R.string.id_layanan));

        String nama_layanan = getIntent().getStringExtra("nama_layanan");
        String sisa_antrian = getIntent().getStringExtra("sisa_antrian");

        final EditText nama_pengantri
                = (EditText) findViewById(R.id.edittext_3_nama_pengantri);
        final EditText nomor_pengantri
                = (EditText) findViewById(R.id.edittext_3_nomor_pengantri);
        final EditText note = (EditText) findViewById(R.id.edittext_3_note);

        assert nama_pengantri != null;
        assert nomor_pengantri != null;
        assert note != null;

        Button ambil_ticket = (Button) findViewById(R.id.button_3_ambil_tiket);

        assert ambil_ticket != null;

        // When the preference was never saved, the default false makes the form usable without a
        // printer.
        boolean print = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setting_printer", false);

        // Strip a leading "0" or "62" prefix; "62" is added back when the ticket is taken
        nomor_pengantri.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String nomor_temp = nomor_pengantri.getText().toString();

                // Only text of three or more characters is changed, so a lone "0" or "62" stays
                // while typing. For example, "081" becomes "81", and "628" becomes "8".
                if (!nomor_temp.isEmpty() && nomor_temp.length() > 2){
                    if (nomor_temp.charAt(0) == '0') {
                        nomor_temp = nomor_temp.substring(1);
                    }else if ((nomor_temp.charAt(0)+""+nomor_temp.charAt(1)).equals("62")){
                        nomor_temp = nomor_temp.substring(2);
                    }
                    // Without a prefix to strip the text stays as typed, cursor included.
                    if (nomor_temp.equals(s.toString())) {
                        return;
                    }
                    // Detaching the watcher keeps setText from calling afterTextChanged again on
                    // this change. Moving the cursor to the end lets typing continue after the
                    // shortened text.
                    nomor_pengantri.removeTextChangedListener(this);
                    nomor_pengantri.setText(nomor_temp);
                    nomor_pengantri.setSelection(nomor_temp.length());
                    nomor_pengantri.addTextChangedListener(this);
                }
            }
        });

        // Grouped as (service not null and state connected) or printing off, so with printing off
        // the service state is never checked.
        if (Main_Activity.mService != null && Main_Activity.mService
                .getState() == BluetoothService.STATE_CONNECTED || !print) {
            ambil_ticket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run in order: name, then connectivity, then phone format. Only the
                    // first failure is reported, and nothing is sent until all three pass.
                    if (nama_pengantri.getText().toString().isEmpty()) {
                        nama_pengantri.setError(getString(R.string.harus_diisi));
                    } else {
                        if (Check.internetConnection(AmbilTiket.this)) {
                            // The pattern is matched against the stripped local number, before the
                            // country code is added.
                            if (Patterns.PHONE
                                    .matcher(nomor_pengantri.getText().toString())
                                    .matches()) {
                                // For example, a field holding "8123456789" is sent as
                                // "628123456789".
                                String nomor = "62"+nomor_pengantri.getText().toString();
                                String catatan = note.getText().toString();
                                String nama = nama_pengantri.getText().toString();

                                Intent view_tiket = new Intent(AmbilTiket.this,ViewTiket.class);
                                view_tiket.putExtra(
                                        getString(R.string.nomor_pengantri_string),nomor);
                                view_tiket.putExtra(getString(R.string.api_key_string),api_key);
                                view_tiket.putExtra(getString(R.string.id_layanan), id_layanan);
                                view_tiket.putExtra("nama_layanan",nama_layanan);
                                view_tiket.putExtra("nama",nama);
                                view_tiket.putExtra("catatan",catatan);
                                view_tiket.putExtra("sisa_antrian",sisa_antrian);
                                startActivity(view_tiket);

                                // Closing the form means going back from ViewTiket does not return
                                // to it.
                                finish();
                            } else {
                                nomor_pengantri.setError(
                                        getString(R.string.nomor_telepon_tidak_valid_toast));
                            }
                        } else {
                            Toast.makeText(AmbilTiket.this,
                                    getString(R.string.connection_timeout),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
        } else {
            // Without a listener the button does nothing, but the form is closed straight away in
            // favour of the printer settings screen.
            Intent bluetooth_setting = new Intent(AmbilTiket.this,Main_Activity.class);
            startActivity(bluetooth_setting);
            finish();
        }


        // This runs on both branches, including right after finish() in the redirect case.
        LinearLayout outside = (LinearLayout) findViewById(R.id.outlayer);

        outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the surrounding area does not close the pop-up; it only shows this hint.
                Toast.makeText(AmbilTiket.this, "Tekan kembali untuk menutup pop up", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);
        // Bring this task back to the front when the activity is paused
        if(mActivityManager!=null){
            // Each time the activity is paused, its task is moved back in front of other apps, so
            // the user cannot easily leave it while it is open.
            mActivityManager.moveTaskToFront(getTaskId(), 0);
        }
    }
}
