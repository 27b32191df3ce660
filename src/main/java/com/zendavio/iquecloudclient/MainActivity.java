/*
 * Shows the queue status for the services passed in by the launching intent, one swipeable tab per
 * displayed service, and keeps MqttService pointed at the service of the current tab. onCreate
 * parses the data_layanan extra into a String[][] table, publishes apikey and that table to
 * FragmentAdapter, builds the tabs and loads a banner ad. The fields apikey and id_layanan are the
 * shared state: the anonymous sign-in callback, page changes, status-update callbacks and onResume
 * all read them to restart MqttService. When the pager settles, an updateStatusAntrian task
 * fetches status, and updatestatusOnPost writes its fields into the labels.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class MainActivity extends AppCompatActivity {

    /**
     * Rows are the displayed services in JSON order. Columns 0-6 come from the keys in R.string
     * id_string, kode_layanan_string, nama_layanan_string, target_string, sisa_antrian_string,
     * tampilkan_string and wav_string. Columns 7-12 come from jam_buka, jam_tutup, book_mode,
     * book_day, book_max and jam_reset, as filled by parseLayanan.
     */
    private String[][] data_layanan;
    /**
     * id_layanan is column 0 of the row for the current tab. It stays null when data_layanan is
     * empty, and that null is then sent to MqttService.
     */
    private String apikey,id_layanan;
    private ProgressBar progressbar;
    /**
     * Created once in onCreate; each idle pager state builds a new updateStatusAntrian task from
     * it.
     */
    private AsyncTaskBackground taskBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //lewati layar kunci
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_main);

        HideStatusBar hideStatusBar = new HideStatusBar(this);
        hideStatusBar.dissable();

        FirebaseManager mFirebaseManager;
        mFirebaseManager = new FirebaseManager();
        // The callback reads apikey and id_layanan when it fires, not when it is registered.
        // id_layanan is the first tab's service until another page is selected.
        if(mFirebaseManager.firebaseAuth!=null){
            mFirebaseManager.firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                startMqttService(MainActivity.this, apikey,id_layanan);
                            }
                        }
                    });
        }

        SessionManager session;
        session = new SessionManager(this);
        // A logged-out user is sent to MasukBisnis, with the old task cleared so back does not
        // return here.
        if(!session.isLoggedIn()){
            Intent intent = new Intent(this, MasukBisnis.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        // Both extras are read after the sign-in listener is registered. That listener is bound to
        // this activity and runs on the main thread, so it cannot fire before onCreate returns and
        // sees these values.
        apikey = getIntent().getStringExtra(getString(R.string.var_api_key));
        String ObjLayanan = getIntent().getStringExtra("data_layanan");
        // parseLayanan returns an empty table when the code key is missing or parsing fails, so
        // the guard below leaves id_layanan null and the loop below builds no tabs.
        data_layanan = parseLayanan(ObjLayanan);
        if (data_layanan.length > 0) {
            id_layanan = data_layanan[0][0];
        }

        taskBackground = new AsyncTaskBackground(this);

        // Set before the pager adapter is built below, so the fragments it creates can read them
        // from FragmentAdapter.
        FragmentAdapter.apikey = apikey;
        FragmentAdapter.layanan_aktif = data_layanan;

        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        assert progressbar != null;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

        ViewGroup tab = (ViewGroup) findViewById(R.id.tab);
        assert tab != null;
        // Adds the custom dot indicator layout into the tab container before the pager is wired to
        // it.
        tab.addView(LayoutInflater.from(this).inflate(R.layout.custom_dot_indicator,tab,false));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);

        FragmentPagerItems pages = new FragmentPagerItems(this);

        // Tab titles come from column 2, and tab position equals row index, which onPageSelected
        // relies on when it reads column 0.
        for (String[] aData_layanan : data_layanan) {
            pages.add(FragmentPagerItem.of(aData_layanan[2], FragmentAdapter.class));
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        assert viewPager != null;
        assert viewPagerTab != null;
        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // ViewPager does not call onPageSelected for the initial page. Until the user
                // changes page, id_layanan keeps the first tab's service, set above.
                id_layanan = data_layanan[position][0];
                startMqttService(MainActivity.this, apikey,id_layanan);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Refreshes once per settled swipe, for the id_layanan current at that moment; the
                // task's pre-callback also restarts MqttService.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    taskBackground.new updateStatusAntrian(updatestatusOnPre, updatestatusOnPost, apikey,id_layanan).execute();
                }
            }
        });

        final AdView mAdView = (AdView) findViewById(R.id.adsense);

        Md5 hash_md5 = new Md5();
        // A fresh random UUID, so deviceId and the test-device entry differ on every onCreate.
        String android_id = UUID.randomUUID().toString();
        String deviceId = hash_md5.md5(android_id).toUpperCase();
        Log.i("device id=",deviceId);

        final AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
        assert mAdView != null;
        // onCreate already runs on the UI thread, so runOnUiThread runs this load at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes this screen and returns to the activity beneath it, then still lets super handle
        // the item.
        if (item.getItemId()==R.id.profil) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs a non-null contentLayanan, since contains is called outside the try. If the text lacks
     * the kode_layanan_string key, it shows the timeout toast and returns an empty table. A JSON
     * or null error is only logged, so the result may be empty or, if a row fails while being
     * filled, hold null cells.
     */
    private String[][] parseLayanan(final String contentLayanan) {
        int jumlah_layanan_aktif = 0;
        String[][] layanan_aktif = new String[0][0];
        if(!contentLayanan.contains(getApplicationContext().getString(R.string.kode_layanan_string))) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.rto), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONArray jsonArray = new JSONObject(contentLayanan).getJSONArray("Data");
                int size = jsonArray.length();
                JSONObject[] jsonObject = new JSONObject[size];
                for (int a = 0; a < size; a++) {
                    jsonObject[a] = jsonArray.getJSONObject(a);
                }
                // layanan yang ditampilkan dipindah ke depan array
                for (int b = 0; b < size; b++) {
                    // Compacts in place. With tampilkan flags 0,1,1, entries 1 and 2 move to slots
                    // 0 and 1, and jumlah_layanan_aktif ends at 2. The write index never passes
                    // the read index, so no unread entry is overwritten. Only the exact string "1"
                    // counts.
                    if (jsonObject[b].getString(getApplicationContext().getString(R.string.tampilkan_string)).equals("1")) {
                        jsonObject[jumlah_layanan_aktif++] = jsonObject[b];
                    }
                }
                // Allocated before filling, so a getString failure on a later row returns this
                // array with that row and those after it partly or wholly null.
                layanan_aktif = new String[jumlah_layanan_aktif][13];
                for (int c = 0; c < jumlah_layanan_aktif; c++) {
                    layanan_aktif[c][0] = (jsonObject[c].getString(getApplicationContext().getString(R.string.id_string)));
                    layanan_aktif[c][1] = (jsonObject[c].getString(getApplicationContext().getString(R.string.kode_layanan_string)));
                    layanan_aktif[c][2] = (jsonObject[c].getString(getApplicationContext().getString(R.string.nama_layanan_string)));
                    layanan_aktif[c][3] = (jsonObject[c].getString(getApplicationContext().getString(R.string.target_string)));
                    layanan_aktif[c][4] = (jsonObject[c].getString(getApplicationContext().getString(R.string.sisa_antrian_string)));
                    layanan_aktif[c][5] = (jsonObject[c].getString(getApplicationContext().getString(R.string.tampilkan_string)));
                    layanan_aktif[c][6] = (jsonObject[c].getString(getApplicationContext().getString(R.string.wav_string)));
                    layanan_aktif[c][7] = (jsonObject[c].getString("jam_buka"));
                    layanan_aktif[c][8] = (jsonObject[c].getString("jam_tutup"));
                    layanan_aktif[c][9] = (jsonObject[c].getString("book_mode"));
                    layanan_aktif[c][10] = (jsonObject[c].getString("book_day"));
                    layanan_aktif[c][11] = (jsonObject[c].getString("book_max"));
                    layanan_aktif[c][12] = (jsonObject[c].getString("jam_reset"));
                }
                // The opening and closing hours shown come from the first displayed service only.
                if (jumlah_layanan_aktif > 0) {
                    TextView tjam_buka = (TextView) findViewById(R.id.textview_2_jam_buka);
                    TextView tjam_tutup = (TextView) findViewById(R.id.textview_2_jam_tutup);

                    String jam_buka = layanan_aktif[0][7];
                    String jam_tutup = layanan_aktif[0][8];

                    if((tjam_tutup != null) & (tjam_buka != null)){
                        tjam_buka.setText(jam_buka);
                        tjam_tutup.setText(jam_tutup);
                    }
                }
            } catch (NullPointerException | JSONException ex) {
                Log.e("MainActivity 1",ex.toString());
            }
        }
        return layanan_aktif;
    }

    private void textNomorSaatIni(final String text) {
        TextView textView = (TextView) findViewById(R.id.textview_2_no_saat_ini);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void textNomorPanggil(final String text)
    {
        TextView textView = (TextView) findViewById(R.id.textview_2_no_berikutnya);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void textNomorAmbilTiket(final String text) {
        TextView textView = (TextView) findViewById(R.id.textview_2_no_ambil_tiket);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void textNamaSaatIni(final String text) {
        TextView textView = (TextView) findViewById(R.id.textview_2_nama_saat_ini);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void textSisaAntrian(final String text) {
        TextView textView = (TextView) findViewById(R.id.textview_2_jumlah_antrian);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Field initializers run before onCreate, so this callback exists when the first task is
     * built. Each update restarts MqttService with the current apikey and id_layanan.
     */
    private onTaskStarted updatestatusOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if(progressbar != null){
                progressbar.setVisibility(View.VISIBLE);
            }
            startMqttService(MainActivity.this, apikey,id_layanan);
        }
    };

    /**
     * Blank text, the error_string value, or text containing Timeout or SocketException counts as
     * a failed request. Otherwise the text must be JSON with Error equal to "0" and a Data object
     * whose five fields fill the labels; any other Error value shows and logs Message.
     */
    private onTaskCompleted updatestatusOnPost = new onTaskCompleted() {
        @Override
        public void onTaskCompleted(final String content) {
            if(progressbar != null){
                progressbar.setVisibility(View.INVISIBLE);
            }
            try{
                // A null content stops at isBlank and shows the timeout toast.
                if(StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")){
                    Toast.makeText(MainActivity.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jobj = new JSONObject(content);
                                // Android's org.json getString turns a numeric value into text, so
                                // an Error of numeric 0 also matches "0".
                                if (jobj.getString("Error").equals("0")) {
                                    JSONObject data = jobj.getJSONObject("Data");
                                    String last_call = data.getString(getApplicationContext().getString(R.string.last_call_string));
                                    String next_ticket = data.getString(getApplicationContext().getString(R.string.next_ticket_string));
                                    String sisa_antrian = data.getString(getApplicationContext().getString(R.string.sisa_antrian_string));
                                    String last_nama = data.getString(getApplicationContext().getString(R.string.last_nama_string));
                                    String next_call = data.getString(getApplicationContext().getString(R.string.next_call_string));

                                    textNomorSaatIni(last_call);
                                    textNomorPanggil(next_call);
                                    textSisaAntrian(sisa_antrian);
                                    textNomorAmbilTiket(next_ticket);
                                    textNamaSaatIni(last_nama);
                                } else {
                                    String error_message = jobj.getString("Message");
                                    Toast.makeText(MainActivity.this, error_message, Toast.LENGTH_SHORT).show();
                                    Log.e(MainActivity.this.getClass().getSimpleName(), error_message);
                                }
                            } catch (JSONException error) {
                                // Unparseable content or a missing key lands here;
                                // Check.internetConnection is then called with this activity.
                                Log.e("MainActivity 6",error.getMessage());
                                Check.internetConnection(MainActivity.this);
                            }
                        }
                    });
                }
            }catch (NullPointerException ex){
                Log.e("MainActivity 7",ex.getMessage());
            }
        }
    };

    /**
     * nama_tenant receives apikey at every call site, and the id_layanan parameter shadows the
     * field. Calling startService on a running service delivers the new extras to it again instead
     * of creating a second instance.
     */
    private void startMqttService(Activity activity, String nama_tenant, String id_layanan){
        Intent start_service = new Intent(activity, MqttService.class);
        start_service.putExtra(getString(R.string.nama_tenant), nama_tenant);
        start_service.putExtra(getString(R.string.id_layanan), id_layanan);
        startService(start_service);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground, so MqttService is restarted
        // with the last selected service.
        startMqttService(MainActivity.this, apikey,id_layanan);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the selamat_datang flag in the default preferences each time this activity is
        // destroyed, including after finish().
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("selamat_datang", false).apply();
    }
}
