/*
 * Checks the app's first start and how its other screens come up, each reached through the app's
 * own activities and helpers. The start test only reads the state that AppTest's setup left: the
 * foreground notification, the stored device id and version name, and the location permission the
 * main screen asked for. The other tests first seed preferences or a file, then open the screen
 * and read what it shows.
 */
package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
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

    @Test
    public void settingsShowTheVersionAndEnableTheChainStepByStep() {
        // With a user, a language and an empty city, the city choice is enabled while route and
        // voice are not: each step of the chain waits for the one before it to have a value.
        Host.prefs().edit().putString("userid", "1000").putString("iclang", "ru").putString("iccity", "").commit();
        PreferenceScreen screen = new Lists(main).settings();
        assertEquals("Версия 1.0 (1)", screen.findPreference("version").getSummary());
        assertTrue(screen.findPreference("iccity").isEnabled());
        assertFalse(screen.findPreference("icroute").isEnabled());
        assertFalse(screen.findPreference("icvoice").isEnabled());
    }

    @Test
    public void theLanguageListShowsTheRowsOfItsFile() throws Exception {
        // The language list is read from the file langs in the app's files directory. Writing it
        // with two items first fixes the rows the test can expect: two, with ru named Русский.
        try (FileOutputStream out = Host.app().openFileOutput("langs", 0)) {
            out.write("{\"items\":[{\"val\":\"ru\",\"term\":\"Русский\"},{\"val\":\"en\",\"term\":\"English\"}],\"crc\":\"1\"}".getBytes("UTF-8"));
        }
        Host.prefs().edit().putString("userid", "1000").commit();
        FindListActivity list = new Lists(main).open("iclang");
        assertEquals(2, Lists.rows(list).getAdapter().getCount());
        assertEquals("Русский", Lists.row(list, "ru").get("name"));
    }

    @Test
    public void theAccountScreenShowsTheStoredUserId() {
        Host.prefs().edit().putString("userid", "1234").commit();
        // Menu item 2 starts the account activity, which Host.open then reaches so its user id
        // text can be read.
        shadowOf(main).clickMenuItem(2);
        UserActivity account = Host.open(UserActivity.class);
        assertEquals(main.getString(R.string.user_idlog, "1234"), ((TextView) account.findViewById(R.id.tvUserid)).getText().toString());
    }

    @Test
    public void theHiddenActivityShowsAMessageDialog() {
        // The action and the value extra are what make the activity show its dialog. setup() takes
        // it through resume, so the dialog is already showing when it is fetched.
        Robolectric.buildActivity(HidenActivity.class, new Intent(Host.app(), HidenActivity.class)
                .setAction("org.lorratec.judgeaz.busstoptoast").putExtra("value", "Проверка")).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Проверка", shadowOf(dialog).getMessage().toString());
    }
}
