/*
 * Checks the rules the screens share: how a ticket number splits into hour and number, how dates
 * become Indonesian day and month text, and how a chosen hour slot is selected when a booking
 * opens. callPopup long-presses one row built by CustomListAntrian and returns the intent this
 * starts. cancel opens TiketReservasi and returns the CancelTiket intent that its cancel button
 * leads to. The expected date text is rebuilt from the HARI and BULAN tables.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

/** The rules the screens rest on: ticket number splitting, date text, booking selection. */
public class RulesTest extends AppTest {
    /**
     * Sunday comes first so that DayOfWeek value % 7 indexes it: Sunday is 7 % 7 = 0 and gives
     * Minggu, Monday is 1 and gives Senin.
     */
    private static final String[] HARI = {"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"};
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};

    /**
     * Loads a single row for service "3" with the given number, name Ani and fixed phone and
     * status fields, long-presses it and returns the intent that starts.
     */
    private static Intent callPopup(LihatAntrian screen, String nomor) {
        CustomListAntrian rows = new CustomListAntrian(screen, screen);
        rows.updateData(TENANT, "3", new String[]{nomor}, new String[]{"Ani"}, new String[]{"62811"},
                new String[]{"1"}, new String[]{"null"}, "2");
        rows.getView(0, null, null).performLongClick();
        return nextScreen();
    }

    /**
     * Clicks cancel on a ticket for service "3", then skips the started intents until the
     * CancelTiket one, whose extras carry the split number.
     */
    private static Intent cancel(String tiket, String jam) {
        TiketReservasi screen = start(TiketReservasi.class, intent(TiketReservasi.class).putExtra("api_key", TENANT)
                .putExtra("tiket", tiket).putExtra("id_layanan", "3").putExtra("set_tanggal", "2026-12-21")
                .putExtra("mobile_no", "62811").putExtra("set_jam", jam));
        screen.findViewById(R.id.button_tiket_reservasi_batal).performClick();
        Intent cancel = nextScreen();
        while (!cancel.getComponent().getClassName().equals(CancelTiket.class.getName())) {
            cancel = nextScreen();
        }
        return cancel;
    }

    @Test
    public void ticketNumbersSplitIntoHourAndNumber() {
        // The screen is only created, not started, because it only serves as the context for the
        // row adapter.
        LihatAntrian screen = Robolectric.buildActivity(LihatAntrian.class,
                intent(LihatAntrian.class).putExtra("api_key", TENANT).putExtra("book_mode", "0")).create().get();
        // An hour ticket keeps four digits after the prefix: C-0903 gives hour "09" and number "3"
        // with its leading zero dropped, while the three-digit walk-in A-012 gives an empty hour
        // and "12".
        Intent hour = callPopup(screen, "C-0903");
        assertEquals("09", hour.getStringExtra("jam"));
        assertEquals("3", hour.getStringExtra("nomor_antri"));
        Intent walkIn = callPopup(screen, "A-012");
        assertEquals("", walkIn.getStringExtra("jam"));
        assertEquals("12", walkIn.getStringExtra("nomor_antri"));
        // Cancelling passes the same split number and keeps the hour, while a day ticket such as
        // B-012 gives "12" and no jam extra at all.
        Intent hourCancel = cancel("C-0903", "09:00");
        assertEquals("3", hourCancel.getStringExtra("tiket"));
        assertEquals("09:00", hourCancel.getStringExtra("jam"));
        Intent dayCancel = cancel("B-012", "");
        assertEquals("12", dayCancel.getStringExtra("tiket"));
        assertEquals(false, dayCancel.hasExtra("jam"));
    }

    @Test
    public void datesReadAsIndonesianDayAndMonth() throws Exception {
        TiketReservasi ticket = new TiketReservasi();
        // A full timestamp is read by its date part alone, so 2027-01-02T08:00:00+07:00 becomes
        // "Sabtu, 02-01-2027".
        assertEquals("Minggu, 20-12-2026", ticket.tanggalFormatter("2026-12-20"));
        assertEquals("Sabtu, 02-01-2027", ticket.tanggalFormatter("2027-01-02T08:00:00+07:00"));
        ReservasiHari screen = start(ReservasiHari.class, intent(ReservasiHari.class).putExtra("book_mode", "1")
                .putExtra("api_key", TENANT).putExtra("id_layanan", "2"));
        waitFor(() -> ((NumberPicker) screen.findViewById(R.id.numberPicker)).getDisplayedValues() != null);
        screen.findViewById(R.id.relativeLayout6).performClick();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        Intent list = nextScreen();
        // The expected text is rebuilt from tomorrow's date, for example Monday the 5th of January
        // in year Y as "Senin, 5 Januari Y", with the day of month not zero-padded.
        assertEquals(HARI[tomorrow.getDayOfWeek().getValue() % 7] + ", " + tomorrow.getDayOfMonth() + " "
                + BULAN[tomorrow.getMonthValue() - 1] + " " + tomorrow.getYear(), list.getStringExtra("text_tanggal"));
    }

    @Test
    public void chosenHourSlotIsSelectedForBooking() throws Exception {
        String day = LocalDate.now().plusDays(2).toString();
        post("/jam/book", "{\"tenant\":\"" + TENANT + "\",\"layanan\":\"3\",\"tanggal\":\"" + day
                + "\",\"jam\":\"10:00\",\"mobile_no\":\"62811\",\"nama\":\"Ani\"}");
        ReservasiJam screen = start(ReservasiJam.class, intent(ReservasiJam.class).putExtra("api_key", TENANT)
                .putExtra("id_layanan", "3").putExtra("set_tanggal1", day).putExtra("set_jam1", "09:00"));
        NumberPicker hours = (NumberPicker) screen.findViewById(R.id.numberpicker_jam2);
        waitFor(() -> hours.getDisplayedValues() != null);
        // Day picker value 1 is two days ahead, since index 0 is tomorrow, and hour picker value 9
        // matches set_jam1 09:00 because entry n is hour n.
        assertEquals(1, ((NumberPicker) screen.findViewById(R.id.numberpicker_jam)).getValue());
        assertEquals(9, hours.getValue());
        long now = SystemClock.uptimeMillis();
        hours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent slots = nextScreen();
        assertEquals(ListBookingJamAll.class.getName(), slots.getComponent().getClassName());
        ListBookingJamAll list = start(ListBookingJamAll.class, slots);
        ListView rows = (ListView) list.findViewById(R.id.listView_antrian);
        waitFor(() -> rows.getAdapter() != null);
        // Row 10 is the 10:00 slot holding the one booking posted above, so opening it must select
        // hour 10 with next number C-1002 and a count of 1.
        View ten = rows.getAdapter().getView(10, null, rows);
        assertEquals("10:00", text(ten, R.id.textview_list_antrian_hari_tanggal));
        assertEquals("1", text(ten, R.id.textview_list_antrian_hari_jumlah_antrian));
        ten.findViewById(R.id.relative_layout_list_hari_all).performClick();
        Intent chosen = nextScreen();
        assertEquals(ReservasiJam.class.getName(), chosen.getComponent().getClassName());
        ReservasiJam booking = start(ReservasiJam.class, chosen);
        NumberPicker chosenHours = (NumberPicker) booking.findViewById(R.id.numberpicker_jam2);
        waitFor(() -> chosenHours.getDisplayedValues() != null
                && text(booking, R.id.textview_reservasi_jam_nomor_berikut).equals("C-1002"));
        assertEquals(10, chosenHours.getValue());
        assertEquals("1", text(booking, R.id.textview_reservasi_jam_jumlah_antrian));
    }
}
