/*
 * Wraps a set of blocking JSON-over-HTTP POST calls to endpoints whose URLs come from string
 * resources. Each method builds a JSON body, sends it, reads the whole UTF-8 reply, and then
 * either returns the reply raw or unpacks it. Most methods first gate on
 * Check.internetConnection(activity) and, when that returns false, send nothing and hand back the
 * R.string.error_string text or nulls; checkVersion and callByBookCode skip that gate. Parsed
 * replies are read as an object whose "Error" field picks the branch, "Message" carries text for
 * the user and "Data" carries the payload. Every Toast and dialog goes through a Handler on the
 * main looper, so the methods can run on a worker thread, which Android requires for network I/O.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the activity and the main-looper handler, both set once in the constructor. No call
 * changes them, and each method opens and disconnects its own connection.
 */
class AmbilDataCloud {
    private final Activity activity;
    /**
     * Bound to the main looper in the constructor, so posted Runnables run on the UI thread no
     * matter which thread built this object or calls its methods.
     */
    private Handler handler;

    public AmbilDataCloud(Activity activity){
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts a ticket request and returns four slots: [0] a status, [1] the queue number read from
     * Data under the key held in R.string.nomor_antrian_string, [2] "kode_booking" and [3] the
     * server message. Status is "0" for Error "0", the literal "error" for Error "1", "2" for any
     * other Error value (that reply still carries Data), or the error sentinel when no body
     * arrived. When the connectivity check fails nothing is sent and all four slots stay null.
     */
    public String[] getTicket(String api_key, String id_layanan, String mobile_no, String nama, String catatan){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String[] result_ticket = new String[4];
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_get_ticket));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("mobile_no", mobile_no);
                jsonObject.put("nama", nama);
                jsonObject.put("catatan", catatan);
                // "counter" and "user" come from resource values rather than parameters, so every
                // request from this build carries the same pair.
                jsonObject.put("counter", activity.getString(R.string.counter_cloud));
                jsonObject.put("user", activity.getString(R.string.user_cloud));
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10000 ms. Connecting may wait up to 10 s, and each blocking
                // read may wait another 10 s before a SocketTimeoutException, which is an
                // IOException, ends the attempt.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The header declares UTF-8, and message.getBytes() below uses the platform
                // default charset, which is UTF-8 on Android.
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                // HttpURLConnection.getInputStream throws IOException for HTTP status 400 and
                // above, so a server error reply never reaches contents and is handled like a
                // failed transport.
                InputStream is = conn.getInputStream();
                // Reads the entire reply into memory before any parsing; contents stays null only
                // if something above threw.
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                // Any failure leaves contents null, so the else branch below writes the same
                // sentinel again; slot 0 ends up as the error text either way.
                result_ticket[0] = error;
            }

            if(contents != null){
                try {
                    JSONObject jObj = new JSONObject(contents);
                    // getString throws JSONException if "Error" is absent, which jumps to the
                    // catch below with every slot still null.
                    if(jObj.getString("Error").equals("0")){
                        JSONObject data = jObj.getJSONObject("Data");
                        result_ticket[0] = "0";
                        result_ticket[1] = data.getString(activity.getString(R.string.nomor_antrian_string));
                        result_ticket[2] = data.getString("kode_booking");
                    }
                    else if(jObj.getString("Error").equals("1")){
                        final String error_message = jObj.getString("Message");
                        // The toast is posted rather than shown directly because this method is
                        // expected to run off the UI thread. The captured message must be final
                        // for the anonymous Runnable.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The literal "error" marks a refusal that the server explained, and slot
                        // 3 keeps its message; slots 1 and 2 stay null.
                        result_ticket[0] = "error";
                        result_ticket[3] = error_message;
                        Log.e(activity.getClass().getSimpleName(), error_message);
                    }
                    else{
                        final String error_message = jObj.getString("Message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Status and message are stored before Data is read. If Data or its keys
                        // are missing, the array comes back with [0] "2" and [3] set, while [1]
                        // and [2] stay null.
                        result_ticket[3] = error_message;
                        result_ticket[0] = "2";
                        JSONObject data = jObj.getJSONObject("Data");
                        result_ticket[1] = data.getString(activity.getString(R.string.nomor_antrian_string));
                        result_ticket[2] = data.getString("kode_booking");
                        Log.e(activity.getClass().getSimpleName(), error_message);
                    }
                }
                catch (JSONException e) {
                    Log.e(activity.getClass().getSimpleName(), e.toString());
                }
            }
            else {
                result_ticket[0] = error;
            }
        }
        return result_ticket;
    }
    /**
     * Requests the next number for a service and returns two slots. On Error "0" they hold the
     * queue number (key from R.string.nomor_antrian_string) and the "nama" field. Slot 0 starts as
     * the error sentinel, so unlike getTicket it is never null, even when the connectivity check
     * fails.
     */
    public String[] getNext(String api_key, String id_layanan){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String[] result_ticket = new String[2];
        result_ticket[0] = error;
        // One Intent for MqttService.BROADCAST_ACTION is prepared up front. It is sent with
        // "clear_flags" true on every failure path once the connectivity check has passed: a
        // server error, an unparsable reply or a missing body. Without connectivity it is never
        // sent.
        final Intent intent = new Intent(MqttService.BROADCAST_ACTION);
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_get_next));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("counter", activity.getString(R.string.counter_cloud));
                jsonObject.put("user", activity.getString(R.string.user_cloud));
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                result_ticket[0] = error;
            }

            if(contents != null){
                try {
                    JSONObject jObj = new JSONObject(contents);
                    if(jObj.getString("Error").equals("0")){
                        JSONObject data = jObj.getJSONObject("Data");
                        // Example: {"Error":"0","Data":{...}} puts the numbered field in slot 0
                        // and "nama" in slot 1. If "nama" is missing, slot 0 already holds the
                        // number when the JSONException fires, and the catch still broadcasts the
                        // clear flag.
                        result_ticket[0] = data.getString(activity.getString(R.string.nomor_antrian_string));
                        result_ticket[1] = data.getString("nama");
                    }
                    else {
                        final String error_message = jObj.getString("Message");
                        // The broadcast goes out on the calling thread before the toast is queued,
                        // so receivers may react before the user sees the message.
                        intent.putExtra("clear_flags", true);
                        activity.sendBroadcast(intent);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e(activity.getClass().getSimpleName(), error_message);
                    }
                }
                catch (JSONException e) {
                    // Covers replies that are not JSON, that lack "Error" or "Message", or whose
                    // Data is incomplete. In every such case slot 1 stays null.
                    intent.putExtra("clear_flags", true);
                    activity.sendBroadcast(intent);
                    Log.e(activity.getClass().getSimpleName(), e.toString());
                }
            }
            else {
                intent.putExtra("clear_flags", true);
                activity.sendBroadcast(intent);
                result_ticket[0] = error;
            }
        }
        return result_ticket;
    }
    /**
     * Sends the app version and reacts only through the UI thread. Error "2" shows a dialog that
     * the user must answer, Error "1" shows a toast, and any other value does nothing. Nothing is
     * returned. Failures are logged under the activity's class name plus " version check". There
     * is no connectivity gate, so an offline device just logs the IOException.
     */
    public void checkVersion(String version){
        String contents = null;
        try {
            URL url = new URL(activity.getString(R.string.url_check_version));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", version);
            String message = jsonObject.toString();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.connect();
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(message.getBytes());
            os.flush();
            InputStream is = conn.getInputStream();
            contents = IOUtils.toString(is, "UTF-8");
            is.close();
            os.close();
            conn.disconnect();
        }
        catch (NullPointerException | IOException | JSONException e) {
            Log.e(activity.getClass().getSimpleName() + " version check", e.toString());
        }

        if(contents != null){
            try {
                JSONObject jObj = new JSONObject(contents);
                String result_version = jObj.getString("Error");
                if(result_version.equals("2")){
                    final String error_message = jObj.getString("Message");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The wrapper applies R.style.Theme_TitleTextColor to this dialog
                            // only, leaving the activity's own theme unchanged.
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.Theme_TitleTextColor);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextThemeWrapper);
                            // With cancelable false, back presses and touches outside the dialog
                            // don't close it; only the two buttons do.
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Update");
                            alertDialog.setMessage(error_message);
                            // The negative button only dismisses. Nothing is stored, so the dialog
                            // appears again the next time checkVersion gets Error "2".
                            alertDialog.setNegativeButton("Nanti", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String appPackageName = activity.getPackageName();
                                    // The market: scheme is tried first. ActivityNotFoundException
                                    // means no installed app handles it, so the same package page
                                    // is opened over http instead.
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException ignored) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                            alertDialog.show();
                        }
                    });
                }
                else if(result_version.equals("1")){
                    final String error_message = jObj.getString("Message");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            catch (JSONException e) {
                Log.e(activity.getClass().getSimpleName() + " version check", e.toString());
            }
        }
    }
    /**
     * Returns the raw reply body unparsed, leaving callers to read its fields. The error sentinel
     * comes back when the connectivity check fails, when the request throws, or when the status
     * makes getInputStream throw.
     */
    public String loginUser(String username, String password){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String result_data_user = error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_login_user));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", username);
                jsonObject.put("password", password);
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                // Only the exception text is logged; the request body is not.
                Log.e(activity.getClass().getSimpleName(), e.toString());
            }
            if(contents != null){
                result_data_user = contents;
            }
            else {
                result_data_user = error;
            }
        }
        return result_data_user;
    }
    /**
     * Sends a booking for the given "tanggal" along with the resource-based counter and user. It
     * returns the reply body as-is, or the error sentinel on no connectivity or any failure.
     * Callers must check for the sentinel before parsing, because it is not JSON.
     */
    public String bookHari(String api_key, String id_layanan, String tanggal, String mobile_no, String nama){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String result_ticket_booking = error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_book_hari));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("tanggal", tanggal);
                jsonObject.put("mobile_no", mobile_no);
                jsonObject.put("nama", nama);
                jsonObject.put("counter", activity.getString(R.string.counter_cloud));
                jsonObject.put("user", activity.getString(R.string.user_cloud));
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                // Failures are only logged; no toast is shown here, unlike the parsed calls.
                Log.e(activity.getClass().getSimpleName(), e.toString());
            }
            if(contents != null){
                result_ticket_booking = contents;
            }
            else {
                result_ticket_booking = error;
            }
        }
        return result_ticket_booking;
    }

    /**
     * Same flow as bookHari with an extra "jam" field, sent to the endpoint in
     * R.string.url_book_jam. The return value is the raw body or the error sentinel.
     */
    public String bookJam(String api_key, String id_layanan, String tanggal, String jam, String mobile_no, String nama){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String result_ticket_booking = error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_book_jam));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("tanggal", tanggal);
                jsonObject.put("jam", jam);
                jsonObject.put("mobile_no", mobile_no);
                jsonObject.put("nama", nama);
                jsonObject.put("counter", activity.getString(R.string.counter_cloud));
                jsonObject.put("user", activity.getString(R.string.user_cloud));
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                Log.e(activity.getClass().getSimpleName(), e.toString());
            }
            if(contents != null){
                result_ticket_booking = contents;
            }
            else {
                result_ticket_booking = error;
            }
        }
        return result_ticket_booking;
    }
    /**
     * Cancels a booking and returns the queue number from Data on Error "0". Any other Error value
     * toasts the server message and returns the sentinel, as do transport and parse failures.
     * Unlike the booking calls, no counter or user fields are sent.
     */
    public String cancelBookHari(String api_key, String id_layanan, String mobile_no, String no_antrian, String tanggal){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String result_ticket_booking = error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_cancel_book_hari));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("mobile_no", mobile_no);
                jsonObject.put("no_antrian", no_antrian);
                jsonObject.put("tanggal", tanggal);
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                // This assignment repeats the initial value; the failure is what leaves contents
                // null for the check below.
                result_ticket_booking = error;
            }
            if(contents != null){
                try {
                    JSONObject jObj = new JSONObject(contents);
                    if(jObj.getString("Error").equals("0")){
                        JSONObject data = jObj.getJSONObject("Data");
                        // Only on this path does the return differ from the sentinel, so callers
                        // can compare against R.string.error_string to tell success from failure.
                        result_ticket_booking = data.getString(activity.getString(R.string.nomor_antrian_string));
                    }
                    else {
                        final String error_message = jObj.getString("Message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e(activity.getClass().getSimpleName(), error_message);
                    }
                }
                catch (JSONException e) {
                    Log.e(activity.getClass().getSimpleName(), e.toString());
                }
            }
            else {
                result_ticket_booking = error;
            }
        }
        return result_ticket_booking;
    }
    /**
     * Same as cancelBookHari with an extra "jam" field, sent to R.string.url_cancel_book_jam. It
     * returns the queue number on Error "0" and the error sentinel otherwise.
     */
    public String cancelBookJam(String api_key, String id_layanan, String mobile_no, String no_antrian, String tanggal, String jam){
        String contents = null;
        String error = activity.getString(R.string.error_string);
        String result_ticket_booking = error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.url_cancel_book_jam));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", api_key);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("mobile_no", mobile_no);
                jsonObject.put("no_antrian", no_antrian);
                jsonObject.put("tanggal", tanggal);
                jsonObject.put("jam", jam);
                String message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                contents = IOUtils.toString(is, "UTF-8");
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                // Leaves the sentinel in place; the toast only appears for replies that parse and
                // carry a non-"0" Error.
                result_ticket_booking = error;
            }
            if(contents != null){
                try {
                    JSONObject jObj = new JSONObject(contents);
                    if(jObj.getString("Error").equals("0")){
                        JSONObject data = jObj.getJSONObject("Data");
                        result_ticket_booking = data.getString(activity.getString(R.string.nomor_antrian_string));
                    }
                    else {
                        final String error_message = jObj.getString("Message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e(activity.getClass().getSimpleName(), error_message);
                    }
                }
                catch (JSONException e) {
                    Log.e(activity.getClass().getSimpleName(), e.toString());
                }
            }
            else {
                result_ticket_booking = error;
            }
        }
        return result_ticket_booking;
    }
    /**
     * A fire-and-forget POST of a message for a tenant and service; the reply body is never read.
     * Getting the input stream without an exception counts as success and returns "0". Every
     * failure, including no connectivity, returns the error sentinel with nothing logged or shown.
     */
    public String sendBroadcast(String tenant, String id_layanan, String message){
        String contents;
        String error;
        if(Check.internetConnection(activity)){
            try {
                URL url = new URL(activity.getString(R.string.broadcast));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenant", tenant);
                jsonObject.put("layanan", id_layanan);
                jsonObject.put("message", message);
                String post_message = jsonObject.toString();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.connect();
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(post_message.getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                // Because getInputStream throws for status 400 and above, reaching this line means
                // the server answered with a non-error status; its content is ignored.
                contents = "0";
                is.close();
                os.close();
                conn.disconnect();
            }
            catch (NullPointerException | IOException | JSONException e) {
                error = activity.getString(R.string.error_string);
                // Returning from the catch skips the return of contents below, which would
                // otherwise not be definitely assigned.
                return error;
            }
            return contents;
        }
        else {
            error = activity.getString(R.string.error_string);
            return error;
        }
    }
    /**
     * Calls a booking by code and returns four slots: [0] the queue number or the error sentinel,
     * [1] "tanggal" or today's date, [2] "status" and [3] "timestamp". It has no connectivity
     * gate. Strings, the toast and log tags use the application context rather than the activity.
     */
    public String[] callByBookCode(String api_key, String id_layanan, String mobile_no, String no_antrian, String jam){
        final Context context = activity.getApplicationContext();
        String contents = null;
        String error = context.getString(R.string.error_string);
        final String[] result_call_ticket = new String[4];
        // Slot 0 is preset to the sentinel, so it is never null. Slots 1 to 3 stay null on any
        // failure or server refusal.
        result_call_ticket[0] = error;
        try {
            URL url = new URL(context.getString(R.string.url_call_by_booking_code));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tenant", api_key);
            jsonObject.put("layanan", id_layanan);
            jsonObject.put("mobile_no", mobile_no);
            jsonObject.put("no_antrian", no_antrian);
            jsonObject.put("jam", jam);
            String message = jsonObject.toString();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.connect();
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(message.getBytes());
            os.flush();
            InputStream is = conn.getInputStream();
            contents = IOUtils.toString(is, "UTF-8");
            is.close();
            os.close();
            conn.disconnect();
        }
        catch (NullPointerException | IOException | JSONException e) {
            result_call_ticket[0] = error;
        }

        if(contents != null){
            try {
                JSONObject jObj = new JSONObject(contents);
                if(jObj.getString("Error").equals("0")){
                    JSONObject data = jObj.getJSONObject("Data");
                    result_call_ticket[0] = data.getString(context.getString(R.string.nomor_antrian_string));
                    // When Data lacks "tanggal", today's date from the device clock is formatted
                    // in the default time zone as yyyy-MM-dd: a four-digit year, then a two-digit
                    // month and day.
                    if(data.has("tanggal")){
                        result_call_ticket[1] = data.getString("tanggal");
                    }
                    else {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String date_now = formatter.format(new Date().getTime());
                        result_call_ticket[1] = date_now;
                    }
                    // "status" and "timestamp" are required. If either is missing, the
                    // JSONException comes after slots 0 and 1 are set, so the caller gets a number
                    // with null status fields.
                    result_call_ticket[2] = data.getString("status");
                    result_call_ticket[3] = data.getString("timestamp");
                }
                else {
                    final String error_message = jObj.getString("Message");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The tag is the application context's class name, so these entries appear
                    // under a different tag than the activity-based methods use.
                    Log.e(context.getClass().getSimpleName(), error_message);
                }
            }
            catch (JSONException e) {
                Log.e(context.getClass().getSimpleName(), e.toString());
            }
        }
        else {
            result_call_ticket[0] = error;
        }
        // The array is final only so the code above can reference it; it is returned to the caller
        // without being shared elsewhere.
        return result_call_ticket;
    }
}
