/*
 * Lists every bookable date for a service with its reservation count and status, and scrolls to
 * the date the caller chose. onCreate reads the parallel tanggal and label_tanggal lists from the
 * intent, sizes jumlah_reservasi to match and finds the chosen index. It then starts a background
 * count request and keeps a handle to it so onDestroy can cancel it. lihatantrianOnPost fills
 * jumlah_reservasi and status from the reply by position, then installs CustomListBookingHariAll
 * as the adapter.
 */
package com.zendavio.iquecloudclient;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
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

public class ListBookingHariAll extends AppCompatActivity {
	/**
	 * book_mode is passed both to the count request and to the adapter.
	 */
	String api_key, id_layanan, set_tanggal, book_mode;
	ArrayList<String> tanggal = new ArrayList<String>();
	ArrayList<String> label_tanggal = new ArrayList<String>();
	/**
	 * Indexed in step with tanggal; status is reallocated to the reply's length on each success.
	 */
	int[] jumlah_reservasi;
	int[] status;
	/**
	 * The index in tanggal of set_tanggal. It stays 0 when no date matches.
	 */
	int selected;
	//-- custom list
	CustomListBookingHariAll customListBookingHariAll;
	ListView listview_booking_hari;
	private ProgressDialog progressDialog;
	private AsyncTask<String, String, String> lihatJumlahAntrian;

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
		api_key = getIntent().getStringExtra(getString(R.string.var_api_key));
		id_layanan = getIntent().getStringExtra("id_layanan");
		set_tanggal = getIntent().getStringExtra("set_tanggal");
		// tanggal must be present, because its size is read just below; label_tanggal is expected
		// to run parallel to it.
		tanggal = getIntent().getStringArrayListExtra("tanggal");
		label_tanggal = getIntent().getStringArrayListExtra("label_tanggal");
		book_mode = getIntent().getStringExtra("book_mode");

		jumlah_reservasi = new int[tanggal.size()];

		listview_booking_hari = (ListView) findViewById(R.id.listView_antrian);
		assert listview_booking_hari != null;
		listview_booking_hari.setEnabled(false);

		final TextView text_kolom1 = (TextView) findViewById(R.id.textview_list_antrian_keterangan_1);
		assert text_kolom1 != null;
		text_kolom1.setText(getApplicationContext().getResources().getString(R.string.keterangan_list_antrian_hari1));
		final TextView text_kolom2 = (TextView) findViewById(R.id.textview_list_antrian_keterangan_2);
		assert text_kolom2 != null;
		text_kolom2.setText(getApplicationContext().getResources().getString(R.string.keterangan_list_antrian_hari2));

		customListBookingHariAll = new CustomListBookingHariAll(this);
		//cek set tanggal yang dipilih, set listview menjadi scroll sesuai posisi item yang dipilih
		for (int a = 0; a < tanggal.size(); a++) {
			if (tanggal.get(a).equals(set_tanggal)) {
				selected = a;
			}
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

		AsyncTaskBackground taskBackground = new AsyncTaskBackground(this);
		// The handle is kept only so onDestroy can cancel the request.
		lihatJumlahAntrian = taskBackground.new lihatJumlahAntrianBookingAll(lihatantrianOnPre, lihatantrianOnPost, book_mode, api_key, id_layanan).execute();
	}

	//--------------------------------------------------------------------------------------------------------------------------
//LIHAT ANTRIAN
//--------------------------------------------------------------------------------------------------------------------------
	private onTaskStarted lihatantrianOnPre = new onTaskStarted() {
		@Override
		public void onTaskStarted() {
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(ListBookingHariAll.this);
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
			try {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObj = new JSONObject(content);
							String error_code = jsonObj.getString("Error");
							if (error_code.equals("0")) {  //sukses

								//convert array items untuk Jumlah antrian dan status
								JSONArray array_content = new JSONArray(jsonObj.getString("Data"));
								final int array_size = array_content.length();
								status = new int[array_size];
								// Writes into jumlah_reservasi by position, so Data must not have
								// more items than tanggal. Item a is taken to belong to
								// tanggal.get(a).
								for (int a = 0; a < array_size; a++) {
									JSONObject current_item = array_content.getJSONObject(a);
									jumlah_reservasi[a] = current_item.getInt("reservasi");
									status[a] = current_item.getInt("status");
								}
							} else {  //error
								String error_message = jsonObj.getString("Message");
								Toast.makeText(ListBookingHariAll.this, error_message, Toast.LENGTH_SHORT).show();
							}
							// This runs on both branches: after a server error the list is still
							// enabled and filled with the arrays as they were last stored, and
							// status is still null if no earlier reply succeeded.
							listview_booking_hari.setEnabled(true);
							customListBookingHariAll.updateData(api_key, id_layanan, label_tanggal, jumlah_reservasi, tanggal, book_mode, status);
							listview_booking_hari.setAdapter(customListBookingHariAll);
							// Scrolls to the date found in onCreate, which happens only after the
							// adapter is set.
							listview_booking_hari.setSelection(selected);

						} catch (JSONException e) {
							Log.e("LihatBookingHariAll2", e.getMessage());
							// Any reply that is not valid JSON, such as an error or timeout text
							// from the request, ends here and shows the timeout toast.
							Toast.makeText(ListBookingHariAll.this, getString(R.string.rto), Toast.LENGTH_SHORT).show();
						}
					}
				});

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
		if (item.getItemId() == R.id.profil) {
			Intent intent = new Intent(getApplicationContext(), TenantActivity.class);
			ComponentName component = intent.getComponent();
			Intent back_to_profile = IntentCompat.makeRestartActivityTask(component);
			startActivity(back_to_profile);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running request is cancelled, so its reply no longer reaches this screen.
		lihatJumlahAntrian.cancel(true);
		if (progressDialog != null) {
			// Dismissing here keeps the dialog's window from outliving the activity.
			progressDialog.dismiss();
		}

	}
}
