package org.lorratec.judgeaz.busstop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.List;

import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Gets a route ready in the service as its user does, and feeds it GPS fixes through the GPS stand-in. */
class Tracking {
    /**
     * Clock for the fixes, in ms. Each fix moves it on by its delay, so fix times only grow;
     * nothing here resets it.
     */
    private static long time = 1000000;

    /** Chooses route 11 of city 1 (or another) with the voice given (-1: built-in speech) and downloads them. */
    static void download(String route, String voice) throws Exception {
        // Language ru and city 1 are fixed, so the files below are named "_ru_1_" plus the route.
        Host.prefs().edit().putString("iclang", "ru").putString("iccity", "1").putString("icroute", route)
                .putString("icvoice", voice).commit();
        Host.request("signnew", "");
        // The route can only be loaded once sign-up has stored a user id.
        Host.await(() -> !Host.prefs().getString("userid", "").isEmpty());
        Host.request("loadroute", route);
        // The download is only done once both the voices and stations files exist.
        Host.await(() -> new File(Host.app().getFilesDir(), "voices_ru_1_" + route).exists()
                && new File(Host.app().getFilesDir(), "stations_ru_1_" + route).exists());
        if (!voice.equals("-1")) {
            Host.request("loadvoice", voice);
            // A voice is in place once its crc key is stored.
            Host.await(() -> Host.prefs().contains("crcvoices_ru_1_" + route + "_" + voice));
        }
    }

    /** Starts tracking: startservice (the licence check refuses it), then behind the check the service's message 1, as case 0 sends it when days are left. */
    static void start() throws Exception {
        Host.command("startservice");
        // The default "first" keeps the wait going until startservice has stored another value.
        Host.await(() -> !Host.prefs().getString("format", "first").equals("first"));
        startBehindTheCheck();
    }

    /** The service's message 1, which case 0 sends when days are left; it loads the chosen route and starts the fixes. */
    static void startBehindTheCheck() throws Exception {
        ((Handler) ReflectionHelpers.getField(Host.service, "handler")).obtainMessage(1).sendToTarget();
        Host.await(() -> Host.prefs().getBoolean("gpsstate", false));
    }

    static void fix(double latitude, double longitude) throws Exception {
        // Default: 10 m accuracy, 5 s after the previous fix.
        fix(latitude, longitude, 10, 5000);
    }

    static void fix(double latitude, double longitude, float accuracy, long after) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        time += after;
        location.setTime(time);
        // For example, a first default fix at 1,005,000 ms gives 1,005,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Host.idle();
    }

    static List<String> spoken() {
        // Only the most recently made TextToSpeech is read, so speech from an earlier instance is
        // not in this list.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getSpokenTextList();
    }
}
