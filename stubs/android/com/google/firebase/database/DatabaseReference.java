// Stand-in for Firebase Realtime Database's DatabaseReference (not served here). A listener hears
// the value under the path on the main thread when it is attached, then each time it changes: a
// worker reads the path from the stub cloud server every POLL_MS until the listener is removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {
    private static final long POLL_MS = 300;
    private static final Map<ValueEventListener, Thread> watchers = new ConcurrentHashMap<>();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    /**
     * This stub polls the server over HTTP every POLL_MS and passes the snapshot on only when the
     * raw text differs. Firebase instead keeps a live connection and pushes each change to the
     * listener.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String key = path.substring(path.lastIndexOf('/') + 1);
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                String last = null;
                while (watchers.get(listener) == Thread.currentThread()) {
                    try {
                        final String text = read();
                        if (!text.equals(last)) {
                            last = text;
                            final Object value = toValue(new JSONTokener(text).nextValue());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDataChange(new DataSnapshot(key, value));
                                }
                            });
                        }
                        Thread.sleep(POLL_MS);
                    } catch (IOException | JSONException e) {
                        final String message = e.toString();
                        watchers.remove(listener);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCancelled(new DatabaseError(message));
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        watcher.setDaemon(true);
        watchers.put(listener, watcher);
        watcher.start();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Thread watcher = watchers.remove(listener);
        if (watcher != null) {
            watcher.interrupt();
        }
    }

    private String read() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(FirebaseDatabase.baseUrl() + "/firebase/" + path).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "null";
        } finally {
            conn.disconnect();
        }
    }

    /** JSON to plain values; an object whose keys are all numbers becomes a List indexed by them. */
    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            // Any object whose keys are all digits becomes a List here, however sparse it is.
            // Firebase gives a Map when fewer than half of the indexes up to the highest key hold
            // values.
            boolean numeric = object.length() > 0;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                numeric &= name.matches("\\d+");
                map.put(name, toValue(object.get(name)));
            }
            if (!numeric) {
                return map;
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                int index = Integer.parseInt(entry.getKey());
                while (list.size() <= index) {
                    list.add(null);
                }
                list.set(index, entry.getValue());
            }
            return list;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Whole numbers come back as org.json parses them, as Integer when they fit in an int.
        // Firebase's getValue gives Long for them instead.
        return json == JSONObject.NULL ? null : json;
    }
}
