/*
 * Checks BusService's tracking end to end. The licence check comes first; then, with route 11
 * (four stops running north along longitude 35.9) or the loop route 12 ready, GPS fixes find the
 * direction and move the current and next stop. The tests check what is spoken, what the
 * notifications show and what is stored in preferences. Fixes go through Tracking.fix, which by
 * default spaces them 5000 ms apart at 10 m accuracy. Results are read from the text-to-speech
 * shadow, from notifications 9076 (status) and 9077 (pay notice), from shared preferences and, by
 * reflection, from service fields.
 */
package org.lorratec.judgeaz.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Tracking in BusService: the licence check, and behind it the route, its announcements and phrases. */
public class TrackingJobsTest extends AppTest {

    /**
     * Gives the text of the notification posted under this id, or null when none is posted, so a
     * test can wait for it to appear.
     */
    private static String notification(int id) {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString("android.text");
    }

    private static String lastSpoken() {
        List<String> spoken = Tracking.spoken();
        return spoken.isEmpty() ? null : spoken.get(spoken.size() - 1);
    }

    /** Route 11 forward, found between its stops 2 (Рынок) and 3 (Театр). */
    private void findRoute11(String voice) throws Exception {
        Tracking.download("11", voice);
        Tracking.start();
        Tracking.fix(56.8545, 35.9);
        Tracking.fix(56.8555, 35.9);
    }

    @Test
    public void theLicenceCheckOpensTheAccountAndThenThePayNotice() throws Exception {
        // This test signs up but downloads no route, so startservice gets only as far as the
        // licence check. The first refusal opens the account screen with no pay notice. The second
        // refusal posts need_pay with 0 days and opens the account again, and gpsstate and
        // startservice both stay false.
        Host.request("signnew", "");
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
        Host.command("startservice");
        Host.await(() -> Host.open(UserActivity.class) != null);
        assertNull(notification(9077));
        Host.command("startservice");
        Host.await(() -> notification(9077) != null);
        assertEquals(Host.app().getString(R.string.need_pay, 0), notification(9077));
        Host.await(() -> Host.open(UserActivity.class) != null);
        assertFalse(Host.prefs().getBoolean("gpsstate", false));
        assertFalse(Host.prefs().getBoolean("startservice", false));
    }

    @Test
    public void twoFixesFindTheRouteAndAnnounceTheNextStop() throws Exception {
        // With icformat 2 the first announcement is Остановка followed by the stop name. The tests
        // that leave the format alone hear only the bare name, Театр, at that point.
        Host.prefs().edit().putString("icformat", "2").commit();
        findRoute11("-1");
        assertEquals("Остановка Театр", lastSpoken());
        assertEquals("Рынок", notification(9076));
        // currentBS is zero-based: 1 is Рынок, the second of Вокзал, Рынок, Театр, Парк.
        assertEquals(1, Host.prefs().getInt("currentBS", -1));
        assertEquals("Вокзал - Парк", Host.prefs().getString("directionname", ""));
    }

    @Test
    public void theRouteIsFollowedToItsEndAndBack() throws Exception {
        findRoute11("-1");
        Tracking.fix(56.8570, 35.9);
        assertEquals(25, ((ProgressBar) main.findViewById(R.id.pbPercent)).getProgress());
        Tracking.fix(56.8580, 35.9);
        assertEquals("Театр", Host.prefs().getString("busstop", ""));
        Tracking.fix(56.8590, 35.9);
        assertEquals("Следующая остановка Парк", lastSpoken());
        assertEquals(3, Host.prefs().getInt("nextBS", -1));
        // These fixes pass the last stop, Парк, and the direction turns round to Парк - Вокзал.
        // The next stop announced is then Театр, one stop back along the reversed list.
        Tracking.fix(56.8620, 35.9);
        Tracking.fix(56.8630, 35.9);
        assertEquals("Парк - Вокзал", Host.prefs().getString("directionname", ""));
        assertEquals("Следующая остановка Театр", lastSpoken());
    }

    @Test
    public void aLoopGoesRound() throws Exception {
        Tracking.download("12", "-1");
        Tracking.start();
        Tracking.fix(56.8605, 35.9170);
        Tracking.fix(56.8615, 35.9170);
        assertEquals("Больница", lastSpoken());
        Tracking.fix(56.8640, 35.9170);
        Tracking.fix(56.8640, 35.9160);
        Tracking.fix(56.8640, 35.9100);
        Tracking.fix(56.8635, 35.9100);
        assertEquals("Следующая остановка Депо", lastSpoken());
        assertEquals(0, Host.prefs().getInt("nextBS", -1));
    }

