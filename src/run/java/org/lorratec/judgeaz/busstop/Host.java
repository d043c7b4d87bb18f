/*
 * The host's part of running the app under Robolectric, in place of the Android system: it starts the server
 * stand-in (stubs/server), gives the device Wi-Fi and the location permission the user grants, launches
 * MainActivity, creates the BusService that MainActivity starts, opens the activities the app starts and runs
 * the loopers until the app's background work is done.
 */
package org.lorratec.judgeaz.busstop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BusStopServer;

/**
 * The fields are static and each start replaces them, so only one app runs at a time.
 */
public class Host {
    public static BusStopServer server;
    public static ActivityController<MainActivity> mainScreen;
    public static BusService service;

    public static MainActivity start() throws Exception {
        server = new BusStopServer();
        server.start();
        // Wi-Fi is set before the launch; with mobile data or no network the app shows its
        // warnings first.
        network(ConnectivityManager.TYPE_WIFI);
        // Granting before the launch means MainActivity's permission request is already answered.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records MainActivity's startService. The service is built from that
        // recorded intent, with flags 0 and start id 1.
        Intent started = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(BusService.class, started).create().startCommand(0, 1).get();
        idle();
        return mainScreen.get();
    }

    public static void stop() {
        // A second call does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Sets the active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the app sees none.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sends a command to the service as the app's screens do. */
    public static Intent command(String type) {
        Intent intent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", type);
        app().sendBroadcast(intent);
        return intent;
    }

    /**
     * Asks for a download with the "updatedata" command. whatload names the kind, and idload the
     * id.
     */
    public static void request(String whatload, String idload) {
        app().sendBroadcast(new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata")
                .putExtra("whatload", whatload).putExtra("idload", idload));
    }

    /** Runs the main looper while the background threads work, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s. The condition is checked after each pass of the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 10 s");
            // The sleep leaves time for the background threads between passes.
            Thread.sleep(20);
        }
    }

    /** Lets the work under way on the main looper and the service's own thread finish, the one handing on to the other. */
    public static void idle() throws InterruptedException {
        // There are five rounds because work can pass from the main looper to the service's
        // handler and back several times. Each round waits up to 5 s for the handler to reach the
        // posted runnable; a timeout does not fail.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            ((Handler) ReflectionHelpers.getField(service, "handler")).post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the next activity that the app started, as the system would; null when it started none. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Started intents for other classes, or without a component such as a browser link, are
        // consumed and dropped here.
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().get();
    }
}
