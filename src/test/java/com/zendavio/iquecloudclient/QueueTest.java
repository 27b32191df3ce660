/*
 * Exercises the queue screen's service tabs: tickets are taken through server calls, and each test
 * waits until the page views show the resulting numbers before acting on them. Calls made from a
 * page are checked three ways: by the sound names played or the text spoken, by the state the
 * server reports afterwards, and by messages collected on a tenant channel. Calls made on another
 * device must also reach the open screen. Before each action the tests record a count from
 * updates() and pass it to ended(), so the check after the action compares against the state that
 * held before it.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The queue screen, calls, calls again, live status. */
public class QueueTest extends AppTest {
    @Test
    public void queueScreenShowsOneTabPerServiceWithItsStatus() throws Exception {
        takeTicket("1", "628111", "Budi");
        MainActivity screen = queues();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        // Three pages are expected, one per service in the tenant's list, and tab child 1 carries
        // the second service's name.
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.viewpagertab);
        assertEquals("Customer Service", ((TextView) tabs.getChildAt(1)).getText().toString());
        View first = page(screen, 0);
        // With one ticket taken, the next number is A-001, the next ticket to hand out is A-002,
        // one person is waiting and the current number stays A-000 because nothing has been called
        // yet.
        waitFor(() -> text(first, R.id.textview_2_no_berikutnya).equals("A-001"));
        assertEquals("Teller", text(first, R.id.textview_2_nama_layanan));
        assertEquals("A-002", text(first, R.id.textview_2_no_ambil_tiket));
        assertEquals("1", text(first, R.id.textview_2_jumlah_antrian));
        assertEquals("A-000", text(first, R.id.textview_2_no_saat_ini));
        // Clicking a tab strip child must move the pager to that same index.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void tabsAfterAHiddenServiceShowTheirOwnHours() throws Exception {
        loggedIn();
        // Only the first "tampilkan":"1" in the service list is flipped to "0", so exactly one
        // service is marked hidden while the screen is started with this edited list.
        String layanan = get("/layanan/" + TENANT).replaceFirst("\"tampilkan\":\"1\"", "\"tampilkan\":\"0\"");
        MainActivity screen = start(MainActivity.class, intent(MainActivity.class).putExtra("api_key", TENANT).putExtra("data_layanan", layanan));
        // With a service hidden, tab 1 must show Konsultasi with its own 23:00 closing time, while
        // page 0 keeps 23:59, so hours stay tied to their service and not to a position.
        View konsultasi = tab(screen, 1);
        assertEquals("Konsultasi", text(konsultasi, R.id.textview_2_nama_layanan));
        assertEquals("23:00", text(konsultasi, R.id.textview_2_jam_tutup));
        assertEquals("23:59", text(page(screen, 0), R.id.textview_2_jam_tutup));
    }

    @Test
    public void callNextAnnouncesTheNumberOnceAndEnds() throws Exception {
        takeTicket("1", "628111", "Budi");
        takeTicket("1", "628222", "Sari");
        List<ShadowMediaPlayer> played = sounds();
        MainActivity screen = queues();
        // Every service started while the screen opens must carry id_layanan "1", the only service
        // that has tickets here.
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            assertEquals("1", started.getStringExtra("id_layanan"));
        }
        live();
        View first = page(screen, 0);
        waitFor(() -> text(first, R.id.textview_2_no_berikutnya).equals("A-001"));
        // The baseline is taken after the screen has settled on A-001, so ended() sees only the
        // effects of the click.
        int before = updates();
        first.findViewById(R.id.linearlayout_2_panggil).performClick();
        // The wait ends only once the current number is A-001 and at least four sounds have
        // played, because the exact sound list is asserted right after.
        waitFor(() -> text(first, R.id.textview_2_no_saat_ini).equals("A-001") && played.size() >= 4);
        assertEquals("Budi", text(first, R.id.textview_2_nama_saat_ini));
        ended(screen, first, before);
        assertEquals(List.of("tingtong", "a10", "a", "v1a"), names(played));
        assertEquals("A-002", text(first, R.id.textview_2_no_berikutnya));
        // The server's record for service 1 must carry status "10" once the call has been made
        // from the screen.
        assertTrue(get("/antrian/" + TENANT + "/1").contains("\"status\":\"10\""));
    }

    @Test
    public void longPressCallsByNameThroughSpeechOnce() throws Exception {
        takeTicket("1", "628111", "Budi Santoso");
        List<ShadowMediaPlayer> played = sounds();
        MainActivity screen = queues();
        live();
        View first = page(screen, 0);
        waitFor(() -> text(first, R.id.textview_2_no_berikutnya).equals("A-001"));
        int before = updates();
        // A long press takes the spoken path: the name and service are read by text to speech,
        // only the opening chime sound plays, and the speech engine must be shut down afterwards.
        first.findViewById(R.id.linearlayout_2_panggil).performLongClick();
        assertEquals("Atas nama… Budi Santoso… silahkan menuju… Teller", spoken());
        ended(screen, first, before);
        assertEquals(List.of("tingtong"), names(played));
        assertEquals("A-001", text(first, R.id.textview_2_no_saat_ini));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void callAgainReplaysTheLastCallOnceAndPublishesIt() throws Exception {
        takeTicket("1", "628111", "Budi");
        // The ticket is called from another device before the screen opens, so the screen starts
        // with A-001 as its current number and the call-again button has something to replay.
        callElsewhere("1");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // Messages on the "0/<tenant>/1" path are queued into heard so the republished call can be
        // read after the click.
        listen("0/" + TENANT + "/1", heard);
        List<ShadowMediaPlayer> played = sounds();
        MainActivity screen = queues();
        live();
        View first = page(screen, 0);
        waitFor(() -> text(first, R.id.textview_2_no_saat_ini).equals("A-001"));
        int before = updates();
        first.findViewById(R.id.linearlayout_2_panggil_ulang).performClick();
        waitFor(() -> played.size() >= 4);
        ended(screen, first, before);
        assertEquals(List.of("tingtong", "a10", "a", "v1a"), names(played));
        // The wait for a message is capped at 10 seconds. The payload's Data object must be a CALL
        // with the last number and name.
        JSONObject data = new JSONObject(heard.poll(10, TimeUnit.SECONDS)).getJSONObject("Data");
        assertEquals("CALL", data.getString("type"));
        assertEquals("A-001", data.getString("last_call"));
        assertEquals("Budi", data.getString("last_nama"));
    }

    @Test
    public void callsWithNothingToCallToast() throws Exception {
        MainActivity screen = queues();
        View first = page(screen, 0);
        // A-000 as the current number means nothing has been called, so both buttons should answer
        // only with a toast.
        waitFor(() -> text(first, R.id.textview_2_no_saat_ini).equals("A-000"));
        first.findViewById(R.id.linearlayout_2_panggil).performClick();
        assertEquals(app().getString(R.string.belum_ada_antrian), ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.linearlayout_2_panggil_ulang).performClick();
        assertEquals(app().getString(R.string.silahkan_panggil_antrian), ShadowToast.getTextOfLatestToast());
        // After both toasts the window must not keep FLAG_NOT_TOUCHABLE, so the screen still
        // accepts touches.
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void ticketAndCallMadeElsewhereReachTheSecondTab() throws Exception {
        // The static service list on TenantActivity is filled from the server before the queue
        // screen opens.
        TenantActivity.data_layanan = get("/layanan/" + TENANT);
        List<ShadowMediaPlayer> played = sounds();
        MainActivity screen = queues();
        View second = tab(screen, 1);
        waitFor(() -> text(second, R.id.textview_2_no_ambil_tiket).equals("B-001"));
        // Opening tab 1 must start the live status for service "2".
        assertEquals("2", live().getStringExtra("id_layanan"));
        // The ticket is taken after the tab is open, so the B-001 to B-002 change has to arrive
        // live.
        takeTicket("2", "628222", "Sari");
        waitFor(() -> text(second, R.id.textview_2_no_berikutnya).equals("B-001"));
        assertEquals("B-002", text(second, R.id.textview_2_no_ambil_tiket));
        assertEquals("1", text(second, R.id.textview_2_jumlah_antrian));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1889 is awaited because it appears only after the new ticket is
        // received, and its text counts the one waiting person.
        waitFor(() -> shadowOf(notifications).getNotification(1889) != null);
        Notification notification = shadowOf(notifications).getNotification(1889);
        assertEquals("Ada 1 pengantri", shadowOf(notification).getContentText().toString());
        int before = updates();
        callElsewhere("2");
        // A call made elsewhere is spoken on this screen, with the service name's words separated
        // by an ellipsis, and it plays only the chime.
        assertEquals("Atas nama… Sari… silahkan menuju… Customer…Service", spoken());
        ended(screen, second, before);
        assertEquals(List.of("tingtong"), names(played));
        assertEquals("B-001", text(second, R.id.textview_2_no_saat_ini));
    }
}
