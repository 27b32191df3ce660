/*
 * Covers the reservation flows: booking a day (ReservasiHari) or an hour (ReservasiJam), the
 * ticket screen TiketReservasi, the pickers' tap-through lists, cancellation and an already-held
 * reservation. Bookings are either placed straight on the server with book() or through a screen's
 * form with order(). After the order is placed, the started intent's extras are checked before the
 * next screen is launched from that same intent by open() or start(). The dates the tests depend
 * on are computed from the current clock, so the expected ticket numbers count only the bookings
 * made inside each test.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/** Day and hour reservations, the reservation ticket, an existing reservation. */
public class ReservationTest extends AppTest {
    /**
     * The ISO yyyy-MM-dd date of the day after the class loads, compared against the set_tanggal
     * extras and used as the default booking day.
     */
    static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /**
     * Builds the booking JSON by joining the caller's strings in as they are, always under the
     * name Ani, posts it to /hari/book or /jam/book, and returns Data.nomor_antrian from the
     * reply.
     */
    private static String book(String kind, String layanan, String tanggal, String jam, String phone) throws Exception {
        return new JSONObject(post("/" + kind + "/book", "{\"tenant\":\"" + TENANT + "\",\"layanan\":\"" + layanan
                + "\",\"tanggal\":\"" + tanggal + "\",\"jam\":\"" + jam + "\",\"mobile_no\":\"" + phone
                + "\",\"nama\":\"Ani\"}")).getJSONObject("Data").getString("nomor_antrian");
    }

    /**
     * Takes the next started activity intent, fails unless it targets the given class, then
     * launches that class with the intent so its extras reach the new screen.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen) {
        Intent next = nextScreen();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /**
     * Fills the name and phone fields with fixed values and presses order; the phone "081234567"
     * must come back in the ticket intent as "6281234567", with the leading 0 replaced by 62.
     */
    private static void order(android.app.Activity screen, int nama, int phone, int pesan) {
        ((EditText) screen.findViewById(nama)).setText("Ani");
        ((EditText) screen.findViewById(phone)).setText("081234567");
        screen.findViewById(pesan).performClick();
    }

