/*
 * Drives the screens as a user would. settings() opens PrefActivity from the main menu and returns
 * its preference screen, open() clicks a list preference and opens the FindListActivity it starts,
 * and walk() chains these down the KEYS order. Rows are read from the list's adapter as maps;
 * tap() clicks an icon in a row's view and download() waits until that row reports downloaded. The
 * settings field keeps the last PrefActivity opened, and choose() needs it to deliver the list's
 * result, so settings() or open() must be called first.
 */
package org.lorratec.judgeaz.busstop;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.ListView;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/** Walks the settings and list screens as their user does: opens them, taps a row's icons, goes back. */
class Lists {
    /**
     * Order of the chain: language, city, route, voice. walk uses index i to pick the list for the
     * i-th id.
     */
    static final String[] KEYS = {"iclang", "iccity", "icroute", "icvoice"};
    private final MainActivity main;
    private PrefActivity settings;

    Lists(MainActivity main) {
        this.main = main;
    }

    PreferenceScreen settings() {
        shadowOf(main).clickMenuItem(1);
        settings = Host.open(PrefActivity.class);
        // The preferences live in the fragment tagged "fr".
        return ((PrefActivity.SettingsFragment) settings.getFragmentManager().findFragmentByTag("fr")).getPreferenceScreen();
    }

    void signUp() throws Exception {
        settings();
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
    }

    FindListActivity open(String key) {
        PreferenceScreen screen = settings();
        screen.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(screen.findPreference(key));
        return Host.open(FindListActivity.class);
    }

    /** Signs up, then downloads and chooses each id down the chain; returns the next list, open. */
    FindListActivity walk(String... ids) throws Exception {
        signUp();
        // For example, walk("ru", "1"): at i=0 the language list is updated and ru is downloaded
        // and chosen; at i=1 city 1 is downloaded and chosen; at i=2 the route list is returned
        // open. More than three ids would run past KEYS.
        for (int i = 0; ; i++) {
            FindListActivity list = open(KEYS[i]);
            if (i == 0) {
                // Only the language list is updated before use; the ru row appears only after that
                // update.
                Host.await(() -> updateOffered(list));
                shadowOf(list).clickMenuItem(R.id.fm_update);
                Host.await(() -> row(list, "ru") != null);
            }
            if (i == ids.length) return list;
            download(list, ids[i]);
            choose(list, ids[i]);
        }
    }

    static boolean updateOffered(FindListActivity list) {
        // The options menu is a private field, read by reflection; it is null until the menu has
        // been created.
        Menu menu = ReflectionHelpers.getField(list, "optionsMenu");
        return menu != null && menu.findItem(R.id.fm_update).isVisible();
    }

    static ListView rows(FindListActivity list) {
        ListView rows = list.findViewById(R.id.lv_crv);
        // Measuring and laying out makes the list build child views, which tap() clicks. The tall
        // height leaves room for the rows to be built.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        return rows;
    }

    static Map<String, Object> row(FindListActivity list, String id) {
        ListView rows = rows(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Map<String, Object> row = (Map<String, Object>) rows.getAdapter().getItem(i);
            // Ids are compared as strings, whatever type the row holds them as.
            if (row.get("id").toString().equals(id)) return row;
        }
        return null;
    }

    static void tap(FindListActivity list, String id, int viewId) {
        Map<String, Object> row = row(list, id);
        ListView rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches the very same map object. This treats child i as adapter position i, which
            // holds while the list is scrolled to the top.
            if (row == rows.getAdapter().getItem(i)) {
                rows.getChildAt(i).findViewById(viewId).performClick();
            }
        }
    }

    static void download(FindListActivity list, String id) throws Exception {
        tap(list, id, R.id.iv_download);
        Host.await(() -> (Boolean) row(list, id).get("downloaded"));
    }

    /** Checks the row, goes back, and hands the result to the settings screen, which then pauses. */
    void choose(FindListActivity list, String id) {
        tap(list, id, R.id.iv_check);
        list.onBackPressed();
        // The list's result is handed to the settings screen by hand, and the screen is then
        // paused as leaving it would.
        shadowOf(settings).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settings.onPause();
    }
}
