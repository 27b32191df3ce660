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
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.picasso.Picasso;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    private ServiceController<MqttService> service;
    private MqttClient other;

    @Before
    public void host() throws IOException {
        post("/stub/reset", "{}");
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        Main_Activity.mService = null;
        TenantActivity.nama_bisnis = null;
        FragmentAdapter.click = false;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** What the test started stops with it, so that none of it runs into the next test. */
    @After
    public void stop() throws MqttException {
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
        // Picasso keeps one instance and its threads for the whole run: each test gets its own,
        // so that no image load of one test ends in the next.
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso != null) {
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            picasso.shutdown();
        }
    }

    /** MqttService started with the last intent the app sent, as Android starts it, once it listens. */
    Intent live() throws Exception {
        Intent started = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            started = next;
        }
        service = Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        long listening = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > listening);
        return started;
    }

    /** How many queue updates MqttService has broadcast to the tabs. */
    static int updates() {
        int count = 0;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            count += MqttService.BROADCAST_ACTION.equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    static List<ShadowMediaPlayer> sounds() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        return played;
    }

    static List<String> names(List<ShadowMediaPlayer> played) {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer sound : played) {
            names.add(app().getResources().getResourceEntryName(sound.getSourceResId()));
        }
        return names;
    }

    /**
     * Waits until a call, made after the given count of updates, has reached the tab over MQTT and
     * Firebase and its announcement has ended: the number no longer blinks, both call buttons and
     * the window take touches again.
     */
    static void ended(MainActivity screen, View tab, int before) throws Exception {
        waitFor(() -> updates() > before);
        long copies = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > copies
                && tab.findViewById(R.id.textview_2_no_saat_ini).getAnimation() == null
                && tab.findViewById(R.id.linearlayout_2_panggil).isClickable()
                && tab.findViewById(R.id.linearlayout_2_panggil_ulang).isClickable()
                && (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    /** The text the call by name spoke, once the app has started text-to-speech. */
    static String spoken() throws Exception {
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> shadowOf(speech).getLastSpokenText() != null);
        return shadowOf(speech).getLastSpokenText();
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

    /** The next number of a service called by another device of the tenant. */
    static void callElsewhere(String layanan) throws IOException {
        post("/next", "{\"tenant\":\"" + TENANT + "\",\"layanan\":\"" + layanan + "\"}");
    }

    /** Another device of the tenant, hearing the messages on a topic of the broker. */
    void listen(String topic, BlockingQueue<String> heard) throws MqttException {
        other = new MqttClient("tcp://127.0.0.1:1883", "other-device", new MemoryPersistence());
        other.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }
            public void messageArrived(String topic, MqttMessage message) {
                heard.add(message.toString());
            }
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        other.connect();
        other.subscribe(topic);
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
