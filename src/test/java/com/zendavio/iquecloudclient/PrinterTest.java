/*
 * Connects a paired printer through the printer settings and checks the ESC/POS bytes that a
 * reservation ticket sends to it. Only printing and the queue number are switched on, so the test
 * covers both a shown line and a hidden one.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zendavio.iquecloudclient.bluetooth_printer_setting.BluetoothService;
import com.zendavio.iquecloudclient.bluetooth_printer_setting.Main_Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/** A paired printer connected in the printer settings prints a reservation ticket. */
public class PrinterTest extends AppTest {
    @Test
    public void connectedPrinterGetsTheTicketInEscPos() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.SEND_SMS);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("POS58");
        // Bonding the shadow device makes it the only row the settings list shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        Main_Activity settings = start(Main_Activity.class, intent(Main_Activity.class));
        ListView devices = (ListView) settings.findViewById(R.id.listview_printer);
        assertEquals("POS58\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        // Tapping the row connects on a worker thread. The label changes once the state message
        // reaches the main looper, which waitFor runs.
        devices.performItemClick(null, 0, 0);
        waitFor(() -> text(settings, R.id.textview_printer_state).equals(app().getString(R.string.printer_connected)));
        assertEquals(BluetoothService.STATE_CONNECTED, Main_Activity.mService.getState());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setting_printer", true)
                .putBoolean("setting_tampilkan_nomor_antrian", true).apply();
        // Set by hand because the ticket header is expected to show this static business name.
        TenantActivity.nama_bisnis = "Toko Maju";
        TiketReservasi ticket = start(TiketReservasi.class, intent(TiketReservasi.class).putExtra("api_key", TENANT)
                .putExtra("tiket", "B-001").putExtra("id_layanan", "2").putExtra("set_tanggal", "2026-12-21")
                .putExtra("mobile_no", "6281234567").putExtra("kode_booking", "K1")
                .putExtra("nama_layanan", "Customer Service").putExtra("nama", "Ani"));
        waitFor(() -> text(ticket, R.id.textview_tiket_reservasi_nomor).equals("B-001"));
        // Reads the bytes written to the device through the shadow socket's output sink.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        while (sink.available() > 0) {
            printed.write(sink.read());
        }
        byte[] bytes = printed.toByteArray();
        // The header comes first: ESC a 1 centres, then GS ! 0x11 doubles the width and height.
        assertArrayEquals(new byte[]{0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11}, java.util.Arrays.copyOf(bytes, 6));
        // ISO-8859-1 maps each byte to one char, so the command bytes can be matched as text.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Toko Maju\n"));
        // 0x22 is the character '"', so this is GS ! 0x22 directly before the number.
        assertTrue(text.contains("\u001d!\"B-001\n\n"));
        // The name setting was left off, so its label must not appear.
        assertTrue(!text.contains("Nama Pengantri"));
        // The ticket ends with ESC J 48, and 48 is the byte '0'.
        assertTrue(text.endsWith("\u001bJ0"));
    }
}
