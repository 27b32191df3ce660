/*
 * Shows one chosen date's bookings grouped by hour in an expandable list, and opens the group for
 * the hour the caller picked. onCreate reads the service id, the date and the hour from the
 * intent, locks the list and starts a background request with two callbacks. lihatantrianOnPre
 * shows a progress dialog. lihatantrianOnPost parses the JSON reply into arrays indexed by group,
 * hands them to CustomListBookingJam and installs it as the adapter. The toolbar's profil item
 * restarts the task at TenantActivity.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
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

public class LihatBookingJam extends AppCompatActivity {

	/**
	 * All of these come from the intent extras: set_tanggal is what the request sends,
	 * text_tanggal is only displayed, and set_jam chooses which group gets expanded.
	 */
	private String apikey, id_layanan, set_tanggal, text_tanggal, set_jam;
	private ExpandableListView listview_antrian;
	private ProgressDialog progressDialog;
	//-- custom list
	private CustomListBookingJam customListBookingJam;
	/**
	 * Starts as the intent's array but is replaced by the hour labels from the server on a
	 * successful reply, so later code indexes it in step with the reply.
	 */
	private String[] jam_grup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_DISMISS_KEYGUARD lets the window come up over the lock screen, dismissing it when
		// it is not secure.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_layout_list_antrian_jam);
		//hide status bar
		HideStatusBar hideStatusBar = new HideStatusBar(this);
		hideStatusBar.dissable();

		apikey = getIntent().getStringExtra(getString(R.string.var_api_key));
		id_layanan = getIntent().getStringExtra("id_layanan");
		set_tanggal = getIntent().getStringExtra("set_tanggal");
		text_tanggal = getIntent().getStringExtra("text_tanggal");
		set_jam = getIntent().getStringExtra("set_jam");
		jam_grup = getIntent().getStringArrayExtra("jam_grup");

		final TextView tanggal_booking = (TextView) findViewById(R.id.textview_tanggal_list_antrian);
		assert tanggal_booking != null;
		tanggal_booking.setText(text_tanggal);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		assert toolbar != null;
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setIcon(R.drawable.icon_ico_toolbar);

		listview_antrian = (ExpandableListView) findViewById(R.id.listView_antrian_jam);
		assert listview_antrian != null;
		// The list stays disabled until a successful reply fills the adapter, so an error or
		// timeout leaves it untouchable.
		listview_antrian.setEnabled(false);
		listview_antrian.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_antrian.setVerticalScrollBarEnabled(false);
		customListBookingJam = new CustomListBookingJam(this, this);
		//get list antrian booking per jam pada tanggal yang dipilih
		AsyncTaskBackground taskBackground = new AsyncTaskBackground(this);
		// The request uses only apikey, id_layanan and set_tanggal, and its reply comes back
		// through lihatantrianOnPost.
		taskBackground.new lihatListAntrianBookingJam(lihatantrianOnPre, lihatantrianOnPost, apikey, id_layanan, set_tanggal).execute();

		//AD
		final AdView mAdView = (AdView) findViewById(R.id.adsense);
		Md5 hash_md5 = new Md5();
		// The id is an MD5 of a new random UUID, upper-cased, so it differs every time onCreate
		// runs.
		String android_id = UUID.randomUUID().toString();
		String text_encoded_md5 = hash_md5.md5(android_id);
		String deviceId = text_encoded_md5.toUpperCase();
		Log.i("device id=", deviceId);
		final AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
		assert mAdView != null;
		// onCreate already runs on the main thread, so runOnUiThread runs this Runnable
		// immediately.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdView.loadAd(adRequest);
			}
		});
	}
