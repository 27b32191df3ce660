/*
 * Covers the tenant screens: the profile with its picture and live status service, the services
 * button that leads to the queue screen, the settings switches, the report link options and
 * logging out. Most tests log in first and then open TenantActivity with the tenant key. The first
 * started intent is discarded with nextScreen() before the intent under test is read.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;

/** Tenant profile, services, settings, report link, log out. */
public class TenantTest extends AppTest {
    /**
     * Opens the tenant profile screen with only the tenant key as its extra.
     */
    private TenantActivity tenant() {
        return start(TenantActivity.class, intent(TenantActivity.class).putExtra("api_key", TENANT));
    }

    @Test
    public void profileShowsTenantPictureAndStartsLiveStatus() throws Exception {
        loggedIn();
        // The stored NAMA preference is removed first, so the shown tenant name has to come from
        // the server.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("NAMA").apply();
        TenantActivity screen = tenant();
        waitFor(() -> text(screen, R.id.textview_1_nama_tenant).equals("Toko Maju"));
        assertEquals("Jl. Merdeka No. 1", text(screen, R.id.textview_1_alamat_1));
        assertEquals("0221234567", text(screen, R.id.textview_1_no_telepon));
        // Opening the profile starts MqttService with the tenant key and "+" as id_layanan.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MqttService.class.getName(), service.getComponent().getClassName());
        assertEquals(TENANT, service.getStringExtra("nama_tenant"));
        assertEquals("+", service.getStringExtra("id_layanan"));
        ImageView picture = (ImageView) screen.findViewById(R.id.imageview_1_profile);
        // The picture counts as loaded once the ImageView holds a PicassoDrawable.
        waitFor(() -> picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void servicesButtonChecksVersionAndOpensQueues() throws Exception {
        loggedIn();
        TenantActivity screen = tenant();
        nextScreen();
        screen.findViewById(R.id.button_1_masuk_layanan).performClick();
        Intent[] main = new Intent[1];
        // The services button leads to MainActivity only after a server round trip, so the wait
        // holds until an intent appears; it must carry the key and the service list.
        waitFor(() -> (main[0] = nextScreen()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals(TENANT, main[0].getStringExtra("api_key"));
        assertTrue(main[0].getStringExtra("data_layanan").contains("Customer Service"));
    }

    @Test
    public void settingsSwitchesAreStoredAndFinishReturnsToLogin() {
        Pengaturan screen = start(Pengaturan.class, intent(Pengaturan.class));
        ((Switch) screen.findViewById(R.id.switch1)).setChecked(true);
        ((Switch) screen.findViewById(R.id.switch_tampilkan_nama)).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("setting_sms", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("setting_tampilkan_nama_pengantri", false));
        // The default of true means this passes only if false is actually stored for the printer
        // setting.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("setting_printer", true));
        // The finish menu item opens the business login screen and closes settings.
        shadowOf(screen).clickMenuItem(R.id.finish);
        assertEquals(MasukBisnis.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportLinkIsCopiedOrOpened() {
        loggedIn();
        TenantActivity screen = tenant();
        nextScreen();
        screen.findViewById(R.id.button_ique_report).performClick();
        Intent option = nextScreen();
        assertEquals(IcoBrowserOption.class.getName(), option.getComponent().getClassName());
        IcoBrowserOption copy = start(IcoBrowserOption.class, option);
        // The copy button puts the report link on the clipboard as its first item, while the open
        // button starts an ACTION_VIEW intent carrying the same link.
        copy.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://report.service.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        IcoBrowserOption open = start(IcoBrowserOption.class, option);
        open.findViewById(R.id.button_buka_browser).performClick();
        Intent browse = nextScreen();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://report.service.example", browse.getDataString());
    }

    @Test
    public void logoutClearsSessionAndStopsLiveStatus() {
        loggedIn();
        TenantActivity screen = tenant();
        nextScreen();
        // Logout clears the session, stops MqttService and returns to the business login screen.
        screen.findViewById(R.id.button_logout).performClick();
        assertFalse(new SessionManager(app()).isLoggedIn());
        assertEquals(MqttService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(MasukBisnis.class.getName(), nextScreen().getComponent().getClassName());
    }
}
