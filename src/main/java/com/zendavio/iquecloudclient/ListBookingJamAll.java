/*
 * Lists the hours of one date for a service with each hour's reservation count and status, and
 * scrolls to the hour the caller chose. onCreate reads the ids, the date, the hour and an optional
 * book_jam_today flag from the intent, then starts the same per-hour request used for the grouped
 * view. lihatantrianOnPost turns the reply into parallel arrays indexed by hour, passes them
 * together with the date and the flag to CustomListBookingJamAll, and selects the row whose hour
 * matches set_jam.
 */
package com.zendavio.iquecloudclient;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class ListBookingJamAll extends AppCompatActivity {
	/**
	 * These are read from the extras "api_key" and "set_tanggal1", which are different keys from
	 * the ones the other booking screens use, so callers must supply exactly these names.
	 */
	private String api_key, id_layanan, set_tanggal, set_jam;
	private int selected;
	//-- custom list
	private CustomListBookingJamAll customListBookingJamAll;
	private ListView listview_booking_hari;
	private ProgressDialog progressDialog;
	private String[] jam_grup;
	private int[] status;
	/**
	 * Stays false unless the caller supplies the extra, and is passed straight to the adapter.
	 */
	private boolean book_jam_today = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_layout_list_antrian);
		//hide status bar
		HideStatusBar hideStatusBar = new HideStatusBar(this);
		hideStatusBar.dissable();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		assert getSupportActionBar() != null;
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

		//get extras value
		api_key = getIntent().getStringExtra("api_key");
		id_layanan = getIntent().getStringExtra("id_layanan");
		set_tanggal = getIntent().getStringExtra("set_tanggal1");
		set_jam = getIntent().getStringExtra("set_jam");

		if (getIntent().hasExtra("book_jam_today")) {
			book_jam_today = getIntent().getBooleanExtra("book_jam_today", false);
		}

		//AD
		final AdView mAdView = (AdView) findViewById(R.id.adsense);
		Md5 hash_md5 = new Md5();
		String android_id = UUID.randomUUID().toString();
		String text_encoded_md5 = hash_md5.md5(android_id);
		String deviceId = text_encoded_md5.toUpperCase();
		Log.i("device id=", deviceId);
		final AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
		assert mAdView != null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdView.loadAd(adRequest);
			}
		});

		listview_booking_hari = (ListView) findViewById(R.id.listView_antrian);
		assert listview_booking_hari != null;
		// The list is locked until a successful reply fills it; an error or timeout leaves it
		// disabled.
		listview_booking_hari.setEnabled(false);

		final TextView text_kolom1 = (TextView) findViewById(R.id.textview_list_antrian_keterangan_1);
		assert text_kolom1 != null;
		text_kolom1.setText(getApplicationContext().getResources().getString(R.string.jam_reservasi));
		final TextView text_kolom2 = (TextView) findViewById(R.id.textview_list_antrian_keterangan_2);
		assert text_kolom2 != null;
		text_kolom2.setText(getApplicationContext().getResources().getString(R.string.keterangan_list_antrian_hari2));

		customListBookingJamAll = new CustomListBookingJamAll(this);
		AsyncTaskBackground taskBackground = new AsyncTaskBackground(this);
		// The request sends only api_key, id_layanan and set_tanggal; set_jam is used only
		// afterwards to choose a row.
		taskBackground.new lihatListAntrianBookingJam (lihatantrianOnPre, lihatantrianOnPost, api_key, id_layanan, set_tanggal).execute();
	}

	//--------------------------------------------------------------------------------------------------------------------------
