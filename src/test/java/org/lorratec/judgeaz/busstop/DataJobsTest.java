/*
 * Walks the settings and list screens through Lists to sign up, sign in and download languages,
 * cities, routes and voices from the HTTP server Host starts. Each test then checks the files
 * written under the app's files directory, the chosen preferences and the list rows. Each download
 * is tapped in a list and awaited until its row reports downloaded, and each choice returns a
 * result to the settings screen. Two tests download two routes that share voice files and check
 * that deleting one route or voice removes only the files the other does not use.
 */
package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.SearchView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Sign-up, sign-in and the list screens' downloads, against the server stand-in. */
public class DataJobsTest extends AppTest {
    /**
     * A fresh helper for each test, bound to that test's main screen.
     */
    private Lists lists;

    @Before
    public void start() {
        lists = new Lists(main);
    }

    /**
     * Paths are relative to the app's files directory.
     */
    private static boolean exists(String path) {
        return new File(Host.app().getFilesDir(), path).exists();
    }

    @Test
    public void settingsSignUpAndThenSignIn() throws Exception {
        lists.signUp();
        // Sign-up stores the id but no cabinet URL. Opening settings again signs in, which stores
        // the format and the pay link.
        assertEquals("1000", Host.prefs().getString("userid", ""));
        assertEquals("", Host.prefs().getString("userurl", ""));
        lists.settings();
        // "first" is only a marker default: the await passes once any format value is stored.
        Host.await(() -> !Host.prefs().getString("format", "first").equals("first"));
        assertEquals("http://api.busstop.example/pay?id=1000", Host.prefs().getString("userpay", ""));
    }

    @Test
    public void theLanguageListOffersItsUpdateAndADownloadedLanguageIsChosen() throws Exception {
        FindListActivity langs = lists.walk();
        // After the update, the language list holds two languages.
        assertEquals(2, Lists.rows(langs).getAdapter().getCount());
        Lists.download(langs, "ru");
        // The city list of language ru is stored as citys_ru.
        assertTrue(exists("citys_ru"));
        lists.choose(langs, "ru");
        assertEquals("ru", Host.prefs().getString("iclang", ""));
        assertEquals("Русский", Host.prefs().getString("iclangvalue", ""));
    }

    @Test
    public void aCityDownloadFetchesItsRoutes() throws Exception {
        FindListActivity cities = lists.walk("ru");
        Lists.download(cities, "1");
        // Routes are stored per language and city: routes_ru_1.
        assertTrue(exists("routes_ru_1"));
        lists.choose(cities, "1");
        assertEquals("1", Host.prefs().getString("iccity", ""));
    }

    @Test
    public void aRouteDownloadFetchesItsStopsAndVoices() throws Exception {
        FindListActivity routes = lists.walk("ru", "1");
        // A route row's name joins its number and its type.
        assertEquals("5, Автобус", Lists.row(routes, "11").get("name"));
        Lists.download(routes, "11");
        // A route download stores both its stops and its voice list, each named by language, city
        // and route.
        assertTrue(exists("stations_ru_1_11"));
        assertTrue(exists("voices_ru_1_11"));
        lists.choose(routes, "11");
        assertEquals("11", Host.prefs().getString("icroute", ""));
    }

    @Test
    public void aVoiceDownloadFetchesEverySoundFile() throws Exception {
        FindListActivity voices = lists.walk("ru", "1", "11");
        // Row -1 counts as downloaded without any download.
        assertEquals(true, Lists.row(voices, "-1").get("downloaded"));
        Lists.download(voices, "101");
        assertEquals(8, new File(Host.app().getFilesDir(), "voice/v101").list().length);
        // The voice's checksum is stored under a key naming language, city, route and voice, and
        // must match the row's crc.
        assertEquals(Lists.row(voices, "101").get("crc"), Host.prefs().getString("crcvoices_ru_1_11_101", ""));
        lists.choose(voices, "101");
        assertEquals("101", Host.prefs().getString("icvoice", ""));
        // Choosing a voice raises preference_change, which MainActivity.onResume uses to restart a
        // running service.
        assertTrue(Host.prefs().getBoolean("preference_change", false));
    }

