package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start and each screen opening through the app's own classes. */
public class ScreensTest extends AppTest {

    @Test
    public void startStoresTheDeviceAndBringsTheServiceUp() {
        assertEquals(main.getString(R.string.notif_ready),
                shadowOf(Host.service).getLastForegroundNotification().extras.getString("android.text"));
        assertFalse(Host.prefs().getString("deviceid", "").isEmpty());
        assertEquals("1.0", Host.prefs().getString("versionname", ""));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    private PrefActivity openSettings() {
        shadowOf(main).clickMenuItem(1);
        return Host.open(PrefActivity.class);
    }

    @Test
    public void settingsShowTheVersionAndEnableTheChainStepByStep() {
        Host.prefs().edit().putString("userid", "1000").putString("iclang", "ru").putString("iccity", "").commit();
        PrefActivity settings = openSettings();
        PreferenceScreen screen = ((PrefActivity.SettingsFragment) settings.getFragmentManager().findFragmentByTag("fr")).getPreferenceScreen();
        assertEquals("Версия 1.0 (1)", screen.findPreference("version").getSummary());
        assertTrue(screen.findPreference("iccity").isEnabled());
        assertFalse(screen.findPreference("icroute").isEnabled());
        assertFalse(screen.findPreference("icvoice").isEnabled());
    }

    @Test
    public void theLanguageListShowsTheRowsOfItsFile() throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput("langs", 0)) {
            out.write("{\"items\":[{\"val\":\"ru\",\"term\":\"Русский\"},{\"val\":\"en\",\"term\":\"English\"}],\"crc\":\"1\"}".getBytes("UTF-8"));
        }
        Host.prefs().edit().putString("userid", "1000").commit();
        PrefActivity settings = openSettings();
        PreferenceScreen screen = ((PrefActivity.SettingsFragment) settings.getFragmentManager().findFragmentByTag("fr")).getPreferenceScreen();
        screen.findPreference("iclang").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("iclang"));
        FindListActivity list = Host.open(FindListActivity.class);
        ListView rows = list.findViewById(R.id.lv_crv);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Русский", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void theAccountScreenShowsTheStoredUserId() {
        Host.prefs().edit().putString("userid", "1234").commit();
        shadowOf(main).clickMenuItem(2);
        UserActivity account = Host.open(UserActivity.class);
        assertEquals(main.getString(R.string.user_idlog, "1234"), ((TextView) account.findViewById(R.id.tvUserid)).getText().toString());
    }

    @Test
    public void theHiddenActivityShowsAMessageDialog() {
        Robolectric.buildActivity(HidenActivity.class, new Intent(Host.app(), HidenActivity.class)
                .setAction("org.lorratec.judgeaz.busstoptoast").putExtra("value", "Проверка")).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Проверка", shadowOf(dialog).getMessage().toString());
    }
}