    @Test
    public void aStopTapPlaysTheVoicesSoundFile() throws Exception {
        // Every MediaPlayer the app creates is collected. The info provider gives each source a
        // 100 ms duration and no preparation delay, so the shadow player can reach STARTED.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Voice 101 is downloaded, so stops are played from sound files instead of built-in
        // speech. The players created while the route was being found are cleared, so only the
        // tap's player is checked.
        findRoute11("101");
        players.clear();
        ((ListView) main.findViewById(R.id.lvStops)).performItemClick(null, 3, 3);
        Host.await(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("4", ReflectionHelpers.getField(Host.service, "lastKey"));
    }

    /**
     * A long press on the first phrase opens a support-library dialog. The minutes are typed into
     * the first EditText found in its view tree and confirmed with the positive button.
     */
    private void setPeriod(String minutes) {
        ListView phrases = main.findViewById(R.id.lvPhrases);
        phrases.getOnItemLongClickListener().onItemLongClick(phrases, null, 0, 0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches the view tree depth first for the first EditText. It returns null when a branch, or
     * the whole tree, has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aTimedPhraseRepeatsOnItsPeriodUntilItIsZero() throws Exception {
        findRoute11("-1");
        setPeriod("1");
        int before = Tracking.spoken().size();
        // Advancing the main looper by 61 s passes a one-minute period once, so exactly one more
        // phrase is spoken. After the period is set to 0, another 180 s adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.idle();
        assertEquals("Оплатите проезд", lastSpoken());
        assertEquals(before + 1, Tracking.spoken().size());
        setPeriod("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        Host.idle();
        assertEquals(before + 1, Tracking.spoken().size());
    }

    @Test
    public void findDirectionForgetsTheRouteAndTheFixesFindItAgain() throws Exception {
        findRoute11("-1");
        // finddirection drops the found route and the status notification changes to the
        // relocating text. The first fix after that already announces Театр a second time, and the
        // next fix brings the current-stop notification back to Рынок.
        Host.command("finddirection");
        Host.idle();
        assertEquals(Host.app().getString(R.string.notif_reloc), notification(9076));
        Tracking.fix(56.8560, 35.9);
        assertEquals(List.of("Театр", "Театр"), Tracking.spoken());
        Tracking.fix(56.8565, 35.9);
        assertEquals("Рынок", notification(9076));
    }

    @Test
    public void stopEndsTrackingAndLogoutSignsInAnewBeforeTheNextRequest() throws Exception {
        findRoute11("-1");
        Host.command("stopservice");
        Host.await(() -> !Host.prefs().getBoolean("gpsstate", true));
        assertFalse(Host.prefs().getBoolean("startservice", true));
        assertEquals(Host.app().getString(R.string.notif_ready), notification(9076));
        Host.command("logout");
        Host.request("loadlangcrc", "");
        // The wait ends only when stat has been emptied, which happens after the request that
        // follows logout.
        Host.await(() -> Host.prefs().getString("stat", "x").isEmpty());
    }

    @Test
    public void eachStartOfTheDayIsCountedForItsRouteAndVoice() throws Exception {
        Tracking.download("11", "-1");
        Tracking.download("12", "-1");
        Tracking.start();
        // Route 12 was downloaded last, so Tracking.start counts it once; the loop then starts 11
        // once and 12 again. That gives the expected counts, 1 for 11 and 2 for 12, both with
        // voice -1. Entries are separated by / and fields by ;.
        for (String route : new String[]{"11", "12"}) {
            Host.command("stopservice");
            Host.await(() -> !Host.prefs().getBoolean("gpsstate", true));
            Host.prefs().edit().putString("icroute", route).commit();
            Tracking.startBehindTheCheck();
        }
        // %tF formats today's date as yyyy-MM-dd, the form used for the date in stat.
        String today = String.format("%tF", Calendar.getInstance());
        assertEquals(today + ";11;-1;1/" + today + ";12;-1;2", Host.prefs().getString("stat", ""));
    }

    @Test
    public void lessAccurateFixesAreSkippedWhileTheBufferAllows() throws Exception {
        findRoute11("-1");
        // Six fixes at 20 m accuracy, 2.5 s apart, leave the stop at Рынок; the seventh moves it
        // to Театр.
        for (int i = 0; i < 6; i++) {
            Tracking.fix(56.8580, 35.9, 20, 2500);
        }
        assertEquals("Рынок", Host.prefs().getString("busstop", ""));
        Tracking.fix(56.8580, 35.9, 20, 2500);
        assertEquals("Театр", Host.prefs().getString("busstop", ""));
    }

    @Test
    public void fixesWorseThan150mAreIgnored() throws Exception {
        Tracking.download("11", "-1");
        Tracking.start();
        // An accuracy of 151 m is just over the 150 m limit, so neither fix counts and currentBS
        // is never written.
        Tracking.fix(56.8545, 35.9, 151, 5000);
        Tracking.fix(56.8555, 35.9, 151, 5000);
        assertFalse(Host.prefs().contains("currentBS"));
    }

    @Test
    public void aGapOfOver90sDropsTheRouteAndFindsItAnew() throws Exception {
        findRoute11("-1");
        // A 91 s gap, just over 90 s, drops the route. This fix then acts as a first fix again and
        // announces Театр a second time, as after finddirection.
        Tracking.fix(56.8560, 35.9, 10, 91000);
        assertEquals(List.of("Театр", "Театр"), Tracking.spoken());
    }
}
