/*
 * Keeps login state in two places: the login flag in the private preferences file named by
 * PREF_NAME, and the user's profile strings in the app's default shared preferences. setLogin
 * writes both, and isLoggedIn reads only the flag.
 */
package com.zendavio.iquecloudclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class SessionManager {
    private static final String PREF_NAME = "iQueCloudLogin";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";

    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;
    private final Context _context;
    private static final String TAG = SessionManager.class.getSimpleName();

    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context) {
        this._context = context;
        // 0 is the value of Context.MODE_PRIVATE.
        int PRIVATE_MODE = 0;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused by every setLogin call on this instance.
        editor = pref.edit();
    }

    public void setLogin(boolean isLoggedIn, String name, String telp,
                         String api_key, String kategori, String alamat, String kota, String propinsi,
                         String mobile_no, String jam_buka, String jam_tutup) {
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);

        // Profile keys go to the default preferences, not to PREF_NAME, so readers must use
        // getDefaultSharedPreferences with these uppercase keys.
        PreferenceManager.getDefaultSharedPreferences(_context)
                .edit()
                .putString("NAMA", name)
                .putString("TELP", telp)
                .putString("APIKEY", api_key)
                .putString("KATEGORI", kategori)
                .putString("ALAMAT", alamat)
                .putString("KOTA", kota)
                .putString("PROPINSI", propinsi)
                .putString("MOBILE_NO", mobile_no)
                .putString("JAM_BUKA", jam_buka)
                .putString("JAM_TUTUP", jam_tutup)
                .apply();

        editor.apply();

        Log.d(TAG, "User login session modified!");
    }

    public boolean isLoggedIn() {
        // False when no login has ever been recorded.
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

}