//LIHAT BOOKING JAM ALL
//--------------------------------------------------------------------------------------------------------------------------
	private onTaskStarted lihatantrianOnPre = new onTaskStarted() {
		@Override
		public void onTaskStarted() {
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(ListBookingJamAll.this);
			progressDialog.setMessage(getString(R.string.mohon_menunggu));
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	};

	//----------------------------------------------------------------------------------------------------------------------------------
	private onTaskCompleted lihatantrianOnPost = new onTaskCompleted() {
		@Override
		public void onTaskCompleted(final String content) {
			// Assumes lihatantrianOnPre has already created the dialog.
			progressDialog.dismiss();
			final ArrayList<String> jam = new ArrayList<>();
			final ArrayList<String> reseravasi = new ArrayList<>();
			// Inside this callback this local list hides the int[] status field, which is never
			// assigned here.
			final ArrayList<String> status = new ArrayList<>();
			try {
				// A null content stops at isBlank and shows the timeout toast.
				if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
					Toast.makeText(ListBookingJamAll.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObj = new JSONObject(content);
								String error_code = jsonObj.getString("Error");
								if (error_code.equals("0")) {  //sukses
									JSONArray jsonArray = jsonObj.getJSONArray("Data");
									int size_grup = jsonArray.length();
									jam_grup = new String[size_grup];
									JSONObject[] get_jam_grup = new JSONObject[size_grup];
									JSONArray[] get_list_antrian = new JSONArray[size_grup];

									for (int i = 0; i < size_grup; i++) {
										get_jam_grup[i] = jsonArray.getJSONObject(i);
										jam_grup[i] = get_jam_grup[i].getString("jam");
										// jam repeats jam_grup as a list so that the row matching
										// set_jam can be found after the loop.
										jam.add(i, get_jam_grup[i].getString("jam"));
										// A blank data value leaves a null slot; otherwise the
										// field must be a JSON array, or getJSONArray throws and
										// the reply is only logged.
										if(!StringUtil.isBlank(get_jam_grup[i].getString("data"))) {
											get_list_antrian[i] = get_jam_grup[i].getJSONArray("data");
										} else {
											get_list_antrian[i] = null;
										}
										// add(i, …) appends, because i always equals the list's
										// current size.
										reseravasi.add(i, get_jam_grup[i].getString("reservasi"));
										status.add(i, get_jam_grup[i].getString("status"));
									}

									listview_booking_hari.setEnabled(true);
									String[] reservasi_stringarr = reseravasi.toArray(new String[reseravasi.size()]);
									String[] status_stringarr = status.toArray(new String[status.size()]);
									customListBookingJamAll.updateData(api_key, id_layanan, jam_grup, reservasi_stringarr, status_stringarr, set_tanggal, book_jam_today);
									listview_booking_hari.setAdapter(customListBookingJamAll);
									// Like the date loop in the day list, this keeps the last
									// match. For example, jam {"08:00","09:00"} with set_jam
									// "09:00" gives selected = 1; with no match, selected keeps
									// its earlier value, 0 at first.
									for (int a = 0; a < jam.size(); a++) {
										if (jam.get(a).equals(set_jam)) {
											selected = a;
										}
									}
									listview_booking_hari.setSelection(selected);

								} else { //error
									// The server's Message is shown as is, and the list stays
									// disabled.
									String error_message = jsonObj.getString("Message");
									Toast.makeText(ListBookingJamAll.this, error_message, Toast.LENGTH_SHORT).show();
									Log.e("LihatBookingJam2", error_message);
								}
							} catch (JSONException e) {
								// Only logged: the user gets no message, and the list stays
								// disabled.
								Log.e("LihatBookingJam2", e.getMessage());
							}

						}
					});
				}
			} catch (NullPointerException e) {
				Log.e("LihatBookingHari 3", e.getMessage());
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the layout; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Restarts the task with TenantActivity as its only activity, so this screen is not on the
		// back stack afterwards.
		if (item.getItemId() == R.id.profil) {
			Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
			ComponentName component = intent.getComponent();
			Intent back_to_profile = IntentCompat.makeRestartActivityTask(component);
			startActivity(back_to_profile);
		}
		return super.onOptionsItemSelected(item);
	}
}