    @Test
    public void searchTextAndTheDownloadedOnlyToggleFilterTheList() throws Exception {
        lists.signUp();
        FindListActivity langs = lists.open("iclang");
        Host.await(() -> Lists.updateOffered(langs));
        SearchView search = (SearchView) ((android.view.Menu) ReflectionHelpers.getField(langs, "optionsMenu"))
                .findItem(R.id.fm_search).getActionView();
        // The search narrows the rows: "ру" leaves only ru. Clearing the query and switching on
        // the downloaded-only filter leaves only en, the one language downloaded in this test.
        search.setQuery("рус", false);
        Host.idle();
        shadowOf(langs).clickMenuItem(R.id.fm_update);
        Host.await(() -> Lists.row(langs, "en") != null);
        search.setQuery("ру", false);
        Host.await(() -> Lists.rows(langs).getAdapter().getCount() == 1 && Lists.row(langs, "ru") != null);
        search.setQuery("", false);
        Lists.download(langs, "en");
        shadowOf(langs).clickMenuItem(R.id.fm_download);
        Host.await(() -> Lists.rows(langs).getAdapter().getCount() == 1 && Lists.row(langs, "en") != null);
    }

    /**
     * Downloads routes 11 and 12 and chooses 12, so the voice list then opened belongs to route
     * 12.
     */
    private void chooseRoute12AfterDownloading11And12() throws Exception {
        FindListActivity routes = lists.walk("ru", "1");
        Lists.download(routes, "11");
        Lists.download(routes, "12");
        lists.choose(routes, "12");
    }

    @Test
    public void deletingARouteKeepsTheSoundFilesOfAnotherRoute() throws Exception {
        chooseRoute12AfterDownloading11And12();
        Lists.download(lists.open("icvoice"), "102");
        // Switches the route straight in the preferences and loads voice 101 for route 11; the
        // checksum key shows when that download has finished.
        Host.prefs().edit().putString("icroute", "11").commit();
        Host.request("loadvoice", "101");
        Host.await(() -> Host.prefs().contains("crcvoices_ru_1_11_101"));
        // Tapping the download icon of a downloaded route deletes it. Its stops and voice 102's
        // files go, while voice 101, used by route 11, keeps its files.
        Lists.tap(lists.open("icroute"), "12", R.id.iv_download);
        assertFalse(exists("stations_ru_1_12"));
        assertFalse(exists("voice/v102/s8.mp3"));
        assertTrue(exists("voice/v101/s1.mp3"));
    }

    @Test
    public void deletingAVoiceKeepsTheSoundFilesThatAnotherRouteUses() throws Exception {
        // Voice 101 is downloaded for both routes. Deleting it under route 11 removes the files
        // only route 11 needs, but keeps station.mp3 and s5.mp3, which the test expects route 12
        // still to use.
        chooseRoute12AfterDownloading11And12();
        Lists.download(lists.open("icvoice"), "101");
        lists.choose(lists.open("icroute"), "11");
        FindListActivity voices = lists.open("icvoice");
        Lists.download(voices, "101");
        Lists.tap(voices, "101", R.id.iv_download);
        assertFalse(exists("voice/v101/s1.mp3"));
        assertFalse(exists("voice/v101/tickets.mp3"));
        assertTrue(exists("voice/v101/station.mp3"));
        assertTrue(exists("voice/v101/s5.mp3"));
    }

    @Test
    public void aChoiceStillCountsAsAChangeAfterTheSettingsScreenTurns() throws Exception {
        lists.signUp();
        ActivityController<PrefActivity> settings = Robolectric.buildActivity(PrefActivity.class).setup();
        // Delivers a language result to the settings screen, then recreates it as a rotation
        // would. The change flag must still be set when the new instance pauses.
        settings.get().onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("id", "ru").putExtra("name", "Русский"));
        settings.recreate();
        settings.pause();
        assertTrue(Host.prefs().getBoolean("preference_change", false));
    }

    @Test
    public void anErrorAnswerShowsItsMessage() throws Exception {
        // User id 999 is unknown to the server, which answers with error 2; the app shows that as
        // a dialog.
        Host.prefs().edit().putString("userid", "999").commit();
        lists.settings();
        Host.await(() -> Host.open(HidenActivity.class) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.err_2), shadowOf(dialog).getMessage().toString());
    }
}
