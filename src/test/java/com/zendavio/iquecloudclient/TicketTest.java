/*
 * Drives the walk-in ticket screens under Robolectric one screen at a time. Each test clicks a
 * view, checks that nextScreen() names the expected activity, then starts that activity from the
 * captured intent and works on it. ticketForm and takeTicket chain the teller tab, the form and
 * the ticket view, so a test can begin from a taken ticket. Results are checked on screen, against
 * the server's queue list over HTTP, and through the shadows for SMS, toasts, dialogs, speech and
 * sound. Settings such as setting_sms and setting_printer are switched on in the default shared
 * preferences before the screens involved are started.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Walk-in tickets, notices, the queue list. */
public class TicketTest extends AppTest {
    /**
     * Opens the take-ticket form from the first tab, the one whose service the ticket view shows
     * as Teller. The class-name check fails at once if the tap led elsewhere, before start()
     * builds the activity.
     */
    private AmbilTiket ticketForm() throws Exception {
        View teller = page(queues(), 0);
        teller.findViewById(R.id.linearlayout_2_ambil_tiket).performClick();
        Intent form = nextScreen();
        assertEquals(AmbilTiket.class.getName(), form.getComponent().getClassName());
        return start(AmbilTiket.class, form);
    }

    /**
     * Fills in the name and phone, submits, and expects the form to finish itself as it hands over
     * to ViewTiket. The phone goes in exactly as typed, so each caller picks the 0-prefixed or the
     * bare form.
     */
    private ViewTiket takeTicket(AmbilTiket form, String nama, String phone) {
        ((EditText) form.findViewById(R.id.edittext_3_nama_pengantri)).setText(nama);
        ((EditText) form.findViewById(R.id.edittext_3_nomor_pengantri)).setText(phone);
        form.findViewById(R.id.button_3_ambil_tiket).performClick();
        Intent view = nextScreen();
        assertEquals(ViewTiket.class.getName(), view.getComponent().getClassName());
        assertTrue(form.isFinishing());
        return start(ViewTiket.class, view);
    }

    @Test
    public void walkInTicketIsShownAndSentBySms() throws Exception {
        // SMS sending is switched on before the form exists, so the ticket flow runs with it on
        // from the start.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_sms", true).apply();
        ViewTiket ticket = takeTicket(ticketForm(), "Budi", "08123456789");
        // The ticket number is filled in only after the server replies, so the test polls the view
        // rather than reading it at once.
        waitFor(() -> text(ticket, R.id.textview_view_tiket_nomor).equals("A-001"));
        assertEquals("Teller", text(ticket, R.id.textview_view_tiket_layanan));
        assertEquals("Budi", text(ticket, R.id.textview_view_tiket_nama));
        // The number typed as 08123456789 is expected in the server's list for the day as
        // 628123456789, with the leading 0 replaced by 62.
        assertTrue(get("/antrian/" + TENANT + "/1").contains("\"mobile_no\":\"628123456789\""));
        // The SMS shadow keeps the last message sent. That message must go to the same 62 form of
        // the number and carry the ticket number.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("628123456789", sms.getDestinationAddress());
        assertTrue(sms.getText().contains("A-001"));
    }

    @Test
    public void secondTicketForTheSamePhoneIsRefusedWithTheHeldOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_sms", true).apply();
        takeTicket("1", "628123456789", "Budi");
        // Typed without its 0, 8123456789 must still meet the held 628123456789. The server's
        // check compares mobile_no exactly, so both forms have to reach it as the same string.
        ViewTiket ticket = takeTicket(ticketForm(), "Budi", "8123456789");
        waitFor(() -> text(ticket, R.id.textview_view_tiket_nomor).equals("A-001"));
        // Instead of a new number, the screen shows the held ticket's number together with the
        // server's refusal text.
        assertEquals("Nomor ini sudah memiliki tiket A-001", text(ticket, R.id.textview_view_tiket_pesan));
        // A refused ticket sends no SMS, so the shadow's last message stays null.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void ticketFormRefreshesTheTabAndChecksNameAndPrinter() throws Exception {
        View teller = page(queues(), 0);
        takeTicket("1", "628111", "Sari");
        teller.findViewById(R.id.linearlayout_2_ambil_tiket).performClick();
        // A ticket taken after the tab was drawn moves the next number from A-001 to A-002. The
        // test waits for the tab to show the new number before it looks for the form.
        waitFor(() -> text(teller, R.id.textview_2_no_ambil_tiket).equals("A-002"));
        Intent next = nextScreen();
        assertEquals(AmbilTiket.class.getName(), next.getComponent().getClassName());
        AmbilTiket form = start(AmbilTiket.class, next);
        // Submitting with an empty name must set the required-field error on the name box and open
        // no further screen.
        form.findViewById(R.id.button_3_ambil_tiket).performClick();
        assertEquals(app().getString(R.string.harus_diisi),
                ((EditText) form.findViewById(R.id.edittext_3_nama_pengantri)).getError().toString());
        assertNull(nextScreen());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_printer", true).apply();
        // With the printer setting on, a fresh form built from the same intent must go straight to
        // the printer setting screen and finish itself, before any input.
        AmbilTiket printing = start(AmbilTiket.class, form.getIntent());
        assertEquals(Main_Activity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(printing.isFinishing());
    }

