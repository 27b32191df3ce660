/*
 * Background service that follows one queue status for a tenant and service number over two
 * channels at once: an MQTT subscription on a topic built from both values, and a Firebase
 * listener under the "status" node. onStart reads both values from the start intent, connects a
 * fresh MqttClient on a worker thread and attaches one of three value listeners, picked by whether
 * either value is the MQTT wildcard "+". Messages from both channels are posted to a main-looper
 * handler and end in json_parser_mqtt. That method turns queue data into an eleven-field array,
 * broadcasts it under BROADCAST_ACTION and may post a notification through Notify. status_terakhir
 * lets a change arriving on both channels reach the UI once, and temp_data lets each listener skip
 * snapshots it has already parsed; each new start, onTaskRemoved and onDestroy detach the Firebase
 * listeners.
 */
package com.zendavio.iquecloudclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Calendar;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class MqttService extends Service
{
    /**
     * Gives access to firebaseDatabase, from which onStart builds the status reference for the
     * chosen listener.
     */
    private FirebaseManager firebaseManager;
    /**
     * The reference the current listener is attached to, kept so the next start, onTaskRemoved and
     * onDestroy remove listeners from the same place.
     */
    private DatabaseReference databaseReference;
    /**
     * One broadcast intent reused for every message; json_parser_mqtt overwrites its two extras
     * before each send.
     */
    private Intent intent;
    private Handler handler;
    /**
     * Built from R.string.topic formatted with nama_tenant and id_layanan, either of which may be
     * the wildcard "+".
     */
    private String TOPIC;
    /**
     * Static, so a later onStart in the same process can disconnect the client of the previous
     * start before replacing it.
     */
    public static MqttClient mqttClient;
    /**
     * Tenant and service number from the start intent; id_layanan falls back to "1" when blank,
     * and "+" in either selects a wildcard listener.
     */
    private String nama_tenant;
    private String id_layanan;
    /**
     * Last JSON string each Firebase listener parsed: index 0 for the service wildcard, 1 for the
     * tenant wildcard, 2 for a single service. A snapshot equal to the stored string is skipped,
     * and onStart resets all three to null.
     */
    private String[] temp_data;
    /**
     * Action of every queue broadcast; it is MainActivity's simple class name, so receivers must
     * register for that exact string.
     */
    public static final String BROADCAST_ACTION = MainActivity.class.getSimpleName();
    /**
     * Used when id_layanan is "+": listens on status/<tenant> and parses each service child with
     * notif false, passing the child key as the service number, so it only records state without
     * broadcast or notification.
     */
    private ValueEventListener wildLayananValueEventListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            for(final DataSnapshot dataSnapshot1 : dataSnapshot.getChildren())
            {
                final String id_layanan = dataSnapshot1.getKey();
                // Posted to the main looper like MQTT messages, so the children are parsed one
                // after another and the Toasts in json_parser_mqtt can be shown.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Gson gson = new Gson();
                            // Serialises the whole snapshot, not dataSnapshot1, so each run
                            // parses the full tenant node and picks its own element.
                            final String firebase_message = gson.toJson(dataSnapshot.getValue());
                            JSONArray json_tenant = new JSONArray(firebase_message);
                            // Child keys are used as indices into the serialised array, so they
                            // must be numeric; key "2" reads element 2.
                            JSONObject json_layanan = json_tenant.getJSONObject(Integer.parseInt(id_layanan));
                            // temp_data[0] is shared by every child, so a child is parsed when its
                            // element differs from whatever the last parsed child stored there.
                            if (temp_data[0] == null)
                            {
                                temp_data[0] = json_layanan.toString();
                                json_parser_mqtt(temp_data[0], id_layanan, false, false);
                            }
                            else
                            {
                                if (!temp_data[0].equals(json_layanan.toString()))
                                {
                                    temp_data[0] = json_layanan.toString();
                                    json_parser_mqtt(temp_data[0], id_layanan, false, false);
                                }
                            }
                        }
                        catch (JSONException e) { e.printStackTrace(); }
                    }
                });
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) { }
    };
    /**
     * Used when nama_tenant is "+" and id_layanan is not: listens on the whole status node and,
     * for each tenant key, takes element 1 of that tenant's array and parses it with notif false
     * and the id_layanan field as service number.
     */
    private ValueEventListener wildTenantValueEventListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            for(final DataSnapshot dataSnapshot1 : dataSnapshot.getChildren())
            {
                final String nama_tenant = dataSnapshot1.getKey();
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Gson gson = new Gson();
                            final String firebase_message = gson.toJson(dataSnapshot.getValue());
                            JSONObject jsonObject = new JSONObject(firebase_message);
                            JSONObject json_layanan = jsonObject.getJSONArray(nama_tenant).getJSONObject(1);
                            if (temp_data[1] == null)
                            {
                                temp_data[1] = json_layanan.toString();
                                json_parser_mqtt(temp_data[1], id_layanan, false, false);
                            }
                            else
                            {
                                if (!temp_data[1].equals(json_layanan.toString()))
                                {
                                    temp_data[1] = json_layanan.toString();
                                    json_parser_mqtt(temp_data[1], id_layanan, false, false);
                                }
                            }
                        }
                        catch (JSONException e) { e.printStackTrace(); }
                    }
                });
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) { }
    };
    /**
     * Used when neither value is "+": listens on status/<tenant>/<service>. The first snapshot
     * after a start is parsed with notif false, recording the current state without broadcasting,
     * and each later, different snapshot with notif true.
     */
    private ValueEventListener layananValueEventListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            Gson gson = new Gson();
            // Gson turns the snapshot's Map or List value back into a JSON string, which
            // json_parser_mqtt then parses like an MQTT payload.
            final String firebase_message = gson.toJson(dataSnapshot.getValue());
            if(temp_data[2] == null)
            {
                temp_data[2] = firebase_message;
                json_parser_mqtt(temp_data[2], id_layanan, false, false);
            }
            else
            {
                if(!temp_data[2].equals(firebase_message))
                {
                    temp_data[2] = firebase_message;
                    json_parser_mqtt(temp_data[2], id_layanan, true, false);
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) { }
    };
    /**
     * Set from field 5 of the first queue data parsed by this instance; json_parser_mqtt compares
     * later counts with it before notifying.
     */
    private String jumlah_antrian_temp = null;
    /**
     * The eleven fields last parsed from MQTT (index 0) and from Firebase (index 1). Every status
     * change comes over both channels.
     */
    private final String[][] status_terakhir = new String[2][];
    @Override
    public void onCreate()
    {
        super.onCreate();
        firebaseManager = new FirebaseManager();
        // Created once with the broadcast action; extras are replaced for each message.
        intent = new Intent(BROADCAST_ACTION);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service: binding is refused by returning null.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Main-looper handler, so MQTT messages and wildcard snapshots are parsed on the main
        // thread, where the Toasts in json_parser_mqtt can be shown.
        handler = new Handler(Looper.getMainLooper());
        if(intent != null)
        {
            // The extra keys are the string resources, matching the ones onTaskRemoved and
            // startForeground put into their restart intents.
            nama_tenant = intent.getStringExtra(getResources().getString(R.string.nama_tenant));
            id_layanan = intent.getStringExtra(getResources().getString(R.string.id_layanan));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // With temp_bool set the service is promoted to the foreground, which also re-arms the
            // restart alarm in startForeground; otherwise any foreground state is dropped along
            // with its notification.
            if(preferences.getBoolean("temp_bool", false)) { startForeground(); }
            else { stopForeground(true); }
            if(StringUtil.isBlank(id_layanan)) { id_layanan = "1"; }
            final String BROKER_URL = getResources().getString(R.string.broker_url);
            TOPIC = getApplicationContext().getString(R.string.topic, nama_tenant, id_layanan);
            Md5 hash_md5 = new Md5();
            // ANDROID_ID is hashed, upper-cased and suffixed with "ICO"; the client id is the last
            // 20 characters, that is the last 17 hash characters plus "ICO", so it is the same on
            // each start on one device.
            String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String device_id = hash_md5.md5(android_id).toUpperCase();
            device_id = device_id+"ICO";
            Log.i("device id=", device_id);
            final String clientId = device_id.substring(device_id.length() - 20);
            // Connecting blocks on the network, so it runs on its own thread and onStart returns
            // at once; any failure is only logged, leaving no subscription.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The client of an earlier start is let go before the new one connects.
                        if(mqttClient != null && mqttClient.isConnected()) { mqttClient.disconnect(0); }
                        mqttClient = new MqttClient(BROKER_URL, clientId, new MemoryPersistence());
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        mqttConnectOptions.setKeepAliveInterval(64800); //18 jam
                        // Last will: if the connection drops without a clean disconnect, the
                        // broker publishes this text, retained at QoS 1, on topic "Error".
                        mqttConnectOptions.setWill(mqttClient.getTopic("Error"), "Push notification fail !".getBytes(), 1, true);
                        mqttConnectOptions.setUserName(getString(R.string.mqtt_username));
                        mqttConnectOptions.setPassword(getString(R.string.mqtt_password).toCharArray());
                        mqttClient.connect(mqttConnectOptions);
                        // The callback is set only after connect succeeds; connectionLost is
                        // empty, so a dropped connection stays down until the next onStart.
                        mqttClient.setCallback(new MqttCallback()
                        {

                            @Override
                            public void connectionLost(Throwable throwable) { }

                            @Override
                            public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception
                            {
                                final String message = mqttMessage.toString();
                                Runnable sendUpdatesToUI = new Runnable()
                                {
                                    public void run()
                                    {
                                        // Blank payloads are ignored; MQTT data is always parsed
                                        // with notif true and mqtt true.
                                        if(!StringUtil.isBlank(message)) { json_parser_mqtt(message, id_layanan, true, true); }
                                    }
                                };
                                handler.removeCallbacks(sendUpdatesToUI);
                                handler.post(sendUpdatesToUI);
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) { }
                        });
                        // Subscribed once the callback is set, so no early message is dropped.
                        mqttClient.subscribe(TOPIC);
                    }
                    catch (Exception e) { Log.v("MqttService 1", e.toString()); }
                }
            }).start();
            // Cleared before a listener is attached, so the first snapshot of the new reference is
            // always parsed.
            temp_data = new String[]{null, null, null};
            // Listeners come off the previous reference before databaseReference is replaced, so
            // the old node stops feeding json_parser_mqtt.
            if(databaseReference != null)
            {
                databaseReference.removeEventListener(layananValueEventListener);
                databaseReference.removeEventListener(wildTenantValueEventListener);
                databaseReference.removeEventListener(wildLayananValueEventListener);
            }
            // Example: tenant "+" with service "3" listens on status; tenant "A" with service "+"
            // on status/A; tenant "A" with service "3" on status/A/3. Both "+" takes the second
            // branch, on status/+.
            if(nama_tenant.equals("+") && !id_layanan.equals("+"))
            {
                databaseReference = firebaseManager.firebaseDatabase.getReference("status");
                databaseReference.addValueEventListener(wildTenantValueEventListener);
            }
            else if(id_layanan.equals("+"))
            {
                databaseReference = firebaseManager.firebaseDatabase.getReference("status").child(nama_tenant);
                databaseReference.addValueEventListener(wildLayananValueEventListener);
            }
            else
            {
                databaseReference = firebaseManager.firebaseDatabase.getReference("status").child(nama_tenant).child(id_layanan);
                databaseReference.addValueEventListener(layananValueEventListener);
            }
        }
        super.onStart(intent, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // The restart intent carries the current tenant and service, so the next onStart resumes
        // the same subscription.
        Intent restartService = new Intent(this, getClass());
        restartService.putExtra(getString(R.string.nama_tenant), nama_tenant);
        restartService.putExtra(getString(R.string.id_layanan), id_layanan);
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT makes the pending intent usable once; the ELAPSED_REALTIME alarm fires
        // about one second later, or at the next wake if the device sleeps.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(),1884,restartService,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmService != null) { alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI); }
        // Only the Firebase listeners are detached here; the MQTT client is left to onDestroy or
        // the next start.
        if(databaseReference != null)
        {
            databaseReference.removeEventListener(layananValueEventListener);
            databaseReference.removeEventListener(wildTenantValueEventListener);
            databaseReference.removeEventListener(wildLayananValueEventListener);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects {"Error": ..., "Data": {...}} or {"Error": ..., "Message": ...}. Error "0" carries
     * queue data, "2" shows the message as a Toast, and any other value only logs the message.
     * notif gates both the broadcast and the notification. mqtt tells the channel the message came
     * over: queue data equal to the last from the other channel is the same change arriving twice.
     */
    private void json_parser_mqtt(String message, String id_layanan_, boolean notif, boolean mqtt)
    {
        // Indexes 0 to 9 follow the string resources tenant_string to timestamp_string in the
        // order read below, and index 10 is "type"; a missing key throws JSONException and the
        // message is dropped.
        String[] update_status_antrian = new String[11];
        try
        {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.getString("Error").equals("0"))
            {
                JSONObject data = jsonObject.getJSONObject("Data");
                update_status_antrian[0] = data.getString(getResources().getString(R.string.tenant_string));
                update_status_antrian[1] = data.getString(getResources().getString(R.string.layanan_string));
                update_status_antrian[2] = data.getString(getResources().getString(R.string.last_call_string));
                update_status_antrian[3] = data.getString(getResources().getString(R.string.last_nama_string));
                update_status_antrian[4] = data.getString(getResources().getString(R.string.next_ticket_string));
                update_status_antrian[5] = data.getString(getResources().getString(R.string.sisa_antrian_string));
                update_status_antrian[6] = data.getString(getResources().getString(R.string.estimasi_string));
                update_status_antrian[7] = data.getString(getResources().getString(R.string.next_call_string));
                update_status_antrian[8] = data.getString(getResources().getString(R.string.next_nama_string));
                update_status_antrian[9] = data.getString(getResources().getString(R.string.timestamp_string));
                update_status_antrian[10] = data.getString("type");
                // A copy of the other channel's last data is neither broadcast nor notified again.
                notif = notif && !Arrays.equals(update_status_antrian, status_terakhir[mqtt ? 1 : 0]);
                // This channel's copy is stored after the check, so it is compared on the other
                // channel's next arrival.
                status_terakhir[mqtt ? 0 : 1] = update_status_antrian;

                // Extras are set even when notif is false, so the shared intent always holds the
                // latest parsed data.
                intent.putExtra(getResources().getString(R.string.status_antrian_string), update_status_antrian);
                intent.putExtra(getResources().getString(R.string.id_layanan), id_layanan_);
                if(notif) { sendBroadcast(intent); }

                // First queue data in this instance: the count is stored, and a notification is
                // posted only when this update is notified and of type PRINT.
                if(jumlah_antrian_temp == null)
                {
                    jumlah_antrian_temp = update_status_antrian[5];
                    String pengantri = "Ada " + update_status_antrian[5] + " pengantri";
                    String layanan = "Pada layanan " + update_status_antrian[1];
                    // With TenantActivity.data_layanan set, tapping the notification opens
                    // MainActivity with the tenant as api_key and that data; otherwise it opens
                    // TenantActivity.
                    if (!StringUtil.isBlank(TenantActivity.data_layanan) && notif && update_status_antrian[10].equals("PRINT"))
                    {
                        Intent main = new Intent(this, MainActivity.class);
                        main.putExtra("api_key", nama_tenant);
                        main.putExtra("data_layanan", TenantActivity.data_layanan);
                        new Notify().notification(this, pengantri, main, layanan);
                    }
                    else if(notif && update_status_antrian[10].equals("PRINT"))
                    {
                        Intent main = new Intent(this, TenantActivity.class);
                        new Notify().notification(this, pengantri, main, layanan);
                    }
                }
                else if (!update_status_antrian[5].equals(jumlah_antrian_temp) && notif && update_status_antrian[10].equals("PRINT"))
                {
                    String pengantri = "Ada " + update_status_antrian[5] + " pengantri";
                    String layanan = "Pada layanan " + update_status_antrian[1];
                    if (!StringUtil.isBlank(TenantActivity.data_layanan))
                    {
                        Intent main = new Intent(this, MainActivity.class);
                        main.putExtra("api_key", nama_tenant);
                        main.putExtra("data_layanan", TenantActivity.data_layanan);
                        new Notify().notification(this, pengantri, main, layanan);
                    }
                    else
                    {
                        Intent main = new Intent(this, TenantActivity.class);
                        new Notify().notification(this, pengantri, main, layanan);
                    }
                }
            }
            else if(jsonObject.getString("Error").equals("2"))
            {
                String error_message = jsonObject.getString("Message");
                Toast.makeText(this, error_message, Toast.LENGTH_SHORT).show();
                Log.e(this.getClass().getSimpleName(), error_message);
            }
            else
            {
                String error_message = jsonObject.getString("Message");
                // For other codes a Toast confirms the broadcast only when the message contains
                // one of these two phrases; every message is logged.
                if(error_message.contains("keterlambatan") || error_message.contains("tidak dapat hadir")) { Toast.makeText(this, " Broadcast terkirim ", Toast.LENGTH_SHORT).show(); }
                Log.v(this.getClass().getSimpleName() + "broadcast", error_message);
            }
        }
        catch (JSONException e) { Log.e("MqttService 2", e.getLocalizedMessage()); }
    }

    /**
     * Sets a wake-up alarm that re-sends the start intent five seconds from now, with
     * FLAG_CANCEL_CURRENT replacing the previous one under code 2222, then promotes the service
     * with notification 1883 that opens TenantActivity. onStart calls it on every start while
     * temp_bool is set, so the service is started again about every five seconds.
     */
    public void startForeground()
    {
        Intent start_service = new Intent(this, MqttService.class);
        start_service.putExtra(getString(R.string.nama_tenant), nama_tenant);
        start_service.putExtra(getString(R.string.id_layanan), id_layanan);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 2222, start_service, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(am != null) { am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent); }

        Intent intent2 = new Intent(this, TenantActivity.class);
        PendingIntent pendingIntent_foreground = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this);
        notificationCompat
                .setAutoCancel(true)
                .setContentTitle("iQue Mobile")
                .setContentText("foreground service")
                .setContentIntent(pendingIntent_foreground)
                .setSmallIcon(R.drawable.icon_notification);

        Notification notification = notificationCompat.build();
        final int notification_id = 1883;
        startForeground(notification_id, notification);
    }

    @Override
    public void onDestroy()
    {
        // Detaches all three listeners and disconnects the shared client with no quiesce time; the
        // static client reference itself is kept.
        if(databaseReference != null)
        {
            databaseReference.removeEventListener(layananValueEventListener);
            databaseReference.removeEventListener(wildTenantValueEventListener);
            databaseReference.removeEventListener(wildLayananValueEventListener);
        }
        try  { if(mqttClient != null) { mqttClient.disconnect(0); } }
        catch (MqttException e) { Log.v("MqttService 3", e.getMessage()); }
    }
}
