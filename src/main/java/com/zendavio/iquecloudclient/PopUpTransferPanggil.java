/*
 * Shows a popup that, on the call button, asks AmbilDataCloud.callByBookCode for fresh data on a
 * worker thread and stores the result in a static content field of whichever screen the "activity"
 * extra names. Tapping outside the popup, or pressing the call button, closes it. The call keeps
 * running after the popup is gone and clears FragmentAdapter.click when it is done.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class PopUpTransferPanggil extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_transfer);

        // Must be present: the worker thread calls equals on it, so a missing extra throws there
        // rather than here.
        final String activity = getIntent().getStringExtra("activity");
        final String apikey = getIntent().getStringExtra("apikey");
        final String id_layanan = getIntent().getStringExtra("id_layanan");
        final String nomor_antri = getIntent().getStringExtra("nomor_antri");
        final String mobile_no = getIntent().getStringExtra("mobile_no");
        final String jam = getIntent().getStringExtra("jam");

        RelativeLayout outlayer = (RelativeLayout) findViewById(R.id.outlayer);
        outlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button panggil = (Button) findViewById(R.id.button_panggil);
        panggil.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AmbilDataCloud ambilDataCloud = new AmbilDataCloud(PopUpTransferPanggil.this);
                        // Any name other than these two makes no call, but click is still reset
                        // below.
                        if (activity.equals("CustomListAntrian")) {
                            CustomListAntrian.content = ambilDataCloud.callByBookCode(apikey, id_layanan, mobile_no, nomor_antri, jam);
                        } else if (activity.equals("CustomListBookingJam")) {
                            CustomListBookingJam.content = ambilDataCloud.callByBookCode(apikey, id_layanan, mobile_no, nomor_antri, jam);
                        }
                        FragmentAdapter.click = false;
                    }
                }).start();
                // Runs right after start, so the popup closes without waiting for the result.
                finish();
            }
        });

        Button button = (Button) findViewById(R.id.button_pindahkan);
    }
}