//--------------------------------------------------------------------------------------------------------------------------
//LIHAT ANTRIAN
//--------------------------------------------------------------------------------------------------------------------------
	private onTaskStarted lihatantrianOnPre = new onTaskStarted() {
		@Override
		public void onTaskStarted() {
			// Any earlier dialog reference is dropped without being dismissed, and each start
			// shows a fresh dialog.
			if(progressDialog!=null) {
				progressDialog=null;
			}
			progressDialog=new ProgressDialog(LihatBookingJam.this);
			progressDialog.setMessage(getString(R.string.mohon_menunggu));
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	};

	//----------------------------------------------------------------------------------------------------------------------------------
	private onTaskCompleted lihatantrianOnPost = new onTaskCompleted() {
		@Override
		public void onTaskCompleted(final String content) {
			// This depends on lihatantrianOnPre having set progressDialog; if it is still null,
			// the resulting NullPointerException is thrown here, outside the try.
			progressDialog.dismiss();
			final ArrayList<String> reservasi = new ArrayList<>();
			final ArrayList<String> status = new ArrayList<>();
			try {
				// A null content stops at isBlank and shows the timeout toast.
				if (StringUtil.isBlank(content) || content.equals(getString(R.string.error_string)) | content.contains("Timeout") | content.contains("SocketException")) {
					Toast.makeText(LihatBookingJam.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObj = new JSONObject(content);
								String error_code = jsonObj.getString("Error");
								if (error_code.equals("0")) {  //sukses
									// Each item of Data is expected to carry the string fields
									// jam, reservasi and status, plus a data field that is either
									// a JSON array or blank.
									JSONArray jsonArray = jsonObj.getJSONArray("Data");
									int size_grup = jsonArray.length();
									jam_grup = new String[size_grup];
									JSONObject[] get_jam_grup = new JSONObject[size_grup];
									JSONArray[] get_list_antrian = new JSONArray[size_grup];

									for (int i = 0; i < size_grup; i++) {
										get_jam_grup[i] = jsonArray.getJSONObject(i);
										jam_grup[i] = get_jam_grup[i].getString("jam");
										// getString returns the array's JSON text, so only a blank
										// value leaves a null slot. For example,
										// {jam:"08:00",data:""} gives get_list_antrian[0] = null.
										if(!StringUtil.isBlank(get_jam_grup[i].getString("data"))) {
											get_list_antrian[i] = get_jam_grup[i].getJSONArray("data");
										} else {
											get_list_antrian[i] = null;
										}

										// Because i always equals the current size, add(i, …)
										// appends, which keeps reservasi and status aligned with
										// jam_grup.
										reservasi.add(i, get_jam_grup[i].getString("reservasi"));
										status.add(i, get_jam_grup[i].getString("status"));
									}

									listview_antrian.setEnabled(true);
									String[] reservasi_stringarr = reservasi.toArray(new String[reservasi.size()]);
									String[] status_stringarr = status.toArray(new String[status.size()]);
									// The four arrays are parallel and have size_grup entries
									// each, so index i describes the same hour group in all of
									// them.
									customListBookingJam.updateData(apikey, id_layanan, jam_grup, reservasi_stringarr, status_stringarr, get_list_antrian);
									listview_antrian.setAdapter(customListBookingJam);

									// Example: with set_jam "09:00", jam_grup {"08:00","09:00"}
									// and reservasi {"","3"}, group 1 is expanded and selected. If
									// the reservasi for the matching hour is blank, nothing is
									// expanded.
									for(int i=0; i<jam_grup.length; i++) {
										if(set_jam.equals(jam_grup[i])) {
											if(!StringUtil.isBlank(reservasi_stringarr[i])) {
												listview_antrian.expandGroup(i);
												listview_antrian.getExpandableListPosition(i);
												listview_antrian.setSelection(i);
											}
										}
									}
								} else { //error
									// If the Message key is missing, getString throws a
									// JSONException, which is logged by the catch below.
									String error_message = jsonObj.getString("Message");
									Toast.makeText(LihatBookingJam.this, error_message, Toast.LENGTH_SHORT).show();
									Log.e("LihatBookingJam2", error_message);
								}
							} catch (JSONException e) {
								// A parse failure is only logged; the user sees no toast and the
								// list stays disabled.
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
		// makeRestartActivityTask builds an intent that clears the current task and makes
		// TenantActivity its root, so Back does not return here.
		if (item.getItemId() == R.id.profil) {
			Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
			ComponentName component = intent.getComponent();
			Intent back_to_profile = IntentCompat.makeRestartActivityTask(component);
			startActivity(back_to_profile);
		}
		return super.onOptionsItemSelected(item);
	}
}
