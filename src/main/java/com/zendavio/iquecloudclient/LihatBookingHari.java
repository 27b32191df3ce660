/*
 * Shows the bookings of one service for a date chosen by the caller, using the same two-step chain
 * as the queue screen. The list request carries set_tanggal, and text_tanggal is shown above the
 * list. On success, the list callback fills parallel arrays and only then starts the status
 * request. The status callback locates the last-called number in those arrays, fills the adapter,
 * enables the list and scrolls to that row. This screen has no booking-mode marker, and no notes
 * are read.
 */
package com.zendavio.iquecloudclient;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class LihatBookingHari extends AppCompatActivity {
    /**
     * Disabled in onCreate and enabled only once lastcallOnPost has set the adapter.
     */
    private ListView listview_antrian;
    /**
     * Parallel arrays indexed by entry position in the "Data" array, reallocated together to its
     * length on each successful list response.
     */
    private String[] no_antrian;
    private String[] nama;
    private String[] mobile_no;
    private String[] status;
    private String[] timestamp;
    private ProgressDialog progressDialog;
    /**
     * Filled by lastcallOnPre and read by lastcallOnPost, so the status callbacks must run in that
     * order.
     */
    private Context context;
    private CustomListBookingHari customListBookingHari;
    /**
     * set_tanggal is sent only with the list request, while apikey and id_layanan go into both
     * requests.
     */
    private String apikey, id_layanan, set_tanggal;
    private AsyncTaskBackground taskBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_layout_list_antrian);

        HideStatusBar hideStatusBar = new HideStatusBar(LihatBookingHari.this);
        hideStatusBar.dissable();

        apikey = getIntent().getStringExtra(getString(R.string.var_api_key));
        id_layanan = getIntent().getStringExtra("id_layanan");
        set_tanggal = getIntent().getStringExtra("set_tanggal");
        // Used only for display; the request uses set_tanggal instead.
        String text_tanggal = getIntent().getStringExtra("text_tanggal");

        TextView tanggal_booking = (TextView) findViewById(R.id.textview_tanggal_list_antrian);
        assert tanggal_booking != null;
        tanggal_booking.setText(text_tanggal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

        listview_antrian = (ListView) findViewById(R.id.listView_antrian);
        assert listview_antrian != null;
        // Kept disabled so rows cannot be touched before the adapter is filled.
        listview_antrian.setEnabled(false);
        listview_antrian.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listview_antrian.setVerticalScrollBarEnabled(false);

        customListBookingHari = new CustomListBookingHari(LihatBookingHari.this);


        taskBackground = new AsyncTaskBackground(LihatBookingHari.this);
        // Starts the chain: lihatantrianOnPre shows the dialog, and lihatantrianOnPost parses the
        // bookings and starts the status request.
        taskBackground.new lihatListAntrianBookingHari(lihatantrianOnPre, lihatantrianOnPost, apikey, id_layanan,
                set_tanggal).execute();

        AdView mAdView = (AdView) findViewById(R.id.adsense);
        Md5 hash_md5 = new Md5();
        String android_id = UUID.randomUUID().toString();
        // The test-device id is the uppercased MD5 of a fresh random UUID, so it changes on every
        // onCreate.
        String deviceId = hash_md5.md5(android_id).toUpperCase();
        Log.i("device id=", deviceId);
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(deviceId)
                .build();
        assert mAdView != null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Restart the task at the tenant profile screen
        if (item.getItemId() == R.id.profil) {
            Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
            ComponentName componentName = intent.getComponent();
            // Builds an intent that clears the current task and starts TenantActivity as its root.
            Intent back_to_profile = IntentCompat.makeRestartActivityTask(componentName);
            startActivity(back_to_profile);
        }

        // Every item, profil included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }


    private onTaskStarted lihatantrianOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(LihatBookingHari.this);
            progressDialog.setMessage(getString(R.string.mohon_menunggu));
            progressDialog.setCancelable(true);
            // Cancelable, so back closes the dialog while the request is still pending.
            progressDialog.show();
        }
    };

    private onTaskCompleted lihatantrianOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(final String content) {
            // Called without an isShowing check, so it relies on lihatantrianOnPre having created
            // the dialog; a null here is caught only if it were inside the try.
            progressDialog.dismiss();
            try {
                // A blank body, the app's error string, or text containing "Timeout" or
                // "SocketException" counts as failure and shows the rto toast.
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(LihatBookingHari.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    // No check for queue-number text is made here, so every non-failure body goes
                    // straight to JSON parsing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject1 = new JSONObject(content);
                                // An "Error" value of "0" means success; any other value shows and
                                // logs the server's "Message".
                                if (jsonObject1.getString("Error").equals("0")) {
                                    JSONArray jsonArray = jsonObject1.getJSONArray("Data");
                                    int size = jsonArray.length();
                                    JSONObject []jsonObject =  new JSONObject[size];
                                    for (int a=0;a<size;a++){
                                        jsonObject[a] = jsonArray.getJSONObject(a);
                                    }
                                    no_antrian = new String[size];
                                    nama = new String[size];
                                    mobile_no = new String[size];
                                    status = new String[size];
                                    timestamp = new String[size];
                                    // Each entry must carry all five keys; otherwise JSONException
                                    // is logged and the status request is never started.
                                    for (int b=0;b<size;b++) {
                                        no_antrian [b]= jsonObject[b].getString("nomor_antrian");
                                        nama [b]= jsonObject[b].getString("nama");
                                        mobile_no [b]= jsonObject[b].getString("mobile_no");
                                        status [b]= jsonObject[b].getString("status");
                                        timestamp [b]= jsonObject[b].getString("timestamp");
                                    }
                                    // Started only after the arrays are filled, because
                                    // lastcallOnPost searches no_antrian and hands the arrays to
                                    // the adapter.
                                    taskBackground.new updateStatusAntrian(lastcallOnPre,lastcallOnPost,apikey,id_layanan).execute();
                                } else {
                                    String error_message = jsonObject1.getString("Message");
                                    Toast.makeText(LihatBookingHari.this, error_message, Toast.LENGTH_SHORT).show();
                                    Log.e("LihatBookingHari2", error_message);
                                }
                            } catch (JSONException e) {
                                Log.e("LihatBookingHari2", e.getMessage());
                            }
                        }
                    });
                }
            } catch (NullPointerException e) {
                Log.e("LihatBookingHari 3", e.getMessage());
            }

        }
    };

    private onTaskStarted lastcallOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            // Gives lastcallOnPost the activity as its context before the status response arrives.
            context = LihatBookingHari.this;
        }
    };

    private onTaskCompleted lastcallOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(final String content) {
            try {
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(context, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    // Remains 0 when the last-called number is absent, so the list opens at its
                    // first row.
                    int position = 0;
                    try {
                        JSONObject jobj = new JSONObject(content);
                        if (jobj.getString("Error").equals("0")) {
                            JSONObject data = jobj.getJSONObject("Data");
                            String last_call = data.getString(context.getString(R.string.last_call_string));
                            // Scroll to the entry matching the last called number
                            for (int i = 0; i < no_antrian.length; i++) {
                                // With duplicate numbers the last match wins; for example, {B1,
                                // B2, B1} with last call B1 gives position 2.
                                if (no_antrian[i].equals(last_call)) {
                                    position = i;
                                }
                            }
                            listview_antrian.setEnabled(true);
                            listview_antrian.setEnabled(true);
                            // The adapter receives the numbers, names, phone numbers and statuses
                            // as four parallel arrays.
                            customListBookingHari.updateData(no_antrian, nama, mobile_no, status);
                            listview_antrian.setAdapter(customListBookingHari);
                            // Applied after setAdapter because the position indexes rows of the
                            // adapter just set.
                            listview_antrian.setSelection(position);
                        } else {
                            String error_message = jobj.getString("Message");
                            Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                            Log.e(context.getClass().getSimpleName(), error_message);
                        }
                    } catch (JSONException e) {
                        Log.e("LihatBookingHari8", e.getMessage());
                    }
                }
            } catch (NullPointerException e) {
                // Also catches a null context or no_antrian, logging instead of crashing.
                Log.e("LihatBookingHari8", e.getMessage());
            }
        }
    };
}
