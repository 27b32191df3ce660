/*
 * Shows the signed-in business's profile screen and is the hub for the rest of the client.
 * onCreate sends a signed-out user back to MasukBisnis; when signed in it reads the stored API key
 * and profile fields from default shared preferences, starts MqttService with that key, loads the
 * profile picture from Firebase Storage through Picasso, and fetches the profile from the server
 * only when no business name is cached. Buttons then fetch the service data and open MainActivity,
 * log out, or open settings or the report browser. The two background tasks report back through
 * the pre/post callback fields, which toggle the shared progress bar.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class TenantActivity extends AppCompatActivity {

    /**
     * Static, so the cached profile survives activity recreation within the process; a blank name
     * here makes onCreate fetch the profile from the server instead of showing these values.
     */
    public static String nama_bisnis = null;
    public static String alamat1 = null;
    public static String alamat2 = null;
    public static String telp = null;
    public static String mobile_no = null;
    /**
     * Holds the raw JSON of the last successful service response, set in getlayananOnPost just
     * before MainActivity is started.
     */
    public static String data_layanan = null;
    private AsyncTaskBackground taskBackground;
    private ProgressBar progressBar;
    /**
     * First taken from the intent extra, then replaced by the stored APIKEY preference when signed
     * in; it keys the image path, both server tasks and the MQTT service.
     */
    private String kodebisnis;
    private SessionManager session;
    private TextView nama_tenant_, alamat_1, no_telepon, no_mobile;
    /**
     * Set only by the Firebase success listener to the resolved download URL of the profile
     * picture.
     */
    private String url_image = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen appear over a non-secure lock screen without the user unlocking first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_tenant);

        //Hide StatusBar every we call the method
        new HideStatusBar(TenantActivity.this);

        //AsyncTask
        taskBackground = new AsyncTaskBackground(this);

        //session manager
        session = new SessionManager(this);

        //cek status
        if (!session.isLoggedIn()) {
            // The three flags clear the existing task, so Back from the sign-in screen cannot
            // return here.
            Intent intent = new Intent(this, MasukBisnis.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        kodebisnis = null;
        // Every preference read below defaults to null when the key is absent, so a signed-in
        // session with missing entries leaves these fields null.
        kodebisnis = this.getIntent().getStringExtra(this.getString(R.string.var_api_key));

        if (session.isLoggedIn()) {
            // The stored key wins over the intent extra; startMqttService below runs with it in
            // this branch only.
            kodebisnis = PreferenceManager.getDefaultSharedPreferences(this).getString("APIKEY", null);
            nama_bisnis = PreferenceManager.getDefaultSharedPreferences(this).getString("NAMA", null);
            alamat1 = PreferenceManager.getDefaultSharedPreferences(this).getString("ALAMAT", null);
            alamat2 = PreferenceManager.getDefaultSharedPreferences(this).getString("KOTA", null);
            mobile_no = PreferenceManager.getDefaultSharedPreferences(this).getString("MOBILE_NO", null);
            telp = PreferenceManager.getDefaultSharedPreferences(this).getString("TELP", null);

            //panggil class mqttService
            startMqttService(this, kodebisnis);

        } else { //balik le login
            // user is not logged in redirect him to Login Activity
            session.setLogin(false, "", "", "", "", "", "", "", "", "", "");

            // The session is reset with empty strings before the redirect, so later checks see a
            // signed-out state.
            Intent intent = new Intent(this, MasukBisnis.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        assert nama_tenant_ != null;
        assert alamat_1 != null;
        assert no_telepon != null;
        assert no_mobile != null;

        // Views are looked up only after setContentView, because findViewById searches the
        // inflated layout.
        nama_tenant_ = (TextView) findViewById(R.id.textview_1_nama_tenant);
        alamat_1 = (TextView) findViewById(R.id.textview_1_alamat_1);
        no_telepon = (TextView) findViewById(R.id.textview_1_no_telepon);
        no_mobile = (TextView) findViewById(R.id.textview_1_no_mobile);
        final ImageView display_picture = (ImageView) findViewById(R.id.imageview_1_profile);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_image);

        assert progressBar != null;
        // Stays hidden until one of the task start callbacks shows it.
        progressBar.setVisibility(View.GONE);

        FirebaseManager firebaseManager = new FirebaseManager();

        if (url_image == null) {
            // The storage path comes from the image_path format resource with kodebisnis filled
            // in, so each business has its own picture location.
            StorageReference downloadURL = firebaseManager.firebaseStorage.getReference(getString(R.string.image_path, kodebisnis));

            // The URL is resolved asynchronously; the failure listener does nothing, so on error
            // the image view keeps whatever the layout gives it.
            downloadURL.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    url_image = uri.toString();
                    Picasso.with(TenantActivity.this).load(url_image).into(display_picture);
                    // This request crops to a 720 by 480 frame and shows the default profile
                    // drawable while loading or when loading fails.
                    Picasso
                            .with(TenantActivity.this)
                            .load(url_image)
                            .centerCrop()
                            .resize(720, 480)
                            .error(R.drawable.default_no_profile_pict)
                            .placeholder(R.drawable.default_no_profile_pict)
                            .into(display_picture);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                }
            });
        } else {
            Picasso.with(this).load(url_image).into(display_picture);
            Picasso
                    .with(this)
                    .load(url_image)
                    .centerCrop()
                    .resize(720, 480)
                    .error(R.drawable.default_no_profile_pict)
                    .placeholder(R.drawable.default_no_profile_pict)
                    .into(display_picture);
        }

        // isBlank is true for null, empty or whitespace-only text, so a missing cached name
        // triggers a fetch; otherwise the cached values are shown, with the address joined as
        // alamat1 + ", " + alamat2, e.g. "A" and "B" become "A, B".
        if (StringUtil.isBlank(TenantActivity.nama_bisnis)) {
            // GetBisnisData is an inner class, so it is created through the taskBackground
            // instance; gettenantOnPre runs before the request and gettenantOnPost receives the
            // response text.
            AsyncTaskBackground.GetBisnisData getBisnisData = taskBackground.new GetBisnisData(gettenantOnPre, gettenantOnPost, kodebisnis);
            getBisnisData.execute();

        } else {
            nama_tenant_.setText(nama_bisnis);
            alamat_1.setText(alamat1 + ", " + alamat2);
            no_telepon.setText(telp);
            no_mobile.setText(mobile_no);
        }

        Button button_layanan = (Button) findViewById(R.id.button_1_masuk_layanan);
        assert button_layanan != null;
        // Each click starts a fresh GetDataLayanan; getlayananOnPre blocks touches on the window
        // while it runs, so repeated clicks cannot queue more requests.
        button_layanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do layanan get data
                AsyncTaskBackground.GetDataLayanan getDataLayanan = taskBackground.new GetDataLayanan(getlayananOnPre, getlayananOnPost, kodebisnis);
                getDataLayanan.execute();
            }
        });

        Button button_logout = (Button) findViewById(R.id.button_logout);
        assert button_logout != null;
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is cleared and the service stopped before leaving, so MqttService
                // does not keep running for a signed-out user.
                session.setLogin(false, "", "", "", "", "", "", "", "", "", "");

                //stop mqttService
                stopMqttService(TenantActivity.this);

                //kembali ke halaman login
                Intent intent = new Intent(TenantActivity.this, MasukBisnis.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        Button button_pengaturan = (Button) findViewById(R.id.button_pengaturan);
        assert button_pengaturan != null;
        button_pengaturan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(TenantActivity.this, Pengaturan.class);
                startActivity(intent);
            }
        });

        final Button button_ique_report = (Button) findViewById(R.id.button_ique_report);
        assert button_ique_report != null;
        button_ique_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TenantActivity.this, IcoBrowserOption.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Shows the progress bar only if it is not already visible, so repeated calls change nothing.
     */
    private onTaskStarted gettenantOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private onTaskCompleted gettenantOnPost = new onTaskCompleted() {

        @Override
        public void onTaskCompleted(String what) {

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }

            final Context context = TenantActivity.this;

            try {

                // A blank response, the error_string resource, or text containing "Timeout" or
                // "SocketException" all count as a network failure and show the rto message
                // instead of being parsed.
                if (StringUtil.isBlank(what) || what.equals(context.getString(R.string.error_string)) | what.contains("Timeout") | what.contains("SocketException")) {

                    Toast.makeText(context, context.getString(R.string.rto), Toast.LENGTH_SHORT).show();

                } else {
                    try {

                        JSONObject jsonObject = new JSONObject(what);

                        // An Error value of "0" marks success; a missing Error or Data key throws
                        // JSONException, which goes to the catch below.
                        if (jsonObject.getString("Error").equals("0")) {

                            JSONObject Data = jsonObject.getJSONObject("Data");

                            // Field names are taken from string resources, so the JSON keys must
                            // match those resource values.
                            String data_nama_tenant = Data.getString(context.getString(R.string.nama_string));
                            String data_alamat_1 = Data.getString(context.getString(R.string.alamat_string));
                            String data_alamat_2 = Data.getString(context.getString(R.string.kota_string));
                            String data_no_telp = Data.getString(context.getString(R.string.telp_string));
                            String data_no_mobile = Data.getString(context.getString(R.string.telp_string));

                            // After the fields are shown, session.setLogin stores them with the
                            // key so later launches can use the cached branch.
                            nama_tenant_.setText(data_nama_tenant);
                            alamat_1.setText(data_alamat_1);
                            no_telepon.setText(data_no_telp);
                            no_mobile.setText(data_no_mobile);

                            //session manager
                            session.setLogin(true, data_nama_tenant, data_no_telp, kodebisnis, "", data_alamat_1, data_alamat_2, "", data_no_mobile, "", "");

                        } else {

                            // Any other Error value is treated as a server-side refusal whose
                            // Message text is shown to the user and logged.
                            String error_message = jsonObject.getString("Message");

                            Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                            Log.e(context.getClass().getSimpleName(), error_message);
                        }

                    } catch (JSONException e) {
                        Log.e(context.getClass().getSimpleName(), e.toString());

                        // Unparsable text leads to a connectivity check, and the four fields are
                        // cleared so no stale profile stays on screen.
                        Check.internetConnection(TenantActivity.this);

                        //Reset it
                        nama_tenant_.setText("");
                        alamat_1.setText("");
                        no_mobile.setText("");
                        no_telepon.setText("");
                    }
                }
            } catch (NullPointerException e) {
                // Catches any NullPointerException raised in this handler, logging it instead of
                // letting it crash the activity.
                Log.e("TenantActivity", e.getMessage());
            }
        }
    };

    /**
     * Besides showing progress, it makes the whole window ignore touches until getlayananOnPost
     * clears the flag; the flag change is posted to the UI thread through runOnUiThread.
     */
    private onTaskStarted getlayananOnPre = new onTaskStarted() {
        @Override
        public void onTaskStarted() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            } catch (Exception e) {
                Log.e("TenantActivity 1", e.getMessage());
            }

        }
    };

    private onTaskCompleted getlayananOnPost = new onTaskCompleted() {

        @Override
        public void onTaskCompleted(String what) {

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Touches are restored first, before the response is checked, so the
                        // window is usable again on every path through this handler.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
                if (StringUtil.isBlank(what) || what.equals(getString(R.string.error_string)) || what.contains("Timeout") || what.contains("SocketException")) {

                    Toast.makeText(TenantActivity.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();

                } else {
                    try {

                        JSONObject jsonObject = new JSONObject(what);

                        // On success the raw response is passed along twice, in the data_layanan
                        // extra and in the static field, together with the api_key extra.
                        if (jsonObject.getString("Error").equals("0")) {

                            Intent intent = new Intent(TenantActivity.this, MainActivity.class);

                            intent.putExtra("api_key", kodebisnis);

                            data_layanan = what;

                            intent.putExtra("data_layanan", what);

                            startActivity(intent);

                        } else {

                            String error_message = jsonObject.getString("Message");
                            Toast.makeText(TenantActivity.this, error_message, Toast.LENGTH_SHORT).show();
                            Log.e(TenantActivity.this.getClass().getSimpleName(), error_message);

                        }

                    } catch (JSONException e) {
                        Log.e(TenantActivity.class.getSimpleName(), e.toString());
                    }
                }
            } catch (NullPointerException e) {
                Log.e("TenantActivity ", e.getMessage());
            }
        }
    };

    /**
     * Sets temp_bool to true before starting the service; the key arrives in the nama_tenant
     * parameter and is sent under the nama_tenant extra, with id_layanan set to "+".
     */
    private void startMqttService(Activity activity, String nama_tenant) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("temp_bool", true).apply();
        Intent start_service = new Intent(activity, MqttService.class);
        start_service.putExtra(this.getString(R.string.nama_tenant), nama_tenant);
        start_service.putExtra(this.getString(R.string.id_layanan), "+");
        // startService on a service that is already running delivers another start request to the
        // same instance, so calling this from both onCreate and onResume does not create a second
        // service.
        this.startService(start_service);
    }

    private void stopMqttService(Activity activity) {
        // temp_bool goes false before the stop request, the opposite of what startMqttService
        // writes.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("temp_bool", false).apply();
        Intent stop_service = new Intent(activity, MqttService.class);
        this.stopService(stop_service);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the progress bar if it is still showing when the activity is destroyed.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the service is requested again
        // with the current key after any other screen or app has been in front.
        startMqttService(this, kodebisnis);
    }
}
