/*
 * Asks the user to confirm cancelling a ticket reservation and, on yes, runs a background cancel
 * request built from the launching intent's extras. The pre-task callback shows an untitled,
 * transparent dialog holding a spinner. The post-task callback closes it and branches on the
 * response: a blank response shows a failure dialog and keeps the screen open, while anything else
 * shows a toast, broadcasts "FINISH_RESERVASI" and finishes. Both callbacks use the spinner and
 * dialog fields, so the post callback relies on the pre callback having run first.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.jsoup.helper.StringUtil;

public class CancelTiket extends Activity {
    /**
     * Filled once in onCreate from intent extras and passed unchanged to the cancel request on
     * each press of the yes button.
     */
    private String api_key, id_layanan, tiket, mobile_no, set_tanggal, jam;
    /**
     * Created by batalticketOnPre and read by batalticketOnPost; both stay null until the first
     * request starts.
     */
    private ProgressBar progressBar;
    private Dialog builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window dismiss a non-secure keyguard when it is shown, so the prompt appears
        // over the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.content_layout_batal_tiket);

        HideStatusBar hideStatusBar = new HideStatusBar(CancelTiket.this);
        hideStatusBar.dissable();

        Button ya = (Button) findViewById(R.id.button_6_1_ya);
        Button tidak = (Button) findViewById(R.id.button_6_1_tidak);

        api_key = getIntent().getStringExtra("api_key");
        id_layanan = getIntent().getStringExtra("id_layanan");
        tiket = getIntent().getStringExtra("tiket");
        mobile_no = getIntent().getStringExtra("mobile_no");
        set_tanggal = getIntent().getStringExtra("set_tanggal");
        // Only jam has a fallback: a missing jam becomes the empty string, while any other missing
        // extra stays null, as getStringExtra returns.
        if (getIntent().hasExtra("jam")) {
            jam = getIntent().getStringExtra("jam");
        } else {
            jam = "";
        }

        assert ya != null;
        ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds and executes a new task, passing the two callbacks first and
                // then the stored extras in this order.
                new AsyncTaskBackground(CancelTiket.this).new batalTicketBook(batalticketOnPre,
                        batalticketOnPost, api_key, id_layanan, mobile_no, tiket, set_tanggal, jam)
                        .execute();
            }
        });

        assert tidak != null;
        tidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the screen without sending any request.
                finish();
            }
        });

    }

    private onTaskStarted batalticketOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            // A fresh spinner and dialog replace the previous ones each time a request starts.
            progressBar = new ProgressBar(CancelTiket.this);
            builder = new Dialog(CancelTiket.this);
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
            assert builder.getWindow() != null;
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    builder.dismiss();
                }
            });
            builder.addContentView(progressBar, new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));

            builder.show();
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    private onTaskCompleted batalticketOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(String response) {
            // The dialog is dismissed only while the spinner is visible; the spinner is set to
            // GONE here, so a later call with the same fields skips the dismissal.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
                builder.dismiss();
            }

            Context context = CancelTiket.this;

            // A response that is null, empty or only whitespace counts as a failed cancellation;
            // the content of any other response is not inspected.
            if (StringUtil.isBlank(response)) {
                View gagal_tiket = getLayoutInflater().inflate(R.layout.content_gagal_tiket, null);
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                assert dialog.getWindow() != null;
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.addContentView(gagal_tiket, new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT));

                Button ok = (Button) gagal_tiket.findViewById(R.id.button_gagal_tiket_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                Toast.makeText(CancelTiket.this, "Pembatalan reservasi berhasil", Toast.LENGTH_SHORT).show();
                // Sent before finish(), with the extra finish set to true, to receivers registered
                // for the FINISH_RESERVASI action.
                Intent finish_tiket_reservasi = new Intent("FINISH_RESERVASI");
                finish_tiket_reservasi.putExtra("finish", true);
                sendBroadcast(finish_tiket_reservasi);
                finish();
            }
        }
    };


}
