/*
 * Shows the queue list for one service and scrolls it to the number called last. onCreate reads
 * the api key, service id and booking mode from the launching intent, then starts a list request
 * whose start and finish callbacks are the two lihatantrian fields. On success, the finish
 * callback parses each entry into parallel array fields and only then starts a status request.
 * That request's callback finds the last-called number among those arrays, hands them to the
 * adapter and enables the list, so it depends on the list step having completed first. A banner ad
 * is also requested.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class LihatAntrian extends AppCompatActivity {

    /**
     * Disabled in onCreate and enabled only once lastcallOnPost has set the adapter.
     */
    private ListView listview_antrian;
    /**
     * Parallel arrays: index b in each holds the same entry's fields from the "Data" array, and
     * all are reallocated together to that array's length on each successful list response.
     */
    private String[] no_antrian;
    private String[] nama;
    private String[] mobile_no;
    private String[] status;
    private String[] timestamp;
    /**
     * "catatan" is optional per entry; a missing one is stored as the literal text "null", not
     * Java null.
     */
    private String[] note;
    private ProgressDialog progressDialog;
    /**
     * Set in lastcallOnPre and used for toasts, string lookups and log tags in lastcallOnPost, so
     * that callback relies on the start callback having run.
     */
    private Context context;
    private CustomListAntrian customListAntrian;
    /**
     * Copied from the launching intent; apikey and id_layanan go into both requests, and book_mode
     * goes to the adapter.
     */
    private String apikey, id_layanan,book_mode;
    private AsyncTaskBackground taskBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_layout_list_antrian);

        HideStatusBar hideStatusBar = new HideStatusBar(LihatAntrian.this);
        hideStatusBar.dissable();

        apikey = getIntent().getStringExtra(getString(R.string.var_api_key));
        id_layanan = getIntent().getStringExtra("id_layanan");
        book_mode = getIntent().getStringExtra("book_mode");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

        RelativeLayout booking_mark = (RelativeLayout) findViewById(R.id.relativelayout_bookingmark);
        assert booking_mark != null;
        // book_mode must be present in the intent because equals is called on it; "0" hides the
        // booking marker and any other value shows it.
        if (book_mode.equals("0")) {
            booking_mark.setVisibility(View.GONE);
        } else {
            booking_mark.setVisibility(View.VISIBLE);
        }

        listview_antrian = (ListView) findViewById(R.id.listView_antrian);
        assert listview_antrian != null;
        // Kept disabled so rows cannot be touched before lastcallOnPost fills the adapter.
        listview_antrian.setEnabled(false);
        listview_antrian.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listview_antrian.setVerticalScrollBarEnabled(false);
        customListAntrian = new CustomListAntrian(LihatAntrian.this, LihatAntrian.this);
        taskBackground = new AsyncTaskBackground(LihatAntrian.this);
        // Starts the chain: lihatantrianOnPre shows the progress dialog, and lihatantrianOnPost
        // parses the list and starts the status request.
        taskBackground.new lihatListAntrian(lihatantrianOnPre, lihatantrianOnPost, apikey, id_layanan).execute();

        AdView mAdView = (AdView)findViewById(R.id.adsense);
        Md5 hash_md5 = new Md5();
        String android_id = UUID.randomUUID().toString();
        // The test-device id is the uppercased MD5 of a fresh random UUID, so it differs on every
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
            // Builds an intent that clears the current task and starts TenantActivity as its new
            // root.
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
            progressDialog = new ProgressDialog(LihatAntrian.this);
            progressDialog.setMessage(getString(R.string.mohon_menunggu));
            // Cancelable, so the user can close the dialog with back while the request is still
            // pending.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    };

    private onTaskCompleted lihatantrianOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(final String content) {
            // progressDialog comes from lihatantrianOnPre; had it not been created, the
            // NullPointerException would land in the outer catch and only be logged.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // A blank body, the app's error string, or text containing "Timeout" or
                // "SocketException" is treated as a failed request and shows the rto toast.
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(LihatAntrian.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                    // A body that lacks the text of the nomor_antrian_string resource is treated
                    // as having no queue entries, and no JSON is parsed.
                    if (!content.contains(getApplicationContext().getString(R.string.nomor_antrian_string))) {
                        Toast.makeText(LihatAntrian.this, getString(R.string.belum_ada_antrian), Toast.LENGTH_SHORT).show();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(content);
                                    // An "Error" value of "0" means success; any other value shows
                                    // and logs the server's "Message".
                                    if (jsonObject1.getString("Error").equals("0")) {
                                     JSONArray jsonArray = jsonObject1.getJSONArray("Data");
                                        int size = jsonArray.length();
                                        // A missing required key throws JSONException, which is
                                        // only logged, leaving the arrays partly filled and the
                                        // status request never started.
                                        JSONObject []jsonObject =  new JSONObject[size];
                                        for (int a=0;a<size;a++){
                                            jsonObject[a] = jsonArray.getJSONObject(a);
                                        }
                                        no_antrian = new String[size];
                                        nama = new String[size];
                                        mobile_no = new String[size];
                                        status = new String[size];
                                        timestamp = new String[size];
                                        note = new String[size];
                                        for (int b=0;b<size;b++) {
                                            no_antrian [b]= jsonObject[b].getString("nomor_antrian");
                                            nama [b]= jsonObject[b].getString("nama");
                                            mobile_no [b]= jsonObject[b].getString("mobile_no");
                                            status [b]= jsonObject[b].getString("status");
                                            timestamp [b]= jsonObject[b].getString("timestamp");
                                            note [b]= (jsonObject[b].has("catatan")) ? jsonObject[b].getString("catatan"):"null";
                                        }
                                        // Started only after every array is filled, because
                                        // lastcallOnPost searches no_antrian and passes the arrays
                                        // to the adapter.
                                        taskBackground.new updateStatusAntrian(lastcallOnPre, lastcallOnPost, apikey, id_layanan).execute();
                                    } else {
                                        String error_message = jsonObject1.getString("Message");
                                        Toast.makeText(LihatAntrian.this, error_message, Toast.LENGTH_SHORT).show();
                                        Log.e(LihatAntrian.this.getClass().getSimpleName(), error_message);
                                    }
                                } catch (JSONException e) {
                                    Log.e("LihatAntrian2", e.getMessage());
                                }
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
                Log.e("LihatAntrian 3", e.getMessage());
            }

        }
    };

    private onTaskStarted lastcallOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            // Gives lastcallOnPost the activity as its context before the status response arrives.
            context = LihatAntrian.this;
        }
    };

    private onTaskCompleted lastcallOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(final String content) {
            try {
                if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
                    Toast.makeText(context, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                } else {
                        // Stays 0 when the last-called number is not in the list, so the list then
                        // opens at its first row.
                        int position = 0;
                        try {
                            JSONObject jobj = new JSONObject(content);
                            if (jobj.getString("Error").equals("0")) {
                                JSONObject data = jobj.getJSONObject("Data");
                                String last_call = data.getString(context.getString(R.string.last_call_string));
                                // Scroll to the entry matching the last called number
                                for (int i = 0; i < no_antrian.length; i++) {
                                    // With duplicate numbers the last match wins; for example,
                                    // numbers {A1, A2, A1} with last call A1 give position 2.
                                    if (no_antrian[i].equals(last_call)) {
                                        position = i;
                                    }
                                }
                                listview_antrian.setEnabled(true);
                                customListAntrian.updateData(apikey, id_layanan, no_antrian, nama, mobile_no, status, note,book_mode);
                                listview_antrian.setAdapter(customListAntrian);
                                // Applied after setAdapter because the position refers to rows of
                                // the adapter just set.
                                listview_antrian.setSelection(position);
                            } else {
                                String error_message = jobj.getString("Message");
                                Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                                Log.e(context.getClass().getSimpleName(), error_message);
                            }
                        } catch (JSONException e) {
                            Log.e("LihatAntrian8", e.getMessage());
                        }
                }
            } catch (NullPointerException e) {
                // Also catches a null context or no_antrian here, logging instead of crashing.
                Log.e("LihatAntrian8", e.getMessage());
            }
        }
    };
}