    /**
     * Sends a down event and an up event 10 ms apart at point (5,5) with the same down time, which
     * the picker takes as a tap rather than a scroll.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void dayIsReservedAndItsTicketShown() throws Exception {
        // The SMS permission is granted before the order so sending the ticket text does not stop
        // the flow.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        tab(queues(), 1).findViewById(R.id.relativelayout_2_booking).performClick();
        ReservasiHari screen = open(ReservasiHari.class);
        NumberPicker days = (NumberPicker) screen.findViewById(R.id.numberPicker);
        waitFor(() -> days.getDisplayedValues() != null && text(screen, R.id.textview_reservasi_nomor_berikut).equals("B-001"));
        // The day picker offers seven days.
        assertEquals(7, days.getDisplayedValues().length);
        order(screen, R.id.edittext_reservasi_hari_nama, R.id.edittext_reservasi_hari_no_telp, R.id.linearlayout_reservasi_hari_pesan);
        Intent[] ticket = new Intent[1];
        // A one-slot array lets the lambda store the intent it polled, since a lambda cannot
        // assign a local variable.
        waitFor(() -> (ticket[0] = nextScreen()) != null);
        assertEquals(TiketReservasi.class.getName(), ticket[0].getComponent().getClassName());
        assertEquals("B-001", ticket[0].getStringExtra("tiket"));
        assertEquals(TOMORROW, ticket[0].getStringExtra("set_tanggal"));
        assertEquals("6281234567", ticket[0].getStringExtra("mobile_no"));
        TiketReservasi shown = start(TiketReservasi.class, ticket[0]);
        waitFor(() -> text(shown, R.id.textview_tiket_reservasi_nama_tenant).equals("Toko Maju"));
        assertEquals("B-001", text(shown, R.id.textview_tiket_reservasi_nomor));
        assertEquals(ticket[0].getStringExtra("kode_booking"), text(shown, R.id.textview_kode_booking_tiket));
    }

    @Test
    public void dayPickerTapListsTheDaysAndOpensTheChosenOne() throws Exception {
        // One booking two days ahead makes that day's row show a count of 1 and its next number
        // B-002.
        book("hari", "2", LocalDate.now().plusDays(2).toString(), "", "62811");
        ReservasiHari screen = start(ReservasiHari.class, intent(ReservasiHari.class).putExtra("book_mode", "1")
                .putExtra("api_key", TENANT).putExtra("id_layanan", "2").putExtra("nama_layanan", "Customer Service"));
        NumberPicker days = (NumberPicker) screen.findViewById(R.id.numberPicker);
        waitFor(() -> days.getDisplayedValues() != null);
        tap(days);
        Intent all = nextScreen();
        assertEquals(ListBookingHariAll.class.getName(), all.getComponent().getClassName());
        List<Runnable> running = new ArrayList<>();
        // The paused AsyncTask executor is swapped for a list, so the tasks the activity starts
        // can be run only after it is destroyed; the executor is reset to the default before the
        // tasks run.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ListBookingHariAll closed = Robolectric.buildActivity(ListBookingHariAll.class, all).setup().destroy().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // A list screen that was already destroyed when its loads finished must not receive an
        // adapter.
        assertNull(((ListView) closed.findViewById(R.id.listView_antrian)).getAdapter());
        ListBookingHariAll list = start(ListBookingHariAll.class, all);
        ListView rows = (ListView) list.findViewById(R.id.listView_antrian);
        waitFor(() -> rows.getAdapter() != null);
        // Row 1 is the second day offered, two days ahead, which holds the one booking.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("1", text(second, R.id.textview_list_antrian_hari_jumlah_antrian));
        second.findViewById(R.id.relative_layout_list_hari_all).performClick();
        ReservasiHari chosen = open(ReservasiHari.class);
        NumberPicker chosenDays = (NumberPicker) chosen.findViewById(R.id.numberPicker);
        waitFor(() -> chosenDays.getDisplayedValues() != null && text(chosen, R.id.textview_reservasi_nomor_berikut).equals("B-002"));
        // Picker value 1 points at the chosen day because index 0 is tomorrow.
        assertEquals(1, chosenDays.getValue());
        chosen.findViewById(R.id.relativeLayout6).performClick();
        LihatBookingHari bookings = open(LihatBookingHari.class);
        ListView booked = (ListView) bookings.findViewById(R.id.listView_antrian);
        waitFor(() -> booked.getAdapter() != null && booked.getAdapter().getCount() == 1);
        assertEquals("Ani", text(booked.getAdapter().getView(0, null, booked), R.id.textView_list_antrian_nama));
    }

    @Test
    public void hourIsReservedAndItsTicketShown() throws Exception {
        tab(queues(), 2).findViewById(R.id.relativelayout_2_booking).performClick();
        ReservasiJam screen = open(ReservasiJam.class);
        NumberPicker hours = (NumberPicker) screen.findViewById(R.id.numberpicker_jam2);
        // A fresh hour booking starts at C-0001, and the hour picker's first entry is 00:00.
        waitFor(() -> hours.getDisplayedValues() != null && text(screen, R.id.textview_reservasi_jam_nomor_berikut).equals("C-0001"));
        assertEquals("00:00", hours.getDisplayedValues()[0]);
        order(screen, R.id.edittext_reservasi_jam_nama, R.id.edittext_reservasi_jam_no_telp, R.id.linearlayout_reservasi_jam_pesan);
        Intent[] ticket = new Intent[1];
        waitFor(() -> (ticket[0] = nextScreen()) != null);
        assertEquals(TiketReservasi.class.getName(), ticket[0].getComponent().getClassName());
        assertEquals("C-0001", ticket[0].getStringExtra("tiket"));
        assertEquals("00:00", ticket[0].getStringExtra("set_jam"));
        assertEquals(TOMORROW, ticket[0].getStringExtra("set_tanggal"));
    }

    @Test
    public void hourTakenTodayIsListedAndCalledByTap() throws Exception {
        View konsultasi = tab(queues(), 2);
        // The take-ticket button on tab 2 opens ReservasiHari for the same day, whose picker
        // begins at the current hour.
        konsultasi.findViewById(R.id.linearlayout_2_ambil_tiket).performClick();
        ReservasiHari today = open(ReservasiHari.class);
        NumberPicker hours = (NumberPicker) today.findViewById(R.id.numberPicker);
        String now = String.format("%02d:00", LocalTime.now().getHour());
        waitFor(() -> hours.getDisplayedValues() != null);
        assertEquals(now, hours.getDisplayedValues()[0]);
        // Nine bookings at the current hour make the form's order the tenth; at hour 14 the
        // expected number is "C-" + "14" + "10" = C-1410.
        for (int i = 1; i < 10; i++) {
            book("jam", "3", LocalDate.now().toString(), now, "6281" + i);
        }
        order(today, R.id.edittext_reservasi_hari_nama, R.id.edittext_reservasi_hari_no_telp, R.id.linearlayout_reservasi_hari_pesan);
        String number = "C-" + now.substring(0, 2) + "10";
        waitFor(() -> get("/jam/list/" + TENANT + "/3/" + LocalDate.now()).contains(number));
        konsultasi.findViewById(R.id.linear_layout_mengantri).performClick();
        Intent list = nextScreen();
        // Other screens may start first, so intents are skipped until the LihatBookingJam one.
        while (!list.getComponent().getClassName().equals(LihatBookingJam.class.getName())) {
            list = nextScreen();
        }
        LihatBookingJam screen = start(LihatBookingJam.class, list);
        ExpandableListView groups = (ExpandableListView) screen.findViewById(R.id.listView_antrian_jam);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        int hour = Integer.parseInt(now.substring(0, 2));
        // Groups are indexed by hour and child 9 is the tenth booking of that hour, the one placed
        // through the form.
        View booking = groups.getExpandableListAdapter().getChildView(hour, 9, true, null, groups);
        assertEquals(number, text(booking, R.id.textView_no_antrian));
        booking.performClick();
        // Clicking the row must make that ticket the service's last call on the server.
        waitFor(() -> new JSONObject(get("/status/" + TENANT + "/3")).getJSONObject("Data")
                .getString("last_call").equals(number));
    }

    @Test
    public void reservationTicketIsSentBySmsAndCancelled() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // The SMS setting is switched on so the ticket screen sends the text on opening.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_sms", true).apply();
        String tiket = book("hari", "2", TOMORROW, "", "6281234567");
        TiketReservasi screen = start(TiketReservasi.class, intent(TiketReservasi.class).putExtra("api_key", TENANT)
                .putExtra("tiket", tiket).putExtra("id_layanan", "2").putExtra("set_tanggal", TOMORROW)
                .putExtra("mobile_no", "6281234567").putExtra("sudah_reservasi", false).putExtra("kode_booking", "K1")
                .putExtra("nama_layanan", "Customer Service").putExtra("nama", "Ani"));
        waitFor(() -> text(screen, R.id.textview_tiket_reservasi_nomor).equals("B-001"));
        // The SMS joins the number, the date and the booking code from the extras.
        assertEquals("Nomor antrian Anda B-001 pada " + TOMORROW + ". Kode booking: K1",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        screen.findViewById(R.id.button_tiket_reservasi_batal).performClick();
        // The intent started by the first cancel click is discarded; the second click's intent
        // must open CancelTiket.
        nextScreen();
        screen.findViewById(R.id.button_tiket_reservasi_batal).performClick();
        CancelTiket cancel = open(CancelTiket.class);
        assertEquals("B-001", cancel.getIntent().getStringExtra("tiket_lengkap"));
        cancel.findViewById(R.id.button_6_1_ya).performClick();
        // Confirming must finish both the ticket screen and the cancel screen and remove B-001
        // from that day's list on the server.
        waitFor(screen::isFinishing);
        assertTrue(cancel.isFinishing());
        assertFalse(get("/hari/list/" + TENANT + "/2/" + TOMORROW).contains("B-001"));
    }

    @Test
    public void existingReservationOpensItsTicket() {
        PunyaTiket screen = start(PunyaTiket.class, intent(PunyaTiket.class).putExtra("api_key", TENANT)
                .putExtra("id_layanan", "2").putExtra("tiket", "B-001").putExtra("set_tanggal", "2026-12-21")
                .putExtra("tanggal_request", "2026-12-17T10:15:00+07:00").putExtra("mobile_no", "6281234567"));
        // The reserved date 2026-12-21 is shown as "Senin, 21-12-2026" after the fixed
        // sudah_reservasi text.
        assertEquals(app().getString(R.string.sudah_reservasi) + " pada Senin, 21-12-2026. ", text(screen, R.id.textView13));
        screen.findViewById(R.id.button_6_1_ya).performClick();
        Intent ticket = nextScreen();
        assertEquals(TiketReservasi.class.getName(), ticket.getComponent().getClassName());
        // Confirming opens the ticket with sudah_reservasi set, so it is shown as an existing
        // reservation.
        assertTrue(ticket.getBooleanExtra("sudah_reservasi", false));
        assertEquals("B-001", ticket.getStringExtra("tiket"));
    }
}
