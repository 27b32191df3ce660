/*
 * Drives the login screen against the stub cloud server: the launcher entry, field errors, a saved
 * session, the overlay permission prompt, the hidden exit screen and start after boot. Each test
 * opens the activity the manifest declares as launcher, so the tests also check that entry point.
 */
package com.zendavio.iquecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Log in, leave single-app mode, start after boot. */
public class LoginTest extends AppTest {
    private MasukBisnis launch() throws Exception {
        // Finds the launcher activity through the package manager instead of naming it. The cast
        // below fails if that activity is not MasukBisnis.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // When several activities are launchers, the first match is taken.
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return (MasukBisnis) start(screen, main.setClassName(app(), launcher.activityInfo.name));
    }

    private void login(MasukBisnis screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.edittext_0_username)).setText(user);
        ((EditText) screen.findViewById(R.id.edittext_0_password)).setText(password);
        screen.findViewById(R.id.button_0_masuk).performClick();
    }

    @Test
    public void launcherShowsLoginFormAndVersion() throws Exception {
        MasukBisnis screen = launch();
        assertNotNull(screen.findViewById(R.id.edittext_0_username));
        assertNotNull(screen.findViewById(R.id.edittext_0_password));
        assertEquals("1.0.1", text(screen, R.id.textview_0_version));
    }

    @Test
    public void loginSavesSessionAndOpensTenant() throws Exception {
        MasukBisnis screen = launch();
        login(screen, "admin", "Raha Sia");
        // The login reply is not immediate, so the test runs the looper until the screen finishes.
        waitFor(screen::isFinishing);
        Intent tenant = nextScreen();
        // The tenant screen receives the tenant key, and the business name is kept in default
        // preferences under NAMA.
        assertEquals(TenantActivity.class.getName(), tenant.getComponent().getClassName());
        assertEquals(TENANT, tenant.getStringExtra("api_key"));
        assertTrue(new SessionManager(app()).isLoggedIn());
        assertEquals("Toko Maju", android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("NAMA", null));
    }

    @Test
    public void loginErrorsMarkTheirField() throws Exception {
        MasukBisnis screen = launch();
        EditText user = (EditText) screen.findViewById(R.id.edittext_0_username);
        EditText password = (EditText) screen.findViewById(R.id.edittext_0_password);
        Button masuk = (Button) screen.findViewById(R.id.button_0_masuk);
        // An empty form marks both fields; this is checked right after the click, with no wait.
        masuk.performClick();
        assertEquals("Harus diisi!", user.getError().toString());
        assertEquals("Harus diisi!", password.getError().toString());
        // Errors are cleared before each attempt so that the waits below see only the new error.
        user.setError(null);
        password.setError(null);
        login(screen, "admin", "salah");
        waitFor(() -> password.getError() != null);
        assertEquals("Kata sandi salah", password.getError().toString());
        // A wrong password marks only the password field.
        assertNull(user.getError());
        password.setError(null);
        login(screen, "siapa", "rahasia");
        waitFor(() -> user.getError() != null);
        assertEquals("Pengguna tidak dikenal", user.getError().toString());
        // None of the failed attempts opened another screen.
        assertNull(nextScreen());
    }

    @Test
    public void savedSessionSkipsLogin() throws Exception {
        // With a session already saved, the screen finishes during setup and opens the tenant
        // screen without any input.
        loggedIn();
        MasukBisnis screen = launch();
        assertTrue(screen.isFinishing());
        assertEquals(TenantActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void declinedOverlayClosesLogin() throws Exception {
        // With overlay permission refused, launching opens the overlay settings, and cancelling
        // that result closes the login screen.
        ShadowSettings.setCanDrawOverlays(false);
        MasukBisnis screen = launch();
        Intent settings = nextScreen();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tenTapsOnLogoOpenExitScreenWhichClosesOnBlankPassword() throws Exception {
        MasukBisnis screen = launch();
        // Nine taps on the logo start nothing; the tenth opens the exit screen. Its OK with an
        // empty password shows a toast and closes it.
        for (int i = 0; i < 9; i++) {
            screen.findViewById(R.id.imageView_icon).performClick();
        }
        assertNull(nextScreen());
        screen.findViewById(R.id.imageView_icon).performClick();
        Intent exit = nextScreen();
        assertEquals(ExitSingleAppMode.class.getName(), exit.getComponent().getClassName());
        ExitSingleAppMode exitScreen = start(ExitSingleAppMode.class, exit);
        exitScreen.findViewById(R.id.button_ok).performClick();
        assertEquals(" Sedang dalam single app mode ", ShadowToast.getTextOfLatestToast());
        assertTrue(exitScreen.isFinishing());
    }

    @Test
    public void bootStartsLogin() {
        // Checks that the manifest routes boot completion to BootReceiver, then calls it directly,
        // which starts the login screen.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName());
        ResolveInfo receiver = app().getPackageManager().queryBroadcastReceivers(boot, 0).get(0);
        assertEquals(BootReceiver.class.getName(), receiver.activityInfo.name);
        new BootReceiver().onReceive(app(), boot);
        assertEquals(MasukBisnis.class.getName(), nextScreen().getComponent().getClassName());
    }
}