    @Test
    public void lateNoticeIsBroadcastAndSpoken() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // Subscribes before the notice is sent. The topic is the one the server publishes a
        // service's messages to: 0/<tenant key>/<service id>.
        listen("0/" + TENANT + "/1", heard);
        View teller = page(queues(), 0);
        teller.findViewById(R.id.imagebutton_broadcast).performClick();
        // The broadcast button opens a dialog, and its late-notice button leads to SebarInfo.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_terlambat).performClick();
        Intent notice = nextScreen();
        assertEquals(SebarInfo.class.getName(), notice.getComponent().getClassName());
        SebarInfo screen = start(SebarInfo.class, notice);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not report readiness on its own, so calling onInit with SUCCESS
        // stands in for the engine finishing its start-up.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        screen.findViewById(R.id.button_sebarkan).performClick();
        // The first tap, with no minutes chosen, must be refused with this toast.
        assertEquals(" Waktu keterlabatan tidak boleh kosong ", ShadowToast.getTextOfLatestToast());
        NumberPicker menit = (NumberPicker) screen.findViewById(R.id.numberpicker_menit);
        // NumberPicker.setValue does not notify its change listener. The listener is therefore
        // called directly, as a user scroll would call it, going from 0 to 15 minutes.
        shadowOf(menit).getOnValueChangeListener().onValueChange(menit, 0, 15);
        screen.findViewById(R.id.button_sebarkan).performClick();
        // Waits up to ten seconds for the broker to deliver. The server sends a notice in the
        // shape of an error reply, so the sentence sits under Message.
        String message = heard.poll(10, TimeUnit.SECONDS);
        assertEquals("Mohon maaf, terjadi keterlambatan layanan Teller selama 15 menit. Kami mohon maaf atas hal ini.",
                new JSONObject(message).getString("Message"));
        assertTrue(shadowOf(speech).getLastSpokenText().contains("15 menit"));
    }

    @Test
    public void queueListShowsTicketsAndCallsByLongPress() throws Exception {
        takeTicket("1", "628111", "Budi");
        takeTicket("1", "628222", "Sari");
        callElsewhere("1");
        List<ShadowMediaPlayer> played = sounds();
        MainActivity queues = queues();
        live();
        View teller = page(queues, 0);
        teller.findViewById(R.id.linear_layout_mengantri).performClick();
        Intent list = nextScreen();
        assertEquals(LihatAntrian.class.getName(), list.getComponent().getClassName());
        LihatAntrian screen = start(LihatAntrian.class, list);
        ListView rows = (ListView) screen.findViewById(R.id.listView_antrian);
        waitFor(() -> rows.getAdapter() != null);
        // Both tickets are counted whatever their status, because the server's list for the day
        // filters by date only.
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the second ticket in calling order: walk-ins share an empty hour, so the server
        // orders them by sequence.
        View sari = rows.getAdapter().getView(1, null, rows);
        assertEquals("A-002", text(sari, R.id.textView_no_antrian));
        // Sari was given no note, and in that case the server leaves catatan out, so the row shows
        // "-".
        assertEquals("Catatan: -", text(sari, R.id.textView_note));
        // A long press, not a tap, opens the popup with the call button.
        sari.performLongClick();
        Intent popup = nextScreen();
        assertEquals(PopUpTransferPanggil.class.getName(), popup.getComponent().getClassName());
        int before = updates();
        // Calling from the popup must speak Sari's name and the service, play a single tingtong,
        // and leave the teller tab showing A-002 as the current number.
        start(PopUpTransferPanggil.class, popup).findViewById(R.id.button_panggil).performClick();
        assertEquals("Atas nama… Sari… silahkan menuju… Teller", spoken());
        ended(queues, teller, before);
        assertEquals(List.of("tingtong"), names(played));
        assertEquals("A-002", text(teller, R.id.textview_2_no_saat_ini));
    }
}
