package com.zendavio.iquecloudclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * The host's part of every run: the stub cloud server laid anew, the overlay allowed, a device id,
 * media durations for the player shadow; and the waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TENANT = "tokomaju";
    static final String SERVER = "http://127.0.0.1:8123";

    @Before
    public void host() throws IOException {
        post("/stub/reset", "{}");
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        Main_Activity.mService = null;
        TenantActivity.nama_bisnis = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A request to the stub cloud server, as another device of the tenant would send it. */
    static String post(String path, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path) throws IOException {
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String takeTicket(String layanan, String mobile_no, String nama) throws IOException {
        return post("/ticket", "{\"tenant\":\"" + TENANT + "\",\"layanan\":\"" + layanan + "\",\"mobile_no\":\""
                + mobile_no + "\",\"nama\":\"" + nama + "\",\"catatan\":\"\"}");
    }

    /** Another device of the tenant, hearing the messages on a topic of the broker. */
    static MqttClient listen(String topic, BlockingQueue<String> heard) throws MqttException {
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "other-device", new MemoryPersistence());
        other.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }
            public void messageArrived(String topic, MqttMessage message) {
                heard.add(message.toString());
            }
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        other.connect();
        other.subscribe(topic);
        return other;
    }

    /** A saved session, as a successful login leaves it. */
    static void loggedIn() {
        new SessionManager(app()).setLogin(true, "Toko Maju", "0221234567", TENANT, "", "Jl. Merdeka No. 1",
                "Bandung", "", "0221234567", "", "");
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }

    /** The next screen the app started (null when none). */
    static Intent nextScreen() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity queues() throws Exception {
        loggedIn();
        MainActivity screen = start(MainActivity.class, intent(MainActivity.class)
                .putExtra("api_key", TENANT).putExtra("data_layanan", get("/layanan/" + TENANT)));
        waitFor(() -> page(screen, 0) != null && !text(page(screen, 0), R.id.textview_2_no_ambil_tiket).isEmpty());
        return screen;
    }

    /** The tab of a service, shown and with its status loaded. */
    static View tab(MainActivity screen, int position) throws Exception {
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(position);
        waitFor(() -> page(screen, position) != null && !text(page(screen, position), R.id.textview_2_no_ambil_tiket).isEmpty());
        return page(screen, position);
    }

    static View page(MainActivity screen, int position) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentAdapter && FragmentPagerItem.getPosition(fragment.getArguments()) == position) {
                return fragment.getView();
            }
        }
        return null;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
