/*
 * Drives a sign-in screen. A button click sends the username and password through
 * AsyncTaskBackground.loginUser, and the reply callback reads the tenant code into kodebisnis and
 * chains a GetBisnisData request with it. That second callback stores the account details through
 * SessionManager.setLogin and opens TenantActivity with the code as the api_key extra. While a
 * request runs, the progress bar stands in for the button, and the failure paths swap them back.
 * On creation the screen also requests the SYSTEM_ALERT_WINDOW permission through PermissionHelper
 * and closes itself if that is declined, and it jumps straight to TenantActivity when the session
 * is already logged in.
 */
package com.zendavio.iquecloudclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class MasukBisnis extends AppCompatActivity implements OnPermissionCallback{

    //declaration variable
    private String kodebisnis;
    private EditText username;
    private EditText password;
    private Button masuk;
    /**
     * Created in onCreate and used as the outer instance for both request tasks, so it must exist
     * before the button can be clicked.
     */
    private AsyncTaskBackground taskBackground;
    private ProgressBar progressBar;
    private SessionManager session;
    /**
     * True while the password field shows plain text; flipped by the eye button.
     */
    private Boolean visible_password = false;
    /**
     * Logo taps counted since the reset timer last started; set back to zero when that five-second
     * timer finishes.
     */
    private int click_count = 0;
    private PermissionHelper permissionHelper;

    //start on pre method
    private onTaskStarted loginuserOnPre = new onTaskStarted() {
        // Runs before the login request and hides the button, which cannot be tapped again until a
        // result path makes it visible.
        public void onTaskStarted() {
            progressBar.setVisibility(View.VISIBLE);
            masuk.setVisibility(View.INVISIBLE);
        }
    };

    //get login response
    private onTaskCompleted loginuserOnPost = new onTaskCompleted() {
        public void onTaskCompleted(String jsonData) {
            Context context = MasukBisnis.this;
            try {
                // A blank reply, the error_string resource, or text holding Timeout or
                // SocketException counts as no response: show a toast and restore the button.
                if(StringUtil.isBlank(jsonData) || jsonData.equals(getString(R.string.error_string)) || jsonData.contains("Timeout") || jsonData.contains("SocketException")) {
                    Toast.makeText(MasukBisnis.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    masuk.setVisibility(View.VISIBLE);
                }

                //response received
                else {

                    try {
                        JSONObject mainObject = new JSONObject(jsonData);
                        String error = mainObject.getString("Error");
                        String error_message;
                        // Error "0" means the login passed; the tenant value becomes kodebisnis in
                        // lower case, e.g. "ABC" becomes "abc", and a second request fetches the
                        // account data, with the spinner left up until getbisnisOnPost runs.
                        if (error.equals("0")) {
                            kodebisnis = mainObject.getString("tenant");
                            if(!kodebisnis.isEmpty()){
                                kodebisnis = kodebisnis.toLowerCase();
                                taskBackground.new GetBisnisData(getbisnisOnPost, kodebisnis).execute();
                            }else{
                                // An empty tenant ends the flow with the button restored and no
                                // message.
                                progressBar.setVisibility(View.INVISIBLE);
                                masuk.setVisibility(View.VISIBLE);
                            }

                            //login is failed
                        } else if (error.equals("1")) {
                            // Error "1" shows the server Message on the password field; the branch
                            // below shows it on the username field for any other code.
                            error_message = mainObject.getString("Message");

                            progressBar.setVisibility(View.INVISIBLE);
                            password.setError(error_message);
                            masuk.setVisibility(View.VISIBLE);
                        } else {
                            error_message = mainObject.getString("Message");
                            progressBar.setVisibility(View.INVISIBLE);
                            username.setError(error_message);
                            masuk.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        // Malformed JSON or a missing Error, Message or tenant key lands here: it
                        // is only logged, and the button comes back with nothing shown to the
                        // user.
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.e(context.getClass().getSimpleName(), e.toString());
                        masuk.setVisibility(View.VISIBLE);
                    }
                }
            } catch(NullPointerException e) {
                // Any NullPointerException raised while handling the reply is caught so the button
                // is restored instead of the activity crashing.
                progressBar.setVisibility(View.INVISIBLE);
                Log.e("Masuk Bisnis login", e.toString());
                masuk.setVisibility(View.VISIBLE);
            }
        }
    };

    //get account data response
    private onTaskCompleted getbisnisOnPost = new onTaskCompleted() {
        public void onTaskCompleted(String jsonData) {
            // The button is restored first, so every outcome below leaves it usable; blank and
            // timeout replies get a toast, while a non-zero Error or bad JSON is only logged.
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.INVISIBLE);
                masuk.setVisibility(View.VISIBLE);
            }
            Context context = MasukBisnis.this;
            try {
                if(StringUtil.isBlank(jsonData)){
                    Toast.makeText(MasukBisnis.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                }else if(jsonData.equals(getString(R.string.error_string)) || jsonData.contains("Timeout") || jsonData.contains("SocketException")){
                    Toast.makeText(MasukBisnis.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        JSONObject mainObject = new JSONObject(jsonData);
                        String error = mainObject.getString("Error");
                        String error_message;

                        //success
                        if(error.equals("0")) {
                            // The Data object must hold keys named by the nama, alamat, kota and
                            // telp string resources; if one is missing, JSONException is thrown
                            // before anything is saved.
                            JSONObject data = mainObject.getJSONObject("Data");
                            String data_nama_tenant = data.getString(context.getString(R.string.nama_string));
                            String data_alamat_1 = data.getString(context.getString(R.string.alamat_string));
                            String data_alamat_2 = data.getString(context.getString(R.string.kota_string));
                            String data_no_telp = data.getString(context.getString(R.string.telp_string));
                            String data_no_mobile = data.getString(context.getString(R.string.telp_string));

                            // Sets selamat_datang to true in the default shared preferences before
                            // the session is written.
                            PreferenceManager.getDefaultSharedPreferences(MasukBisnis.this)
                                    .edit()
                                    .putBoolean("selamat_datang", true)
                                    .apply();

                            // The session is saved before TenantActivity starts; kodebisnis is
                            // passed both to setLogin and as the api_key extra, and finish()
                            // removes this screen from the back stack.
                            session.setLogin(true, data_nama_tenant, data_no_telp, kodebisnis, "", data_alamat_1, data_alamat_2, "", data_no_mobile, "", "");
                            Intent intent = new Intent(MasukBisnis.this, TenantActivity.class);
                            intent.putExtra("api_key", kodebisnis);
                            startActivity(intent);
                            finish();

                            //failed
                        }else {
                            error_message = mainObject.getString("Message");
                            Log.e(context.getClass().getSimpleName(), error_message);
                        }

                    } catch (JSONException e) {
                        Log.e(context.getClass().getSimpleName(), e.toString());
                    }
                }

            } catch(NullPointerException e) {
                Log.e("Masuk Bisnis", e.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this window dismiss a non-secure keyguard when it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_layout0);

        String PERMISSION1 = "android.permission.SYSTEM_ALERT_WINDOW";

        // The request is made on every creation; the answer comes back through the
        // OnPermissionCallback methods below, where any decline closes the screen.
        permissionHelper = PermissionHelper.getInstance(this);
        permissionHelper.setForceAccepting(false)
                .request(PERMISSION1);

        taskBackground = new AsyncTaskBackground(this);
        ImageView icon = (ImageView) findViewById(R.id.imageView_icon);
        TextView website = (TextView) findViewById(R.id.textview_website);
        masuk = (Button) findViewById(R.id.button_0_masuk);
        username = (EditText) findViewById(R.id.edittext_0_username);
        password = (EditText) findViewById(R.id.edittext_0_password);
        assert password != null;
        password.setTypeface(Typeface.DEFAULT);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_masuk_bisnis);

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        session = new SessionManager(this);

        //get app version
        TextView version_code = (TextView) findViewById(R.id.textview_0_version);
        assert version_code != null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version label is versionName, a dot, then versionCode, e.g. name 1.2 and code 7
            // show "1.2.7".
            String version = pInfo.versionName+"."+pInfo.versionCode;
            version_code.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info only leaves the version label unset.
            Log.e(MasukBisnis.class.getSimpleName(), e.getMessage());
        }

        //Jika user sudah login
        if(session.isLoggedIn()) {
            // Already logged in: the APIKEY preference, or null when that key is absent, becomes
            // the api_key extra. finish() does not stop onCreate, so the listeners below are still
            // wired.
            kodebisnis = PreferenceManager.getDefaultSharedPreferences(this).getString("APIKEY", null);
            Intent intent = new Intent(MasukBisnis.this, TenantActivity.class);
            intent.putExtra("api_key", kodebisnis);
            startActivity(intent);
            finish();
        }

        //Log in
        assert masuk != null;
        masuk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Check.internetConnection(MasukBisnis.this)) {
                    assert username != null; assert password != null;
                    // Both fields must be non-blank; if either is blank, both fields get the same
                    // error text.
                    if (!StringUtil.isBlank(username.getText().toString())
                            & !StringUtil.isBlank(password.getText().toString())) {
                        String usernameStr = username.getText().toString();
                        String passwordStr = password.getText().toString();
                        // The password is lower-cased and stripped of all whitespace before
                        // sending, e.g. "Ab C1" becomes "abc1", while the username goes as typed.
                        if(!passwordStr.isEmpty()) passwordStr = passwordStr.toLowerCase().replaceAll("\\s", "");
                        taskBackground.new loginUser(
                                loginuserOnPre
                                , loginuserOnPost
                                , usernameStr
                                , passwordStr).execute();
                    } else {
                        username.setError("Harus diisi!");
                        password.setError("Harus diisi!");
                    }
                }else{
                    // With no connection, nothing is sent and only a toast is shown.
                    Toast.makeText(MasukBisnis.this, getString(R.string.connection_timeout), Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Visible password
        final ImageButton visible = (ImageButton) findViewById(R.id.image_button_visible_password);
        visible.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap switches between masked and plain text and puts the cursor back at the
                // end of the text.
                if(visible_password) {
                    visible_password = false;
                    password.setTransformationMethod(new PasswordTransformationMethod());
                    password.setSelection(password.getText().length());
                    visible.setImageResource(R.drawable.ic_visibility_black_24dp_alpha);

                } else {
                    visible_password = true;
                    password.setTransformationMethod(null);
                    password.setSelection(password.getText().length());
                    visible.setImageResource(R.drawable.ic_visibility_black_24dp);
                }
            }
        });

        // resets the logo click counter after five seconds
        final CountDownTimer clear_count = new CountDownTimer(5000, 5000) {
            // The tick interval equals the total time, so there is no per-tick work; only onFinish
            // matters.
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                click_count = 0;
            }
        };

        //Pencet logo sekian kali, exit single app mode
        assert icon != null;
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts the five-second timer, and reaching ten taps before it ends
                // opens ExitSingleAppMode, e.g. ten taps in four seconds. Taps past ten do nothing
                // until the reset sets the count to zero.
                if(click_count==0) clear_count.start();
                click_count = click_count + 1;
                if(click_count==10) {
                    Intent exit_single_app = new Intent(MasukBisnis.this, ExitSingleAppMode.class);
                    startActivity(exit_single_app);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the button if a request was still showing the spinner when the screen is
        // destroyed.
        if(progressBar.getVisibility() == View.VISIBLE){
            progressBar.setVisibility(View.INVISIBLE);
            masuk.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        // delegate the permission handling to the helper
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code goes to the helper; resultCode and data are not used.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onPermissionGranted(String[] permissionName) {
    }

    @Override
    public void onPermissionDeclined(String[] permissionName) {
        // A declined permission closes the screen, so sign-in cannot go on without it.
        finish();
    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {
    }

    @Override
    public void onPermissionNeedExplanation(final String permissionName) {
        // The helper asks for a rationale; the dialog's single button requests again through
        // requestAfterExplanation.
        showAlertDialog(getString(R.string.dialog_permission), getString(R.string.reason_permission1), permissionName);
    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {
        Log.i("ReallyDeclined", "Permission " + permissionName + " can only be granted from settingsScreen");
        Toast.makeText(this, "Mohon aktifkan akses System Window Alert  di App Permissions Setting Anda ", Toast.LENGTH_LONG).show();
        // A permanent refusal closes the screen after a toast asking the user to enable the access
        // in the app settings.
        finish();
    }

    @Override
    public void onNoPermissionNeeded() {
    }

    private void showAlertDialog(String title, String message, final String permission) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Html.fromHtml("Request Again"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permission);
                    }
                })
                .create();
        dialog.show();
        // AlertDialog creates its buttons during show(), so the positive button can only be
        // fetched and recolored after that call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.BLUE);
    }
}
