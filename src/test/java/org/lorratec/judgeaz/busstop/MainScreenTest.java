/*
 * Drives the main screen's views and checks that taps reach the tracking service and that the
 * service's state comes back to the screen. Before each test, route 11 is downloaded with built-in
 * speech and tracking is started through Tracking, so gpsstate is already true. The route tests
 * then feed two fixes 5 s apart heading north, which place the bus between Рынок and Театр.
 * Tracking.fix posts each fix and then idles, so the screen can be read right after it.
 */
package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The main screen: its buttons and lists reach BusService, and the service's broadcasts show on it. */
public class MainScreenTest extends AppTest {
    @Before
    public void start() throws Exception {
        // Voice -1 means built-in speech, so what is announced can be read back from the
        // text-to-speech shadow instead of a sound file.
        Tracking.download("11", "-1");
        Tracking.start();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pauseAndStopButtonsReachTheServiceAndTheScreenFollows() throws Exception {
        main.findViewById(R.id.bPause).performClick();
        // The click reaches the service asynchronously, so the test waits for the label to change
        // to the resume text before it reads gpsstate. The second click turns gpsstate back on.
        Host.await(() -> main.getString(R.string.main_resume).equals(text(R.id.bPause)));
        assertFalse(Host.prefs().getBoolean("gpsstate", true));
        main.findViewById(R.id.bPause).performClick();
        Host.await(() -> Host.prefs().getBoolean("gpsstate", false));
        main.findViewById(R.id.bStop).performClick();
        Host.await(() -> main.findViewById(R.id.bStart).isEnabled());
        assertEquals(main.getString(R.string.main_idle), text(R.id.tvStatus));
        assertFalse(main.findViewById(R.id.bStop).isEnabled());
    }

    @Test
    public void theFoundRouteShowsWithItsNextStop() throws Exception {
        Tracking.fix(56.8545, 35.9);
        Tracking.fix(56.8555, 35.9);
        assertEquals(main.getString(R.string.main_next, "Театр"), text(R.id.tvNext));
        assertEquals(main.getString(R.string.main_stop_now, "Рынок"), text(R.id.tvStop));
        // There are four rows, one per stop of route 11. The checked row 1 is the current stop
        // Рынок, and Театр follows at row 2.
        assertEquals(4, ((ListView) main.findViewById(R.id.lvStops)).getAdapter().getCount());
        assertEquals(1, ((ListView) main.findViewById(R.id.lvStops)).getCheckedItemPosition());
        assertEquals(main.getString(R.string.main_tracking), text(R.id.tvStatus));
    }

    @Test
    public void stopAndPhraseTapsAreAnnounced() throws Exception {
        Tracking.fix(56.8545, 35.9);
        Tracking.fix(56.8555, 35.9);
        ListView stops = main.findViewById(R.id.lvStops);
        // Row 3 is the last stop, Парк. Host.idle lets the queued speech run before the spoken
        // list is read.
        stops.performItemClick(null, 3, 3);
        Host.idle();
        assertEquals("Парк", Tracking.spoken().get(Tracking.spoken().size() - 1));
        ListView phrases = main.findViewById(R.id.lvPhrases);
        assertEquals(1, phrases.getAdapter().getCount());
        phrases.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Оплатите проезд", Tracking.spoken().get(Tracking.spoken().size() - 1));
    }

    @Test
    public void aChangedSettingRestartsTracking() throws Exception {
        // A true preference_change flag, followed by pausing and resuming the screen, is expected
        // to stop tracking, clear the flag and open the account screen.
        Host.prefs().edit().putBoolean("preference_change", true).commit();
        Host.mainScreen.pause().resume();
        Host.await(() -> !Host.prefs().getBoolean("gpsstate", true));
        assertFalse(Host.prefs().getBoolean("preference_change", true));
        Host.await(() -> Host.open(UserActivity.class) != null);
    }
}
