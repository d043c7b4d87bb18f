/*
 * Runs the main screen as a broadcast client of BusService. Commands go out on the busstoploc
 * action with a "type" extra, and updates come back on the busstopmain action, guarded by the
 * app's broadcast permission. A receiver switches on each update's "type" to refresh the status,
 * stop names, route list, progress bar and phrase list. The buttons, list taps and options menu
 * each send one command through command(). Button states and the status text are not kept in
 * fields: showState re-reads the "startservice" and "gpsstate" preferences on every call, so they
 * reflect whatever was last stored there.
 */
package org.lorratec.judgeaz.busstop;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start and main screen: shows what BusService broadcasts and sends it the commands.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Default shared preferences, fetched first in onCreate because the theme choice below depends
     * on them.
     */
    private SharedPreferences prefs;
    private BroadcastReceiver receiver;
    /**
     * Replaced as a whole by loadPhrases. Its indices must match the rows of lvPhrases, because
     * the tap and long-press handlers look phrases up by list position.
     */
    private JSONArray phrases = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the default theme. Any stored value other than "light" selects AppTheme.
        setTheme(prefs.getString("apptheme", "light").equals("light") ? R.style.AppThemeLight : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences.Editor editor = prefs.edit();
        // A device id is generated only when none is stored (absent or empty), so it stays the
        // same across later launches.
        if (prefs.getString("deviceid", "").equals("")) {
            editor.putString("deviceid", UUID.randomUUID().toString());
        }
        // Version name and code are rewritten on every start. If the package lookup fails, the
        // trace is printed and the previously stored values stay.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            editor.putString("versionname", info.versionName).putInt("versioncode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the id and version are in storage before the service is
        // started below.
        editor.commit();

        // The request is asynchronous and its answer is not awaited: the service is started
        // straight after, whether or not the user has replied.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        // The service is started on each creation of this screen. After that, the buttons control
        // it only through broadcasts.
        startService(new Intent(this, BusService.class));

        bindCommand(R.id.bStart, "startservice");
        bindCommand(R.id.bStop, "stopservice");
        bindCommand(R.id.bPause, "pauseservice");
        bindCommand(R.id.bDirection, "finddirection");

        // Declared final so the receiver below can fill and check this list.
        final ListView stops = findViewById(R.id.lvStops);
        stops.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        stops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is sent as the sound index, so it relies on the
                // adapter holding the route in the order the "route" extra gave it.
                sendBroadcast(command("playsound").putExtra("sound", position));
            }
        });
        ListView phraseList = findViewById(R.id.lvPhrases);
        phraseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the phrases array directly, which holds because
                // loadPhrases builds the row names in array order. The phrase's "idn" value is
                // what gets sent.
                sendBroadcast(command("sayphrase").putExtra("phrase", phrases.optJSONObject(position).optString("idn")));
            }
        });
        phraseList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the ordinary tap handler does not
                // also send "sayphrase".
                askPeriod(phrases.optJSONObject(position));
                return true;
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "type" extra are ignored.
                String type = intent.getStringExtra("type");
                if (type == null) {
                    return;
                }
                switch (type) {
                    case "refresh":
                        ((TextView) findViewById(R.id.tvDays)).setText(getString(R.string.main_days, intent.getStringExtra("value")));
                        // A refresh resets the status to 0, so the status text falls back to
                        // tracking or idle according to the stored preferences.
                        showState(0);
                        break;
                    case "status":
                        showState(intent.getIntExtra("value_int", 0));
                        break;
                    case "nextbusstop":
                        // The adapter is replaced only when a "route" array is included. Otherwise
                        // the existing rows stay and only the checked row moves; a missing
                        // "bsnumber" checks row 0.
                        if (intent.hasExtra("route")) {
                            stops.setAdapter(new ArrayAdapter<>(MainActivity.this,
                                    android.R.layout.simple_list_item_1, intent.getStringArrayExtra("route")));
                        }
                        stops.setItemChecked(intent.getIntExtra("bsnumber", 0), true);
                        // The current stop comes from the stored "busstop" preference and the next
                        // stop from the broadcast. If "value" is missing, next is null and the
                        // next-stop text is left as it was.
                        showStops(prefs.getString("busstop", ""), intent.getStringExtra("value"));
                        break;
                    case "busstop":
                        // Only the current stop changes; passing null leaves the next-stop line
                        // untouched.
                        showStops(intent.getStringExtra("value"), null);
                        break;
                    case "percent":
                        ((ProgressBar) findViewById(R.id.pbPercent)).setProgress(intent.getIntExtra("value_int", 0));
                        break;
                    case "phrases":
                        // This update carries no data; the phrase list is re-read from the
                        // "phrasesname" preference.
                        loadPhrases();
                        break;
                }
            }
        };
        // Only senders holding the app's broadcast permission reach this receiver. Its action
        // differs from the command action, so the screen never receives its own commands.
        registerReceiver(receiver, new IntentFilter("org.lorratec.judgeaz.busstopmain"), "org.lorratec.judgeaz.busstop.permission.BROADCAST", null);

        // Before any broadcast arrives, the screen is filled from stored values; a missing stop
        // shows as an empty string inside the formatted text.
        showStops(prefs.getString("busstop", ""), prefs.getString("nextbusstop", ""));
        loadPhrases();
        showState(0);
    }

    /**
     * Every command goes out under the same action, with the command name in "type".
     */
    private Intent command(String type) {
        return new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", type);
    }

    private void bindCommand(int buttonId, final String type) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(command(type));
            }
        });
    }

    /**
     * For example, with started true and gps false: Start is disabled, Stop and Pause are enabled,
     * Pause reads "resume", Direction is disabled, and the status reads idle. A status of 2 shows
     * searching whatever the preferences say.
     */
    private void showState(int status) {
        boolean started = prefs.getBoolean("startservice", false);
        boolean gps = prefs.getBoolean("gpsstate", false);
        findViewById(R.id.bStart).setEnabled(!started);
        findViewById(R.id.bStop).setEnabled(started);
        findViewById(R.id.bPause).setEnabled(started);
        ((TextView) findViewById(R.id.bPause)).setText(gps || !started ? R.string.main_pause : R.string.main_resume);
        // Direction search is enabled only while the service is started and GPS is on.
        findViewById(R.id.bDirection).setEnabled(started && gps);
        ((TextView) findViewById(R.id.tvStatus)).setText(status == 2 ? R.string.main_searching
                : started && gps ? R.string.main_tracking : R.string.main_idle);
    }

    private void showStops(String current, String next) {
        ((TextView) findViewById(R.id.tvStop)).setText(getString(R.string.main_stop_now, current));
        // A null next stop keeps the previous next-stop text instead of blanking it.
        if (next != null) {
            ((TextView) findViewById(R.id.tvNext)).setText(getString(R.string.main_next, next));
        }
    }

    /**
     * Malformed JSON in the preference leaves an empty list instead of failing.
     */
    private void loadPhrases() {
        try {
            phrases = new JSONArray(prefs.getString("phrasesname", "[]"));
        } catch (JSONException e) {
            phrases = new JSONArray();
        }
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < phrases.length(); i++) {
            // A phrase without a "name" shows as an empty row, because optString returns "".
            names.add(phrases.optJSONObject(i).optString("name"));
        }
        ((ListView) findViewById(R.id.lvPhrases)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Opens a numeric input prefilled with the phrase's period (0 when absent). Cancel sends
     * nothing.
     */
    private void askPeriod(final JSONObject phrase) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(phrase.optInt("period")));
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_period)
                .setView(input)
                .setNegativeButton(R.string.need_gps_no, null)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty input is sent as period "0".
                        String period = input.getText().toString();
                        // The array positions are fixed: name, id, idn, ord, period and visible
                        // (true when the phrase has no "visible" field). The receiver has to read
                        // them by position.
                        sendBroadcast(command("editphrase").putExtra("phraseinfo", new String[]{
                                phrase.optString("name"), phrase.optString("id"), phrase.optString("idn"),
                                phrase.optString("ord"), period.equals("") ? "0" : period,
                                String.valueOf(phrase.optBoolean("visible", true))}));
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before acting on it, so a change triggers only one restart. The
        // restart happens only when the service is marked as started.
        if (prefs.getBoolean("preference_change", false)) {
            prefs.edit().putBoolean("preference_change", false).apply();
            if (prefs.getBoolean("startservice", false)) {
                sendBroadcast(command("stopservice"));
                sendBroadcast(command("startservice"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are the ones onOptionsItemSelected switches on, and the ones the tests
        // click by.
        menu.add(0, 1, 0, R.string.main_settings);
        menu.add(0, 2, 0, R.string.main_account);
        menu.add(0, 3, 0, R.string.main_logout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case 2:
                startActivity(new Intent(this, UserActivity.class));
                return true;
            case 3:
                // Logout is only broadcast; this screen itself does not change here.
                sendBroadcast(command("logout"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
