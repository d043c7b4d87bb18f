/*
 * Runs as a foreground Android service that follows the device along a selected transit route and
 * announces stops and periodic phrases, using recorded voice clips or text-to-speech. Commands
 * arrive as permission-protected broadcasts. Location fixes and server replies from VotamClient
 * become messages on a background HandlerThread, so route loading, stop tracking, downloads and
 * phrase timing run one at a time on that thread. The start sequence is: Play services connects,
 * startBusService posts message 0 (subscription check), then 1 (load the cached route file), then
 * 2 (location updates). After that, each fix posts 4 (find route and direction) or 5 (advance
 * along the known route). Route state lives in routes, currentRoute, currentStop and stopState.
 * Progress is mirrored into SharedPreferences and broadcasts for the UI, and downloaded data is
 * cached in private files whose checksums are kept in preferences.
 */
package org.lorratec.judgeaz.busstop;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BusService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Returned by onBind. LocalBinder declares no members, so binding gives a client nothing
     * beyond the connection itself.
     */
    private final LocalBinder binder = new LocalBinder();
    private SharedPreferences prefs;
    private Context appContext;
    private GoogleApiClient apiClient;
    /**
     * Set by onConnected and cleared by onConnectionFailed and onConnectionSuspended. Start
     * requests check it before calling startBusService.
     */
    boolean connected;
    /**
     * Becomes true once any connection callback has fired. The "not connected" toast is therefore
     * shown only after a real outcome, not while the first connect is still pending.
     */
    boolean gmsDone;

    private SpeechListener ttsListener;
	private TextToSpeech tts;
	/**
	 * Set only when the engine initialised, the default locale is not US, and the engine accepted
	 * that locale.
	 */
	boolean ttsLangOk;
	boolean speaking;
    /**
     * Parameter map for the pre-API-22 speak overload. It carries a fixed utterance id so
     * SpeechListener receives progress callbacks.
     */
    HashMap<String,String> ttsParams;
    @SuppressWarnings("deprecation")
    private AudioManager audioManager;
    /**
     * Ignores every focus change. It exists because requestAudioFocus and abandonAudioFocus pair
     * up by listener, so the same instance must be passed to both.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener=new AudioManager.OnAudioFocusChangeListener(){
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

    /**
     * Looper of the HandlerThread started in the constructor. Every ServiceHandler message runs on
     * it, and onDestroy and onTaskRemoved quit it.
     */
    private Looper looper;
    private ServiceHandler handler;
    LocationRequest locationRequest;
    /**
     * The two most recent accepted fixes. They are handed to messages 4 and 5 as the "from" and
     * "to" entries of a map.
     */
    private Location prevLocation, lastLocation;
    /**
     * Set to 0 (idle) by handler case 3, 1 (loading stations) by case 1, and 2 (tracking) by case
     * 2. Cases 4 and 5 act only in state 2.
     */
    private int serviceState;
    /**
     * routes holds one map per direction, with metadata and a "stations" HashMap[] array, built by
     * loadStations. nearestStops is rebuilt by message 4 with {loc, order, route} candidates.
     */
    ArrayList<HashMap<String,Object>> routes, nearestStops;
    /**
     * currentRoute is -1 while the direction is unknown, which routes fixes to message 4.
     * currentStop indexes the stations array of that route.
     */
    private int currentRoute, currentStop;
    /**
     * -1 while approaching the next stop before its arrival is announced, 1 after arrival while
     * waiting to depart, 0 before any route is found.
     */
    private int stopState;
    /**
     * Counts consecutive fixes skipped for being less accurate than the last accepted one. It
     * resets whenever a fix is accepted.
     */
    private int poorFixCount;

    /**
     * Remembers a start request made before Play services connected, so onConnected can start the
     * service then.
     */
    boolean startRequested;
    private BroadcastReceiver commandReceiver;
    /**
     * Id of the foreground notification. showNotification replaces it, and showLinkNotification
     * uses notifId+1 so the two never overwrite each other.
     */
    private int notifId;
    private VotamClient api;
    private String deviceId;
    /**
     * Gates handleCommand. It becomes true only when handler case 12 processes a sign-in reply,
     * and is cleared on stop and on the logout command.
     */
    private boolean userLoggedIn;
    /**
     * selection holds the chosen lang, city, route and voice ids plus the cached checksums, filled
     * by loadSelection. phraseTexts maps "p"+idn to phrase TTS text and "s"+station id to station
     * TTS text.
     */
    private HashMap<String, String> selection, phraseTexts;
    /**
     * Maps a clip key to a file name under files/voice. Keys are station ids or "p"+phrase idn,
     * and only files that exist on disk are added.
     */
    private HashMap<String, String> voiceFiles;
    private boolean isRunning;
    /**
     * Keyed by phrase idn. Each entry holds id, name, tts, visible, ord, period in minutes, and
     * lasttime in milliseconds once the phrase is scheduled or played.
     */
    private HashMap<String,HashMap<String,Object>> phraseSchedule;
    /**
     * True while a chain of delayed message 17 is running for periodic phrases.
     */
    private boolean periodicActive;

    /**
     * The HandlerThread starts here, before onCreate, so the handler already exists when onCreate
     * passes it to VotamClient. The constructor also initialises fields declared further down the
     * class.
     */
    public BusService() {
        HandlerThread thread = new HandlerThread("BusStopService", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        prevLocation =null;
        lastLocation =null;
        serviceState=0;
        routes=null;
        nearestStops=null;
        currentRoute =-1;
        currentStop =-1;
        stopState=0;
        poorFixCount=0;
        api=null;
        userLoggedIn=false;
        selection=null;
        phraseTexts =null;
        voiceFiles=null;
        phraseSchedule=null;


        startRequested=false;
        connected=false;
        resumePending=false;

        player=null;
        isStationClip=false;
        lastKey="";
        pendingResumeKey="";
        resumePosition=-1;
        isRunning=false;
        networkType=0;
        wifiNoticeShown=false;

        stationReceived=false;
        voiceReceived=false;
        dataChanged=false;
        pendingDownloads=null;
    }
	
@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {
        // Teardown order matters. The receiver goes first so no new command arrives, pending
        // station loading (message 1) is cancelled, and speech and location updates stop before
        // the client disconnects and the looper quits.
        if(commandReceiver!=null) {
            unregisterReceiver(commandReceiver);
            commandReceiver=null;
        }
        handler.removeMessages(1);
        if(tts!=null) {
            tts.shutdown();
        }
        stopLocationUpdates();

        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }

        // Clearing both flags lets screens that read these preferences see that the service has
        // stopped. The refresh broadcast that follows tells them to re-read.
        prefs.edit().putBoolean("workservice",false).putBoolean("startservice",false).apply();
        sendRefresh();
        looper.quit();
        stopForeground(true);
        Log.i("BusStopService", "stop Service");
        super.onDestroy();
        // Ends the whole process after cleanup, so anything else running in the same process ends
        // with the service.
        System.exit(0);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only connects the client built by connectApiClient. Success or failure arrives later
        // through onConnected or onConnectionFailed.
        if(!apiClient.isConnected()||!apiClient.isConnecting()) {
            apiClient.connect();
        }
        // Auto-start requires the "appstart" setting, an idle service and a stored expiry that
        // still has at least one day left for this device id.
        if(prefs.getBoolean("appstart",false) && serviceState==0 && daysLeft()>0) {
            startRequested=true;
            if(connected) {
                startBusService();
            } else {
                if(gmsDone) {
                    showToast("Google play service not connected.");
                }
            }
        }
        prefs.edit().putBoolean("workservice", true).apply();
        // START_NOT_STICKY tells the system not to recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is swiped away. It repeats most of onDestroy's teardown and
        // removes the foreground notification, but leaves the speech engine and the process in
        // place.
        Log.i("BusStopService", "removed Service");
        prefs.edit().putBoolean("workservice",false).putBoolean("startservice",false).apply();
        handler.removeMessages(1);
        stopLocationUpdates();

        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        if(commandReceiver!=null) {
            unregisterReceiver(commandReceiver);
            commandReceiver=null;
        }
        looper.quit();
        stopForeground(true);
    }

@Override
	public void onCreate() {
    // Order matters here. prefs and deviceId must exist before VotamClient is built, and
    // VotamClient must exist before loadSelection at the end calls api.setSelection.
    super.onCreate();
    Log.i("BusStopService", "start Service");
    appContext=getBaseContext();
    prefs= PreferenceManager.getDefaultSharedPreferences(this);
    deviceId=prefs.getString("deviceid","");
    // VotamClient receives the service handler, so server replies are processed as handler
    // messages (codes 11 to 16) on the service thread.
    api=new VotamClient(deviceId,handler,this);

    // Only builds the Play services client. onStartCommand makes the connection.
    connectApiClient();

    // Asks for high-accuracy fixes about every 2 s, accepting them as often as every 100 ms.
    // onLocationChanged then thins them out by accuracy.
    locationRequest = new LocationRequest();
    locationRequest.setInterval(2000L);
    locationRequest.setFastestInterval(100L);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	commandReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "type" extra is first mapped to a number. An unknown type leaves -1, which the
            // second switch ignores.
            int command=-1;
            switch (intent.getStringExtra("type")) {
                case "startservice":
                    command=0;
                    break;
                case "stopservice":
                    command=1;
                    break;
                case "finddirection":
                    command=2;
                    break;
                case "pauseservice":
                    command=3;
                    break;
                case "updatedata":
                    command=4;
                    break;
                case "ignorenettype":
                    command=5;
                    break;
                case "playsound":
                    command=6;
                    break;
                case "logout":
                    command=7;
                    break;
                case "editphrase":
                    command=8;
                    break;
                case "sayphrase":
                    command=9;
                    break;
            }

            switch (command) {
                case 0:
                    startRequested=true;
                    if(connected) {
                        startBusService();
                    } else {
                        if(gmsDone) {
                            showToast("Google play service not connected.");
                        }
                    }
                    break;
                case 1:
                    stopBusService();
                    break;
                // Forgetting the route makes the next accepted fix go through the message 4 search
                // again.
                case 2:
                    currentRoute =-1;
                    showNotification(getString(R.string.notif_reloc));
                    break;
                // Works as a pause toggle. When idle it restarts location updates and sets
                // resumePending, so the first long gap between fixes keeps the route. When
                // tracking it stops updates.
                case 3:
                    if(serviceState==0) {
                        handler.obtainMessage(2).sendToTarget();
                        resumePending =true;
                    } else {
                        if(serviceState==2) {
                            handler.obtainMessage(3).sendToTarget();
                        }
                    }
                    break;
                // Missing "idload" or "source" extras become empty strings. An empty id makes
                // handleCommand load the top level of the requested kind.
                case 4:
                    String requestPoint = intent.getStringExtra("whatload");
                    String requestId = intent.hasExtra("idload") ? intent.getStringExtra("idload") : "";
                    String requestSource = intent.hasExtra("source") ? intent.getStringExtra("source") : "";
                    dispatchRequest(requestPoint,requestId,requestSource);
                    break;
                // Same as "updatedata", but first records that the user accepted the notice about
                // using a non-Wi-Fi connection, so dispatchRequest lets the request through on
                // mobile data.
                case 5:
                    wifiNoticeShown=true;
                    String warnRequestPoint = intent.getStringExtra("whatload");
                    String warnRequestId = intent.hasExtra("idload")?intent.getStringExtra("idload"):"";
                    String warnRequestSource = intent.hasExtra("source")?intent.getStringExtra("source"):"";
                    dispatchRequest(warnRequestPoint,warnRequestId,warnRequestSource);
                    break;
                case 7:
                    userLoggedIn=false;
                    break;
                // The "sound" extra is a stop index. Up to 999 selects the arrival style
                // (icformat+1); above 999 it means index+1000 with the departure style
                // (icformat+2). For example, 1003 with icformat "1" gives type 3 for stop 3. An
                // index outside the route gives an empty key.
                case 6:
                    int r=prefs.getInt("currentRoute", -1);
                    if(r>-1 && routes!=null) {
                        int st= intent.getIntExtra("sound", 0);
	                    int f=(st<=999)?1:2;
                        f+= Integer.valueOf(prefs.getString("icformat", "0"));
                        st=(st>999)?st-1000:st;
                        String key=(routes.size()>r && ((HashMap[]) routes.get(r).get("stations")).length>st)
		                        ?String.valueOf(((HashMap[]) routes.get(r).get("stations"))[st].get("id"))
		                        :"";
                        playAnnouncement(f,false,key);
			            currentStop=st;
                    }
                    break;
                // "phraseinfo" carries six strings in the order name, id, idn, ord, period,
                // visible. Period is parsed to an Integer because message 17 casts it back to
                // Integer.
                case 8:
                    String[] data=intent.getStringArrayExtra("phraseinfo");
                    HashMap<String,Object> phrase=new HashMap<>();
                    phrase.put("name",data[0]);
                    phrase.put("id",data[1]);
                    phrase.put("idn",data[2]);
                    phrase.put("ord",data[3]);
                    phrase.put("period",Integer.valueOf(data[4]));
                    phrase.put("visible",Boolean.valueOf(data[5]));
                    updatePhrase(phrase);
                    break;
                // Speaks the phrase with this idn as type 0. ttsspeak is true, so it may cut off a
                // phrase clip that is already playing.
                case 9:
                    String ttsData= intent.getStringExtra("phrase");
                    playAnnouncement(0,true,ttsData);
                    break;
            }
        }
    };
    // Only senders holding the custom broadcast permission can deliver commands to this receiver.
    IntentFilter filter = new IntentFilter("org.lorratec.judgeaz.busstoploc");
    registerReceiver(commandReceiver,filter,"org.lorratec.judgeaz.busstop.permission.BROADCAST",null);

    NotificationCompat.Builder mBuilder;
    notifId =9076;
    // Android O and later require a notification channel before a notification can be shown. Older
    // versions use the channel-less builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager mNotifMan=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel=new NotificationChannel("org.lorratec.judgeaz.busstop","VOTAM \u041f Service",NotificationManager.IMPORTANCE_DEFAULT);
        mNotifMan.createNotificationChannel(channel);
        mBuilder=new NotificationCompat.Builder(this,"org.lorratec.judgeaz.busstop");
    } else {
        mBuilder=new NotificationCompat.Builder(this);
    }
    mBuilder
        .setSmallIcon(R.drawable.ic_notif)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.notif_ready));
    Intent appIntent=new Intent(this,MainActivity.class);
    appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    appIntent.setAction("org.lorratec.judgeaz.busstopmain");
    // FLAG_UPDATE_CURRENT with request code 0 means showNotification's PendingIntent for the same
    // activity reuses and updates this one.
    PendingIntent pending=PendingIntent.getActivity(this,0,appIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    mBuilder.setContentIntent(pending);
    Notification notif=mBuilder.build();
    // Running in the foreground with this notification keeps the service alive while tracking in
    // the background.
    startForeground(notifId,notif);

    // Fills selection before any command can read it.
    loadSelection();

    sendRefresh();
    audioManager=(AudioManager) getSystemService(AUDIO_SERVICE);
}

	/**
	 * Builds a fresh client registered for both callbacks and the location API. Resetting gmsDone
	 * makes start requests wait for the next connection outcome.
	 */
	protected synchronized void connectApiClient() {
        apiClient = new GoogleApiClient.Builder(appContext)
			        .addConnectionCallbacks(this)
			        .addOnConnectionFailedListener(this)
			        .addApi(LocationServices.API)
			        .build();
        gmsDone=false;

    }

	@Override
	public void onLocationChanged(final Location location) {
		// accBuffer is how many consecutive less accurate fixes may be skipped, and slower speeds
		// tolerate more. For example, 3 m/s gives 4, so up to four worse fixes are dropped and the
		// fifth is accepted. At 11 m/s or more it stays 1.
		int accBuffer=1;
		float speed = location.getSpeed();
		if(speed<1) {
			accBuffer=6;
		} else {
			if(speed<2) {
				accBuffer=5;
			} else {
				if(speed<4) {
					accBuffer=4;
				} else {
					if(speed<7) {
						accBuffer=3;
					} else {
						if(speed<11) {
							accBuffer=2;
						} 
					}
				}
			}
		}
		// While no route is known, no fix is skipped for accuracy, so the route search gets every
		// usable fix.
		if(currentRoute<=-1) {
			accBuffer=0;
		}
		
		// skip a few fixes that are less accurate than the previous one
		if(lastLocation !=null) {
			if(location.getAccuracy()> lastLocation.getAccuracy() && poorFixCount<accBuffer) {
				poorFixCount++;
				return;
			}
		}
		// Fixes worse than 150 m are dropped outright. poorFixCount is not reset for them.
		if(location.getAccuracy()>150) {
			return;
		}

		poorFixCount=0;
		// On the first fix lastLocation is still null, so prevLocation keeps the last known
		// location seeded by startLocationUpdates. Only if that is also null do both entries point
		// to the same fix.
		if(lastLocation !=null) {
            prevLocation = lastLocation;
		}
        lastLocation =location;
		if(prevLocation ==null) {
            prevLocation = lastLocation;
		}
		HashMap<String,Location> locations=new HashMap<>();
        locations.put("from", prevLocation);
        locations.put("to", lastLocation);
	
		// The gap between the two fixes in milliseconds. For example, fixes 120000 ms apart exceed
		// 90000, so the route is dropped unless a resume from pause is pending; that pending flag
		// is used up by one such gap.
		long gpsTimer=(lastLocation !=null? lastLocation.getTime():0)-(prevLocation !=null?prevLocation.getTime():0);
		if(gpsTimer>90000 && currentRoute>-1) {
			if(resumePending) {
				resumePending=false;
			} else {
				 currentRoute =-1;
			}
		}
		Message message;
		// Without a route, status 2 is broadcast and the pair goes to the route search (message
		// 4). Otherwise it goes to stop tracking (message 5).
		if(currentRoute ==-1) {
		    sendStatus(2);
			message= handler.obtainMessage(4,locations);
		} else {
			message= handler.obtainMessage(5,locations);
		}
		message.sendToTarget();
    }

	@Override
	public void onConnected(Bundle connectionHint) {
		// A start requested before the connection is carried out now. A new speech engine is
		// created on each connection.
		connected=true;
        gmsDone=true;
        if(startRequested) {
            startBusService();
        }
        initTts();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The error text from ConnectionResult is shown to the user as is.
		connected=false;
        gmsDone=true;
		showToast(result.getErrorMessage());
	}

    public void startBusService() {
        Log.i("BusStopService", "start BS service");

        // Clearing the clip map, the phrase schedule and the phrase texts ensures loadStations
        // fills them only from the selection loaded next.
        if(voiceFiles!=null) {
            voiceFiles.clear();
        } else {
            voiceFiles=new HashMap<>();
        }

        if(phraseSchedule!=null) {
            phraseSchedule.clear();
        } else {
            phraseSchedule=new HashMap<>();
        }
        phraseTexts =new HashMap<>();

        loadSelection();
        // arg1 0 asks message 0 to run the full subscription check rather than going straight to
        // sign-in.
        handler.obtainMessage(0,0,0).sendToTarget();
    }

    public void stopBusService() {
        // Clearing "startservice" and the route, and restoring the "ready" notification text,
        // returns the UI to its pre-start state.
        prefs.edit().putBoolean("startservice",false).apply();
        currentRoute =-1;
        showNotification(getString(R.string.notif_ready));
        // Location updates are stopped through message 3 only while tracking. startRequested is
        // cleared only in that case too.
        if(serviceState==2) {
            handler.obtainMessage(3).sendToTarget();
	        startRequested=false;
        }
        userLoggedIn=false;
        // Message 17 is removed in either branch, so no periodic phrase fires after stopping.
        if(periodicActive) {
            handler.removeMessages(17);
            periodicActive=false;
        } else {
            handler.removeMessages(17);
        }
        sendRefresh();
    }

    /**
     * Runs every message on the service thread, one at a time. Codes: 0 subscription check, 1 load
     * stations, 2 start tracking, 3 stop tracking, 4 route search, 5 stop tracking step, 10 toast,
     * 11 to 13 account data, 14 server JSON by arg1, 15 and 16 downloads, 17 periodic phrases, 18
     * retry an announcement.
     */
    private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized(this) {
                switch (msg.what) {
                    case 0:
                        // Runs only when an encrypted expiry is stored and this is not a repost.
                        // Repost 553 sets arg1 to 1, so an expired, signed-out user goes to
                        // sign-in once instead of looping here.
                        if(!prefs.getString("format", "first").equals("first") && msg.arg1 != 1) {
	                        int daysLeft = daysLeft();
	                        // Under 10 days left, the payment link notification is shown at most
	                        // once per calendar day. Today's day-month-year digits are compared
	                        // with "lastpay".
	                        if (daysLeft < 10) {
		                        String daysMessage = "%1$td%1$tm%1$tY";
		                        String oldPay = prefs.getString("lastpay", "");
		                        Calendar today2 = Calendar.getInstance();
		                        String calsday2 = String.format(daysMessage, today2);
		                        if (!calsday2.equals(oldPay)) {
			                        showLinkNotification(appContext.getString(R.string.need_pay, daysLeft), prefs.getString("userpay", ""));
			                        prefs.edit().putString("lastpay", String.format(daysMessage, today2)).apply();
		                        }
	                        }
	                        // With days left, station loading starts (message 1). Otherwise a
	                        // signed-in user is sent to UserActivity, and a signed-out user is
	                        // sent through the sign-in branch via the repost.
	                        if (daysLeft > 0) {
		                        Message message = handler.obtainMessage(1);
		                        message.sendToTarget();
	                        } else {
		                        if (userLoggedIn) {
			                        Intent intent = new Intent(appContext, UserActivity.class);
			                        startActivity(intent);
		                        } else {
			                        Message message = handler.obtainMessage(0, 1, 0);
			                        message.sendToTarget();
		                        }
	                        }
	                        // The remaining days are stored for the UI, then a refresh broadcast
	                        // tells it to re-read.
	                        prefs.edit().putInt("countdown", daysLeft).apply();
	                        sendRefresh();
                        } else {
	                        dispatchRequest("signin", "", "");
                        }
		                break;
		            case 1:
			            // Stays in state 1 if loadStations finds no cached file. Only a successful
			            // load posts message 2 to start tracking.
			            serviceState=1;
			            loadStations();
			            break;
		            case 2:
			            serviceState=2;
			            startLocationUpdates();
		                sendRefresh();
			            break;
		            case 3:
			            serviceState=0;
			            stopLocationUpdates();
		                sendRefresh();
			            break;
		            case 4:
                        // Each route direction is tested on its own. The goal is to find which one
                        // the move from "from" to "to" follows, and the stop it is heading for.
                        if(serviceState==2 && routes!=null && routes.size()>0) {
	                        HashMap<String,Location> locations=(HashMap<String,Location>) msg.obj;
	                        Location pLoc= locations.get("from");
	                        Location cLoc= locations.get("to");
	                        int rl=0;
	                        if(routes!=null) {
		                        rl=routes.size();
	                        }
	                        if(nearestStops==null) {
		                        nearestStops=new ArrayList<>();
	                        } else {
		                        nearestStops.clear();
	                        }
	                        for(int i=0;i<rl;i++) {
		                        HashMap[] stations=(HashMap[])(routes.get(i)).get("stations");
	
		                        Location bLoc;
		                        double d_b, d_a;
		                        int y, n;
		
		                        boolean rBefL=stations[0].get("id").toString().equals(stations[stations.length-1].get("id").toString());
		                        int rLen=rBefL ? stations.length : stations.length;
		
		                        double nBLen=0;
		                        double nALen=0;
		                        n=0;
		                        y=0;
		
		                        // n: stop nearest to the previous fix, y: stop nearest to the current fix
		                        for (int ii = 0; ii < rLen-1; ii++) {
			                        if(stations[ii].containsKey("loc")) {
				                        bLoc = (Location) stations[ii].get("loc");
				                        d_b = pLoc.distanceTo(bLoc);     //distance in meters
				                        d_a = cLoc.distanceTo(bLoc);     //distance in meters
				                        if(d_b<nBLen || nBLen==0) {
					                        n=ii;
					                        nBLen=d_b;
				                        }
				                        if(d_a<nALen || nALen==0) {
					                        y=ii;
					                        nALen=d_a;
				                        }
			                        }
		                        }
		                        // y below n means the fixes moved against this direction's station
		                        // order, so the direction yields no candidate.
		                        if(y>=n) {
			                        // Both fixes are nearest the same stop, so the neighbour y
			                        // (stop n-1, or stop 1 when n is 0) decides. Moving away from
			                        // an earlier neighbour keeps n-1 while still within one stop
			                        // spacing of it, and gives n beyond that. Moving toward stop 1
			                        // from stop 0 gives 0. Any other motion gives -1.
			                        if(y==n){
				                        if (n>0) {
					                        y=n-1;
				                        } else {
					                        y=1;
				                        }
				                        Location dLoc1=(Location) stations[y].get("loc");
				                        Location dLoc2=(Location) stations[n].get("loc");
				                        double le=dLoc1.distanceTo(dLoc2);
				                        double dB=pLoc.distanceTo(dLoc1);
				                        double dA=cLoc.distanceTo(dLoc1);
				
				                        if((dB<dA && y<n) || (dB>dA && y>n)) {
					                        if((dA<le && y<n) || (dB>le && y>n)) {
						                        if(y>=n) {
							                        y=n;
						                        }
					                        } else {
						                        y=n;
					                        }
				                        } else {
					                        y=-1;
				                        }
			                        } else {
				                        // The nearest stop moved forward. If the fixes move away
				                        // from the stop before n, the direction counts: it yields
				                        // n while still within one spacing of that stop, otherwise
				                        // y. Moving toward it gives -1.
				                        int prev;
				                        if (n>0) {
					                        prev=n-1;
				                        } else {
					                        prev=n;
				                        }
				                        Location dLoc1=(Location) stations[prev].get("loc");
				                        Location dLoc2=(Location) stations[y].get("loc");
				                        double le=dLoc1.distanceTo(dLoc2);
				                        double dB=pLoc.distanceTo(dLoc1);
				                        double dA=cLoc.distanceTo(dLoc1);
				                        if(dB<dA) {
					                        if(dA<le) {
						                        y=n;
					                        }
				                        } else {
					                        y=-1;
				                        }
			                        }
			                        if(y>-1) {
				                        HashMap<String,Object> nearest=new HashMap<>();
				                        nearest.put("loc", stations[y].get("loc"));
				                        nearest.put("order", y);
				                        nearest.put("route", i);
				                        nearestStops.add(nearest);
			                        }
		                        }
	                        }
	                        // A direction is adopted only when exactly one survives. Zero or
	                        // several candidates leave currentRoute at -1, so the next fix
	                        // searches again.
	                        if(nearestStops.size()==1) {
		                        currentRoute =(Integer) nearestStops.get(0).get("route");
                                sendStatus(0);
		                        currentStop =(Integer) nearestStops.get(0).get("order");
		                        // -1 means the next stop (currentStop+1) is being approached and
		                        // its arrival has not yet been announced.
		                        stopState=-1;
		                        prefs.edit()
				                        .putString("directionname",(String)(routes.get(currentRoute)).get("dir_name"))
				                        .putString("fromname",(String)(routes.get(currentRoute)).get("from_name"))
				                        .putString("toname",(String)(routes.get(currentRoute)).get("to_name"))
				                        .putInt("currentBS", currentStop)
				                        .putInt("nextBS", currentStop + 1)
				                        .putInt("currentRoute", currentRoute).apply();
	
		                        Intent intent = new Intent("org.lorratec.judgeaz.busstopmain");
		                        intent.putExtra("type", "nextbusstop");
		
		                        HashMap[] route =((HashMap[])(routes.get(currentRoute)).get("stations"));
 
		                        String idn= String.valueOf(route[currentStop +1].get("id"));
								// Announces the upcoming stop in the arrival style: icformat+1,
								// which is type 1 for icformat "0".
								playAnnouncement(Integer.valueOf(prefs.getString("icformat", "0"))+1,false,idn);

		                        String current = route[currentStop].get("name").toString();
		                        String next =  route[currentStop +1].get("tts").toString();

                                prefs.edit().putString("busstop",current).putString("nextbusstop",next).apply();

		                        intent.putExtra("value", next);
		                        showNotification(route[currentStop].get("name").toString());
		                        // Sends all station names of the adopted direction, so the UI can
		                        // draw the whole route with the current and next index.
		                        String[] name = new String[route.length];
 
		                        for(int i=0; i<route.length;i++) {
			                        name[i]=(String) route[i].get("name");
		                        }
		                        intent.putExtra("route", name);
		                        intent.putExtra("bsnumber", currentStop);
		                        intent.putExtra("bsnext", currentStop +1);
		                        sendBroadcast(intent);
	                        }
                        }
			            break;
		            case 5:
			            // Requires a known route index inside routes. It measures the previous fix
			            // ("from") and current fix ("to") against the next stop iNext.
			            if(serviceState==2 && routes!=null && routes.size()>0 && currentRoute<routes.size()) {
				            HashMap<String,Location> locations=(HashMap<String,Location>) msg.obj;
				            Location current=locations.get("from");
				            Location next=locations.get("to");
				            int iNext, iNextNext;
				            double cDNext, nDNext, nDCurrent, nDNextNext;
				            HashMap[] route =((HashMap[])(routes.get(currentRoute)).get("stations"));
					
				            // At the end of a route, a "loop" direction wraps to stop 0. Other
				            // directions keep iNext on the last stop until the departure branch
				            // switches direction.
				            if (currentStop <route.length-1) {
					            iNext= currentStop +1;
				            } else {
					            if(routes.get(currentRoute).get("dir").toString().equals("loop")) {
						            iNext=0;
					            } else {
						            iNext= currentStop;
					            }
				            }
				            iNextNext=(iNext< route.length-1)? iNext+1:iNext;
					
				            cDNext=current.distanceTo((Location) route[iNext].get("loc"));
				            nDNext=next.distanceTo((Location) route[iNext].get("loc"));
					
				            nDCurrent=next.distanceTo((Location) route[currentStop].get("loc"));

				            nDNextNext=next.distanceTo((Location) route[iNextNext].get("loc"));

				            // arrival radius from the average speed, departure radius from the current speed
				            double arriveLimit=(current.getSpeed()+next.getSpeed())/2*Integer.valueOf(prefs.getString("iclimin","2"));
				            if(arriveLimit<5) {
					            arriveLimit=5;
				            }
				            float nextSpeed=next.getSpeed();
				            int outFactor=Integer.valueOf(prefs.getString("iclimout","2"));
				            double departLimit=nextSpeed*outFactor;
				            if(departLimit<5) {
					            departLimit=5;
				            }
				            double departDist=departLimit-1;

				            // Share of the remaining distance, sent as a percent: about 100 at the
				            // current stop and 0 at the next. For example, 30 m from current and
				            // 70 m from next gives 70.
				            double nCDNext=nDNext/(nDCurrent+nDNext)*100;
				            Intent percentIntent = new Intent("org.lorratec.judgeaz.busstopmain");
				            percentIntent.putExtra("type", "percent");
				            percentIntent.putExtra("value_int", Math.round((float)(nCDNext)));
				            sendBroadcast(percentIntent);

				            // True when the stop after next is already closer than the next one,
				            // lies within the arrival radius, and is under 5% of the combined
				            // distance. This treats the next stop as passed.
				            boolean passedStop=nDNextNext<nDNext && (nDNextNext / (nDCurrent+nDNextNext)) < 0.05 && nDNextNext<arriveLimit;
				            // A passed stop is marked as arrived without its arrival announcement.
				            // The departure check below can then advance in the same message.
				            if(passedStop && stopState<0) {
					            stopState=1;
				            }
				            // After arrival, once the fixes move away from the stop just reached,
				            // the real distance to it becomes the departure distance.
				            if(nDNext>cDNext && stopState>0) {
					            departDist=nDNext;
				            }
				            if(stopState<0) {
					            // Arrival inside the radius announces the stop being reached and
					            // reports it as "busstop". currentStop does not change until
					            // departure.
					            if(nDNext<arriveLimit || passedStop) {
					            	Intent intent = new Intent("org.lorratec.judgeaz.busstopmain");
					            	intent.putExtra("type", "busstop");
                                    String idn= String.valueOf(route[iNext].get("id"));
                                    playAnnouncement(Integer.valueOf(prefs.getString("icformat", "0"))+1,false,idn);

					            	String next2=route[iNext].get("name").toString();
					            	intent.putExtra("value", next2);
					            	sendBroadcast(intent);
						            stopState=1;

					            	prefs.edit().putString("busstop",next2).apply();
					            }
				            } else if(stopState>0 && departDist>departLimit) {
						        Intent intent = new Intent("org.lorratec.judgeaz.busstopmain");

							    // Leaving the last stop either wraps a "loop" direction or, unless
							    // it is a "circle" whose first and last station ids match,
							    // switches to the next direction in routes (wrapping to 0). The
							    // new direction's station names are then sent. Both cases continue
							    // from stop 0 toward stop 1.
							    if(iNext==route.length-1) {
								    if(routes.get(currentRoute).get("dir").toString().equals("loop")) {
							            currentStop = iNext;
								        iNext=0;
								    } else {
									    if(!(routes.get(currentRoute).get("dir").toString().equals("circle") && route[0].get("id").toString().equals(route[route.length-1].get("id").toString()))) {
										    currentRoute++;
										    currentRoute = (currentRoute== routes.size()) ? 0 : currentRoute;

										    HashMap[] route2 =((HashMap[])(routes.get(currentRoute)).get("stations"));
										    String[] name = new String[route2.length];
 
										    for(int i=0; i<route2.length;i++) {
											    name[i]=(String) route2[i].get("name");
										    }
										    intent.putExtra("route", name);
									    }
								        currentStop = 0;
							            iNext=1;
								    }
							    } else {
								    currentStop = iNext;
								    iNext++;
							    }
	                            intent.putExtra("type", "nextbusstop");
							    HashMap[] newRoute =((HashMap[])(routes.get(currentRoute)).get("stations"));
							    String idn= String.valueOf(newRoute[iNext].get("id"));
							    // The new next stop is announced in the departure style
							    // (icformat+2). Its index and name are stored for the UI.
							    playAnnouncement(Integer.valueOf(prefs.getString("icformat", "0"))+2,false,idn);
							    String next2=newRoute[iNext].get("name").toString();
	                            prefs.edit()
			                            .putString("directionname",(String)(routes.get(currentRoute)).get("dir_name"))
			                            .putString("fromname",(String)(routes.get(currentRoute)).get("from_name"))
			                            .putString("toname",(String)(routes.get(currentRoute)).get("to_name"))
			                            .putInt("currentBS", currentStop)
			                            .putInt("nextBS", iNext)
			                            .putString("nextbusstop",next2).apply();
		
	                            showNotification(newRoute[currentStop].get("name").toString());
	                            intent.putExtra("value", next2);
	                            intent.putExtra("bsnumber", currentStop);
	                            intent.putExtra("bsnext", iNext);
	                            sendBroadcast(intent);
	                            readOnlineFlag();
	
					            // Back to approaching, so the next fixes wait for arrival at the
					            // new iNext.
					            stopState=-1;
				            }
			            }
			            break;
		            case 10: {
			            String message=(String)msg.obj;
	
				        // Shows the message through HidenActivity. NEW_TASK is needed because it
				        // starts from a service context.
				        Intent intent=new Intent(appContext, HidenActivity.class);
				        intent.setAction( "org.lorratec.judgeaz.busstoptoast");
				        intent.putExtra("value", message);
                        intent.putExtra("valuesecond", "2000");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        appContext.startActivity(intent);
			            break;
		            }
		            case 11: {
			            HashMap data=(HashMap) msg.obj;
			            prefs.edit().putString("userid", (String) data.get("id")).apply();
			            break;
		            }
		            case 12: {
			            // Sign-in reply. The profile and encrypted expiry are stored, and "stat"
			            // is cleared because sign-in sends the collected usage stats.
			            HashMap data=(HashMap) msg.obj;
			            prefs.edit()
					            .putString("userlogin", (String) data.get("userlogin"))
					            .putString("userurl", (String) data.get("userurl"))
					            .putString("userpay", (String) data.get("userpay"))
					            .putString("stat", "").apply();
			            saveEncryptedExpiry((String) data.get("userexp"));
			            sendRefresh();
			            userLoggedIn=true;
			            // Replays the command that handleCommand deferred while signed out.
			            // Without one, an expired account opens UserActivity.
			            if(pendingParams!=null && !pendingParams.isEmpty()) {
				            handleCommand(pendingParams.get("w"), pendingParams.get("i"));
				            pendingParams.clear();
			            } else if(daysLeft()<1) {
				            Intent intent = new Intent(appContext, UserActivity.class);
				            startActivity(intent);
			            }
			            // Asks for news after the last seen id, combined with the version name as
			            // "<lastnews>_<version>".
			            handleCommand("news", String.format("%s_%s", prefs.getString("lastnews", "0"), prefs.getString("versionname", "2.0")));
			            break;
		            }
		            case 13: {
			            String promo=(String) msg.obj;
			            prefs.edit().putString("userpromo", promo).apply();
			            Intent act=new Intent("org.lorratec.judgeaz.busstopinfo");
			            act.putExtra("usertype", "userpromo");
			            act.putExtra("uservalue", promo);
			            sendBroadcast(act);
			            break;
		            }
		            // arg1 names the request the JSON answers, using the numbers from
		            // handleCommand's api.request calls. arg2 equal to 1 sends an "item" list
		            // broadcast instead of "list".
		            case 14: {
			            String cmd=null;
			            String result=null;
			            JSONObject object=(JSONObject) msg.obj;
			            String param;
                        boolean changed;
			            sendStatus(0);
			            switch (msg.arg1) {
                            // Checksum-only replies (1, 3, 5) answer "refresh" with "true" when
                            // the server checksum differs from the cached one.
                            case 1:
                                if (object != null) {
                                    cmd="refresh";
                                    result=selection.get("crclangs").equals(object.optString("crc")) ? "false" : "true";
                                }
                                break;
                            // Stores the language list in the file "langs" and remembers its
                            // checksum.
                            case 2:
                                if (object != null) {
                                    String newcrc = object.optString("crc");
                                    writeFile("langs", object.toString());
                                    selection.put("crclangs", newcrc);
                                    prefs.edit().putString("crclangs", selection.get("crclangs")).apply();

                                    cmd = "list";
                                    result = selection.get("crclangs").equals(object.optString("crc")) ? "false" : "true";
                                }
                                break;
                            case 3:
                                if (object != null) {
                                    cmd = "refresh";
                                    result = selection.get("crccitys_" + selection.get("lang")).equals(object.optString("crc")) ? "false" : "true";
                                }
                                break;
                            // The language key comes from the first city's "lng". The list is
                            // cached as "citys_<lng>" and its checksum under "crccitys_<lng>".
                            case 4:
                                if (object != null) {
                                    String crc = object.optString("crc");
                                    String langkey =object.optJSONArray("citys").optJSONObject(0).optString("lng");
                                    String ckey="citys_"+langkey;
                                    writeFile(ckey, object.toString());
                                    ckey="crc"+ckey;
                                    selection.put(ckey, crc);
                                    prefs.edit().putString(ckey, selection.get(ckey)).apply();

                                    sendListBroadcast(msg.arg2==1?"item":"list",langkey);
                                }
                                break;
                            case 5:
                                if (object != null) {
                                    cmd = "refresh";
                                    result = selection.get("crcroutes_" + selection.get("lang") + "_" + selection.get("city")).equals(object.optString("crc")) ? "false" : "true";
                                }
                                break;
                            // Cached as "routes_<lang>_<city id>" using the city id of the first
                            // route. A missing id (0) reports "error".
                            case 6:
                                if (object != null) {
                                    int cityId=object.optJSONArray("routes").optJSONObject(0).optInt("city_id");
                                    if(cityId!=0) {
	                                    String rkey = "routes_" + selection.get("lang") + "_" + cityId;
	                                    writeFile(rkey, object.toString());
	                                    rkey = "crc" + rkey;
	                                    selection.put(rkey, object.optString("crc"));
	                                    prefs.edit().putString(rkey, selection.get(rkey)).apply();
	
	                                    sendListBroadcast(msg.arg2==1?"item":"list", String.valueOf(cityId));
                                    } else {
	                                    sendListBroadcast(msg.arg2==1?"item":"list", "error");
                                    }
                                }
                                break;
                            case 7:
                                // Takes the route part of the echoed request between "route=" and
                                // "&crc=". For example, "route=12&route=3&crc=…" becomes "12_3",
                                // and "&sb=true" becomes "^sbox". The station checksum result is
                                // held until the voice result arrives.
                                if ((object != null)) {
                                    param=object.optString("request");
                                    object.remove("request");
                                    param=param.substring(param.indexOf("route=")+6,param.indexOf("&crc=")).replace("&route=","_").replace("&sb=true","^sbox");
                                    if(!param.equals("")) {
                                        onDownloadReceived("receivestation",!prefs.getString("crcstations_" + selection.get("lang") + "_" + selection.get("city")+"_"+param,"0").equals(object.optString("crc")),"refresh");
                                    }
                                }
                                break;
                            case 8:
                                if (object != null) {
                                    param=object.optString("request");
                                    // "request" is removed before caching, so the stored stations
                                    // file contains only server data.
                                    object.remove("request");
                                    param=param.substring(param.indexOf("route=")+6,param.indexOf("&crc=")).replace("&route=","_").replace("&sb=true","^sbox");
                                    if(param.equals("")) {
	                                    sendListBroadcast(msg.arg2==1?"item":"list", "error");
                                    } else {
	                                    String skey = "stations_" + selection.get("lang") + "_" + selection.get("city") + "_" + param;
	                                    writeFile(skey, object.toString());
	                                    skey = "crc" + skey;
	                                    selection.put(skey, object.optString("crc"));
	                                    prefs.edit().putString(skey, selection.get(skey)).apply();
	
	                                    onDataReceivedSimple("receivestation", msg.arg2 == 1 ? "item" : "list",param);
                                    }
                                }
                                break;
                            // Only voice checksums already stored count. A name that has no stored
                            // checksum never marks the data as changed.
                            case 9:
                                if ((object != null)) {
                                    param= object.optString("request");
                                    object.remove("request");
                                    param=param.substring(param.indexOf("route=")+6,param.indexOf("&crc=")).replace("&route=","_").replace("&sb=true","^sbox");
                                    if(!param.equals("")) {
                                        String gkey="crcvoices_" + selection.get("lang") + "_"+selection.get("city") + "_"+param+"_";
                                        changed=false;
                                        for(int i=0;i<object.names().length(); i++) {
                                            String gname=object.names().optString(i);
                                            Log.i("BusStopService", "handleMessage: "+gname);
                                            Log.i("BusStopService", "handleMessage: "+object.toString());
                                            if(prefs.contains(gkey+gname)) {
                                                changed |=!prefs.getString(gkey+gname,"").equals(object.optString(gname));
                                            }
                                        }
                                        onDownloadReceived("receivevoice",changed,"refresh");
                                    }
                                }
                                break;
                            case 10:
                                if (object != null) {
                                    param = object.optString("request");
                                    object.remove("request");
                                    param=param.substring(param.indexOf("route=")+6,param.indexOf("&crc=")).replace("&route=","_").replace("&sb=true","^sbox");
                                    if(param.equals("")) {
	                                    sendListBroadcast(msg.arg2 == 1 ? "item" : "list", "error");
                                    } else {
                                        String skey = "voices_" + selection.get("lang") + "_" + selection.get("city") + "_" + param;
                                        writeFile(skey, object.toString());
                                        // The checksum is stored under "crc" plus the cache file
                                        // name, without a voice id suffix.
                                        prefs.edit().putString("crc" + skey, object.optString("crc")).apply();

                                        onDataReceivedSimple("receivevoice", msg.arg2 == 1 ? "item" : "list", param);
                                    }
                                }
                                break;
                            case 12:
                                if (object != null) {
                                    // Passes the "pass" and "link" fields to HidenActivity for
                                    // display.
                                    Intent act = new Intent(appContext, HidenActivity.class);
                                    act.setAction("org.lorratec.judgeaz.busstopword");
                                    act.putExtra("value", object.optString("pass"));
                                    act.putExtra("valuesecond", object.optString("link"));
                                    act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appContext.startActivity(act);
                                }
                                break;
                            case 13:
                                if (object != null) {
                                    prefs.edit()
		                                    .putString("userlogin", object.optString("login"))
		                                    .putString("userurl", object.optString("url"))
		                                    .putString("userpay", object.optString("url2"))
		                                    .putString("userpromo", object.optString("code"))
		                            .apply();
                                    // The expiry is re-encrypted and stored. The broadcast sends
                                    // the new day count computed from it.
                                    saveEncryptedExpiry(object.optString("expire"));
                                    Intent act = new Intent("org.lorratec.judgeaz.busstopinfo");
                                    act.putExtra("usertype", "usertype");
                                    act.putExtra("uservalue", String.valueOf(daysLeft()));
                                    sendBroadcast(act);
                                }
                                break;
                            case 14:
                                if (object != null) {
                                    prefs.edit().putString("userpromo",object.optString("code")).apply();
                                    Intent act=new Intent("org.lorratec.judgeaz.busstopinfo");
                                    act.putExtra("usertype", "userpromo");
                                    act.putExtra("uservalue", object.optString("code"));
                                    sendBroadcast(act);
                                }
                                break;
                            case 15:
                                if (object != null) {
                                    // Joins all news bodies with CRLF and remembers the last
                                    // item's id, so the next news request starts after it. Nothing
                                    // is shown for an empty list.
                                    JSONArray aNews = object.optJSONArray("arr");
                                    if(aNews.length()>0) {
	                                    String news = "";
	                                    for (int i = 0; i < aNews.length(); i++) {
		                                    news += aNews.optJSONObject(i).optString("body") + "\r\n";
	                                    }
	                                    prefs.edit().putString("lastnews", aNews.optJSONObject(aNews.length() - 1).optString("id")).putString("news", news).apply();
	                                    Intent act = new Intent(appContext, HidenActivity.class);
	                                    act.setAction("org.lorratec.judgeaz.busstoptoast");
	                                    act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                    act.putExtra("value", news);
                                        act.putExtra("valuesecond", "5000");
                                        startActivity(act);
                                    }
                                }
                                break;
		                }
		                // Only the checksum cases (1, 2, 3, 5) set cmd. Cases 4, 6, 8 and 10
		                // broadcast on their own.
		                if(cmd!=null) {
			                sendListBroadcast(cmd, result);
		                }
		                break;
		            }
		            case 15:
			            // Downloads one file at a time, whichever key the HashMap returns first.
			            // Message 16 expects that file's name in obj when it finishes.
			            if(pendingDownloads.size()>0) {
				            String[] files=pendingDownloads.keySet().toArray(new String[pendingDownloads.size()]);
				            api.downloadFile(files[0]);
			            }
			            break;
		            case 16: {
			            // Removes the finished file. Its voice set is complete only when no
			            // remaining file maps to the same voice id; then the voice checksum is
			            // saved and the set is reported. For example, voice "7" with files a and
			            // b: after a nothing is saved, after b it is.
			            String voiceId=pendingDownloads.get(msg.obj);
			            pendingDownloads.remove(msg.obj);
			            if(pendingDownloads.size()>0) {
				            String[] files=pendingDownloads.keySet().toArray(new String[pendingDownloads.size()]);
				            boolean waiting=false;
				            for(int i=0;i<files.length;i++) {
					            if(pendingDownloads.get(files[i]).equals(voiceId)) {
						            waiting=true;
					            }
				            }
				            if(!waiting) {
					            Log.i("BusStopService", "to pref :"+pendingValues.get(voiceId+"crc")+"="+pendingValues.get(voiceId));
					            prefs.edit().putString(pendingValues.get(voiceId+"crc"), pendingValues.get(voiceId)).apply();
					            sendListBroadcast("item", voiceId);
				            }
				            handler.obtainMessage(15).sendToTarget();
			            } else {
				            Log.i("BusStopService", "to pref :"+pendingValues.get(voiceId+"crc")+"="+pendingValues.get(voiceId));
				            prefs.edit().putString(pendingValues.get(voiceId+"crc"), pendingValues.get(voiceId)).apply();
				            sendListBroadcast("item", voiceId);
			            }
			            break;
		            }
		            case 17: {
			            periodicActive=true;
			            // A null or empty key only reschedules. A real key plays that phrase now
			            // (type 0, so the clip key is "p"+idn) and stamps when it played.
			            String key=(String) msg.obj;
			            if(key==null) {
				            key="";
			            }
			            Calendar calsday=Calendar.getInstance();

			            if(!key.equals("")) {
                            playAnnouncement(0, false, key);
                            phraseSchedule.get(key).put("lasttime", calsday.getTimeInMillis());
			            }

			            // pick the phrase whose period expires first
			            String[] lkeys=phraseSchedule.keySet().toArray(new String[phraseSchedule.size()]);
			            String nextKey="";
			            long nextTime=0;
			            for (int i=0;i<lkeys.length;i++) {
                            HashMap<String,Object> hashMap=phraseSchedule.get(lkeys[i]);

				            if((Integer) hashMap.get("period")>0) {
					            long l1=(Integer) hashMap.get("period")*60000;
					            if(hashMap.containsKey("lasttime")) {
						            l1-=(calsday.getTimeInMillis() - (Long) hashMap.get("lasttime"));
					            } else {
                                    phraseSchedule.get(lkeys[i]).put("lasttime",calsday.getTimeInMillis());
					            }
					            if(l1<nextTime || nextKey.equals("")) {
						            nextTime=l1;
						            nextKey=lkeys[i];
					            }
				            }
			            }
			            // One message is queued for the soonest phrase, immediately if it is
			            // already due. With no phrase left, the chain ends.
			            if(!nextKey.equals("")) {
				            if(nextTime > 0) {
					            Message message = handler.obtainMessage(17,-1,-1, nextKey);
					            handler.sendMessageDelayed(message, nextTime);
				            } else {
					            Message message = handler.obtainMessage(17,-1,-1, nextKey);
					            message.sendToTarget();
				            }
				
			            } else {
			                periodicActive = false;
				            handler.removeMessages(17);
			            }
			            break;
		            }
		            case 18:
                        // Retries a deferred announcement. The three-argument overload requests
                        // audio focus again.
                        playAnnouncement(msg.arg1, msg.arg2>0, (String) msg.obj);
                        break;
                }
            }
        }
    }
	
private void sendRefresh() {
	Intent intent = new Intent("org.lorratec.judgeaz.busstopmain");
	intent.putExtra("type", "refresh");
	// The day count is recomputed, which means decrypting the stored expiry on every refresh.
	intent.putExtra("value", String.valueOf(daysLeft()));
	sendBroadcast(intent);
}

private void sendPhrasesUpdated() {
	Intent intent=new Intent("org.lorratec.judgeaz.busstopmain");
	intent.putExtra("type", "phrases");
	sendBroadcast(intent);
}
private void readOnlineFlag() {
	prefs.getBoolean("apponline",false);
}
// days left until the stored, device-bound expiry date
private int daysLeft() {
	int res=0;
	byte[] keyValue= new byte[0];
	try {
		// The same key bytes serve as the AES key and the CBC IV, exactly as in
		// saveEncryptedExpiry, so the two methods round-trip.
		keyValue = "PLACEHOLDER_KEY!".getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	Calendar mCurrentDate=Calendar.getInstance();
	SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
	byte[] crypted = new byte[0];
	try {
		SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] ivValue= keyValue;
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivValue));
		try {
			String dec=  prefs.getString("format","first");
			// With no expiry stored ("first"), the plaintext is "none". Any decryption failure
			// leaves the bytes empty, and the result falls through to 0.
			crypted = dec.equals("first")?("none").getBytes():cipher.doFinal(Base64.decode(dec, Base64.NO_WRAP));
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	} catch (NoSuchPaddingException e) {
		e.printStackTrace();
	} catch (InvalidAlgorithmParameterException e) {
		e.printStackTrace();
	} catch (InvalidKeyException e) {
		e.printStackTrace();
	}
	
	String mFile="";
	
	mFile=new String(crypted);

	// The plaintext must contain this device's id. What remains after removing it is parsed as a
	// date; a value that cannot be parsed counts as now and gives 0.
	if(mFile.contains(deviceId)) {
		String sdate= mFile;
		sdate=sdate.replace(deviceId,"");
		Date mDate= null;
		try {
			mDate = formatter.parse(sdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar mDate2=Calendar.getInstance();
		if(mDate!=null) {
			mDate2.setTime(mDate);
		} else {
			mDate2.setTime(mCurrentDate.getTime());
		}
		if(mCurrentDate.compareTo(mDate2)<0) {
			// Long division truncates to whole days before rounding. For example, 36 hours ahead
			// gives 129600000/86400000 = 1.
			res=Math.round((mDate2.getTimeInMillis()-mCurrentDate.getTimeInMillis())/86400000L);
		}
	}
	return res;
}
private void saveEncryptedExpiry(String expiry) {
	// The plaintext is the device id followed by the formatted date. daysLeft checks that the id
	// is present and parses the rest, so an empty or unparseable expiry later reads as 0 days.
	String format= formatDate(expiry);
		byte[] keyValue= new byte[0];
		try {
			keyValue = "PLACEHOLDER_KEY!".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] crypted = new byte[0];
		String in=deviceId+format;
	
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
			byte[] ivValue= keyValue;
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivValue));
			try {
				crypted = cipher.doFinal(in.getBytes());
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
		    }
			
			String out= Base64.encodeToString(crypted, Base64.NO_WRAP);
			// Stored Base64 without line breaks, matching the NO_WRAP decode in daysLeft.
			prefs.edit().putString("format",out).apply();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	
}
private String formatDate(String sDate) {
	// Parses a UTC ISO timestamp with milliseconds. %tF %tR writes it in the device's default time
	// zone as "yyyy-MM-dd HH:mm".
	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	format.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
    String formatDate="";
    if(sDate!=null && !sDate.equals("null") && !sDate.equals("")) {
    	try {
    		Date rDate=format.parse(sDate);
    		formatDate=String.format("%tF %tR", rDate, rDate);
    	} catch (ParseException e) {
    		// A parse failure formats nulls, giving "null null", which daysLeft cannot parse.
    		formatDate=String.format("%tF %tR", null, null);
    	}
    }
	
	return formatDate;
}
@SuppressWarnings("deprecation")
private void initTts() {
	 // onInit runs later, so tts is already assigned when the callback reads it. Until then
	 // ttsLangOk stays false.
	 tts=new TextToSpeech(this, new TextToSpeech.OnInitListener() {
		 @Override
		 public void onInit(int status) {
             if (status == TextToSpeech.SUCCESS) {
                 if(Locale.getDefault()!=Locale.US
                         && tts.isLanguageAvailable(Locale.getDefault())!=TextToSpeech.LANG_MISSING_DATA
                         && tts.setLanguage(Locale.getDefault())!=TextToSpeech.ERROR) {
                     ttsLangOk = true;
                 }
             }
		 }
	 });
	 ttsListener=new SpeechListener();
	 tts.setOnUtteranceProgressListener(ttsListener);
	 ttsParams=new HashMap<String, String>();
	 ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "org.lorratec.judgeaz.busstoptalker");
	 speaking=false;
}
@SuppressWarnings("deprecation")
public void playAnnouncement(int type, boolean ttsspeak, String name) {
    // Passes enqueued=true so audio focus is requested before playing.
    playAnnouncement(type,ttsspeak,name,true);
}
private boolean loadStations() {
    // Reloads the selection and records usage before reading "stations_<lang>_<city>_<route>".
    // When that file is missing or empty, false is returned and tracking does not start.
    loadSelection();
    updateStats();
    String fname=String.format("stations_%s_%s_%s", selection.get("lang"), selection.get("city"), selection.get("route"));
	File inFile=new File(getFilesDir(),fname);
	String input="";
	if(inFile.exists()) {
		input=readFile(fname);
	}
	
	if(input.equals("")) {return false;}

	JSONObject obj=null;
	try {
		Object json = new JSONTokener(input).nextValue();
		if (json instanceof JSONObject){
				obj = new JSONObject(input);
			}
	} catch (JSONException e) {
		Log.e("BusStopService", e.getMessage());
	}
	if(obj!=null) {
		obj=obj.optJSONObject("routes");
		obj.optString("name");
	}
    // Set before the phrases are parsed, so the UI sees the service as started once a cached route
    // file exists.
    prefs.edit().putBoolean("startservice",true).apply();

	JSONArray aPh =obj.optJSONArray("phrases");
	JSONArray aPhrases=null;
	boolean loaded;
	// Every phrase text goes into phraseTexts. Phrases other than the "station", "next" and
	// "next_station" lead-ins are also collected for the schedule. A repeated idn updates the
	// earlier entry's name and tts, and a new one gets visible=true and ord set to its position.
	for(int i=0; i < aPh.length(); i++) {
        phraseTexts.put("p" + aPh.optJSONObject(i).optString("idn"), aPh.optJSONObject(i).optString("tts"));
		if(
                !aPh.optJSONObject(i).optString("idn").equals("station") &&
                !aPh.optJSONObject(i).optString("idn").equals("next") &&
                !aPh.optJSONObject(i).optString("idn").equals("next_station")
			) {
			if(aPhrases==null) {
				aPhrases=new JSONArray();
				loaded=false;
			} else {
				loaded=false;
				for(int n=0; n<aPhrases.length(); n++) {
					if(aPhrases.optJSONObject(n).optString("idn").equals(aPh.optJSONObject(i).optString("idn"))) {
						try {
							aPhrases.optJSONObject(n).put("name", aPh.optJSONObject(i).optString("name"));
							aPhrases.optJSONObject(n).put("tts", aPh.optJSONObject(i).optString("tts"));
							loaded=true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		
			if(!loaded) {
				try {
					aPhrases.put(new JSONObject(aPh.optJSONObject(i).toString()));
					aPhrases.optJSONObject(aPhrases.length()-1).put("visible", true);
					aPhrases.optJSONObject(aPhrases.length()-1).put("ord", aPhrases.length()-1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//save phrases
	String jsonFormat=aPhrases==null?"[]":aPhrases.toString();
	prefs.edit().putString("phrasesname",jsonFormat).apply();

    // Rebuilds the schedule from the collected phrases and tells the UI the list changed.
    phraseSchedule.clear();
    if(aPhrases!=null) {
        for(int i=0; i<aPhrases.length(); i++) {
            HashMap<String,Object> hashMap=new HashMap<>();
            hashMap.put("id", aPhrases.optJSONObject(i).optString("id"));
            hashMap.put("name", aPhrases.optJSONObject(i).optString("name"));
            hashMap.put("tts", aPhrases.optJSONObject(i).optString("tts"));
            hashMap.put("visible", aPhrases.optJSONObject(i).optBoolean("visible"));
            hashMap.put("ord", aPhrases.optJSONObject(i).optInt("ord"));
            hashMap.put("period", aPhrases.optJSONObject(i).optInt("period"));
            phraseSchedule.put(aPhrases.optJSONObject(i).optString("idn"),hashMap);
        }
        sendPhrasesUpdated();
    }
	
	if((routes==null)) {
		routes=new ArrayList<>();
	} else {
		routes.clear();
	}
	String dir;
	//check dir items
	if(obj.optJSONObject("dir").has("circular")) {
		dir="circular";
	} else {
		if(obj.optJSONObject("dir").has("loop")) {
			dir="loop";
		} else {
			dir="forward";
		}
	}
	while(!dir.equals("")) {
		JSONObject dirObj=obj.optJSONObject("dir").optJSONObject(dir);
		HashMap<String,Object> hashMap=new HashMap<>();
		hashMap.put("city", obj.optInt("city_id"));
		hashMap.put("name", obj.optString("name"));
		hashMap.put("subtype", obj.optString("subtype"));
		hashMap.put("from_name", obj.optString("from"));
		hashMap.put("to_name", obj.optString("to"));
		hashMap.put("id", dirObj.optInt("id"));
		hashMap.put("dir", dirObj.optString("dir"));
		hashMap.put("dir_name", dirObj.optString("descr"));
		JSONArray array=dirObj.optJSONArray("stations");
		HashMap[] arArray=new HashMap[array.length()];
		for(int i=0; i< array.length(); i++) {

			HashMap<String,Object> item=new HashMap<String,Object>();
			item.put("ord", array.optJSONObject(i).optInt("ord"));
			item.put("id", array.optJSONObject(i).optInt("station_id"));
			Location loc=new Location("gps");
			// Station coordinates come from "loc", with y as latitude and x as longitude.
			loc.setLatitude(array.optJSONObject(i).optJSONObject("loc").optDouble("y"));
			loc.setLongitude(array.optJSONObject(i).optJSONObject("loc").optDouble("x"));
			item.put("loc", loc);
			item.put("name", array.optJSONObject(i).optString("name"));
			item.put("tts", array.optJSONObject(i).optString("tts"));
            arArray[i]=item;

			// Station TTS texts are keyed "s"+station id, the key playAnnouncement uses for
			// station names.
			phraseTexts.put("s" + item.get("id").toString(), item.get("tts").toString());
		}
		hashMap.put("stations", arArray);
		routes.add(hashMap);
		if(dir.equals("forward")) {
			dir="backward";
		} else {
			dir="";
		}
	}
    // Clip files are resolved after routes are built. Message 2 then starts location tracking.
    loadVoiceFiles();
    sendRefresh();
    handler.obtainMessage(2).sendToTarget();
    return true;
}

    // usage statistics: "date;route;voice;count" entries separated by "/"
    private void updateStats() {

        String today;
        String stat=prefs.getString("stat","");
        int found,start,end,count;
        // An entry looks like "<yyyy-MM-dd>;<route>;<voice>;<count>". Entries are joined by "/".
        today=String.format("%tF;%s;%s",Calendar.getInstance(),selection.get("route"),selection.get("voice"));
        found=stat.indexOf(today);

        // An existing entry for today is cut out and re-added at the end with count+1. For
        // example, "K;3", where K is today's key, becomes "K;4". When the entry is not first,
        // substring(0, found-1) also drops the "/" before it.
        if(found>-1)           {
            start=stat.indexOf(";", found+today.length())+1;
            end=stat.indexOf("/", start);
            end=end>-1 ? end : stat.length();
            count=Integer.valueOf(stat.substring(start, end))+1;
            if(found>0) {
                stat=stat.substring(0, found-1)+stat.substring(end);
            } else {
                stat=end<stat.length() ? stat.substring(end+1) : "";
            }
        } else {
            count=1;
        }
        stat=stat.equals("") ? String.format("%s;%s", today, String.valueOf(count)) : String.format("%s/%s;%s", stat, today, String.valueOf(count));

        prefs.edit().putString("stat", stat).apply();
    }
    public void showNotification(String text) {
	// Replaces the text of the foreground notification, because it posts with the same id.
	NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this,"org.lorratec.judgeaz.busstop")
		        .setSmallIcon(R.drawable.ic_notif)
		        .setContentTitle(getString(R.string.app_name))
		        .setContentText(text);
        Intent appThis=new Intent(this,MainActivity.class);
        appThis.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appThis.setAction("org.lorratec.judgeaz.busstopmain");
        PendingIntent pending = PendingIntent.getActivity(this, 0, appThis, PendingIntent.FLAG_UPDATE_CURRENT);
  	    mBuilder.setContentIntent(pending);
		NotificationManager mNotifyMgr= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notifId, mBuilder.build());
}
	/**
	 * Posted under notifId+1. Tapping it opens the link with ACTION_VIEW.
	 */
	public void showLinkNotification(String text,String link) {
		NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this,"org.lorratec.judgeaz.busstop")
			        .setSmallIcon(R.drawable.ic_notif)
			        .setContentTitle(getString(R.string.app_name))
			        .setContentText(text);
		Uri uri=Uri.parse(link);
		Intent appThis=new Intent(Intent.ACTION_VIEW,uri);
		PendingIntent pending = PendingIntent.getActivity(this, 0, appThis, PendingIntent.FLAG_UPDATE_CURRENT);
	  	    mBuilder.setContentIntent(pending);
			NotificationManager mNotifyMgr= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.notify(notifId+1, mBuilder.build());
		
	}
	/**
	 * The "value" extra is left out when value is empty. value must not be null because of the
	 * equals call.
	 */
	public void sendListBroadcast(String what   , String value) {
		Intent intent=new Intent("org.lorratec.judgeaz.busstoplist");
		intent.putExtra("type", what);
		if(!value.equals("")) {
			intent.putExtra("value", value);
		}
		sendBroadcast(intent);
	}
    public class LocalBinder extends Binder {
    }
	/**
	 * networkType becomes -1 with no connection, 0 on Wi-Fi and 1 on any other connected type.
	 */
	public int updateNetworkState(String operation,String id,boolean needNotify) {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		networkType = -1;
		
		if (activeNetwork != null && activeNetwork.isConnected()) {
				networkType=activeNetwork.getType()==ConnectivityManager.TYPE_WIFI ? 0 : 1;
		} 
		// With no connection, HidenActivity shows a network alert carrying the operation and id,
		// so the request can be repeated.
		if(networkType==-1 && needNotify) {
		    Intent intent=new Intent(this,HidenActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setAction( "org.lorratec.judgeaz.busstopalert");
		    intent.putExtra("type", "network");
		    intent.putExtra("whatload", operation);
		    intent.putExtra("idload", id);
		    startActivity(intent);
		}
		// On a non-Wi-Fi connection the notice is shown until the user accepts it, which the
		// "ignorenettype" command records.
		if(networkType==1 && !wifiNoticeShown) {
			Intent intent=new Intent(this, HidenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setAction( "org.lorratec.judgeaz.busstoptoast");

		    intent.putExtra("value", getString(R.string.need_net_wifi));
                        intent.putExtra("valuesecond", "0");
		    intent.putExtra("whatload", operation);
		    intent.putExtra("idload", id);
			startActivity(intent);
		} 
		
		return networkType;
	}
	public void dispatchRequest(String operation,String id,String source) {
		// A "network" source skips the no-connection alert. Requests pass on Wi-Fi, or on another
		// connection once the notice was accepted. For example: r=1 and not accepted stops; r=1
		// and accepted proceeds; r=-1 stops.
		int r=updateNetworkState(operation,id,!(source.equals("network")));
		if(r!=0 && (networkType!=1 || !wifiNoticeShown)) return;
		handleCommand(operation,id);
	}
	public void handleCommand(String operation,String id) {
		if(pendingParams==null) pendingParams=new HashMap<>();
		// Signed out, any operation other than signnew or signin starts a sign-in and is stored in
		// pendingParams. Only the latest one is kept, and handler case 12 replays it.
		if(userLoggedIn || operation.equals("signnew") || operation.equals("signin")) {
			switch(operation) {
			case "signnew":
				api.signUp();
				break;
				case "signin":
					if(!userLoggedIn) {
						api.signIn(prefs.getString("userid",""),prefs.getString("stat", ""));
						// Signing in resets the notice, so the mobile data warning appears again
						// in the new session.
						wifiNoticeShown=false;
					}
					break;
			case "became":
					api.request(12);
					break;
			case "info":
					api.request(13);
					break;
			case "promo":
					api.request(14);
					break;
			case "setpromo":
					api.setPromo(id);
					break;
			case "news":
					api.request(15, id);
					break;
			case "loadlangcrc":
                api.request(1);
				break;
			// An id means "load the next level": a language id loads its cities (request 4), and a
			// city id loads its routes (request 6).
			case "loadlang":
                if(id .equals(""))
                    api.request(2);
                else
                    api.request(4, id);
				break;
			case "loadcitycrc":
                loadSelection();
                api.request(3);
                break;
			case "loadcity":
                if(id.equals(""))
                    api.request(4);
                else
                    api.request(6, id);
				break;
			case "loadroutecrc":
                loadSelection();
                api.request(5);
                break;
			case "loadroute":
                loadSelection();
                if(id.equals(""))
                    api.request(6);
                else {
                    // Stations (8) and voices (10) are requested together. Their handlers report
                    // through onDataReceivedSimple, which broadcasts once both have arrived.
                    api.request(8, id);
                    api.request(10, id);
                }
				break;
			case "loadvoicecrc":
                loadSelection();
                // The two checksum requests pair up in onDownloadReceived, which reports one
                // combined changed flag.
                api.request(7);
                api.request(9);
                break;
			case "loadvoice":
                loadSelection();
                if(id.equals("")) {
                    api.request(8);
                    api.request(10);
                } else {
                    checkStationVoices(id);
                }
				break;
			}
		} else {
			api.signIn(prefs.getString("userid",""), prefs.getString("stat", ""));
			pendingParams.put("w",operation);
			pendingParams.put("i",id);
		}
	}
	private void sendStatus(int status) {
		// Status 0 means "work it out": 1 if isRunning, otherwise 2 when location updates run
		// without a known route, otherwise 0.
		if(status==0) {
			status =isRunning?1: gpsActive & currentRoute ==-1?2:0;
		}
		Intent intent=new Intent("org.lorratec.judgeaz.busstopmain");
		intent.putExtra("type","status");
		intent.putExtra("value_int",status);
                sendBroadcast(intent);
	}
	private int networkType;
	private boolean wifiNoticeShown;
	private MediaPlayer player;
	/**
	 * True when the clip in player was started for a type above 0, which includes the lead-in
	 * clips.
	 */
	private boolean isStationClip;
	private String lastKey;
	/**
	 * pendingResumeKey and resumePosition hold an interrupted phrase and where to resume it. They
	 * are cleared once the resumed clip is prepared.
	 */
	private String pendingResumeKey;
	private int resumePosition;
	/**
	 * stationReceived and voiceReceived mark which half of a station/voice reply pair has arrived.
	 * onDownloadReceived and onDataReceivedSimple share them.
	 */
	private boolean stationReceived;
	private boolean voiceReceived;
	private boolean dataChanged;
	private boolean resumePending;
	/**
	 * Types: 0 is a phrase by idn, 1 a station name by station id, and 2 to 4 a lead-in clip
	 * followed by the station clip. Focus is requested only with "icchangevol", as a transient
	 * gain when "icpausemus" is set and a duckable gain otherwise. A refused request retries after
	 * 100 ms.
	 */
	public void playAnnouncement(int type,boolean ttsspeak,String name,boolean enqueued) {
        boolean duck=prefs.getBoolean("icchangevol",false);

        if(enqueued && (duck? audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, prefs.getBoolean("icpausemus", false)?AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK):AudioManager.AUDIOFOCUS_LOSS)==AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            handler.sendMessageDelayed(handler.obtainMessage(18, type, ttsspeak?1:0, name), 100);
        } else {
            String key;
            // A voice id of 0 or more plays recorded clips. A negative id speaks the text with
            // TextToSpeech instead.
            if (Integer.valueOf(selection.get("voice")) >= 0) {
                if (player != null) {
                    boolean isPlaying = false;
                    boolean stopWait=false;

                    // isPlaying throwing means the player is in an unusable state. The request
                    // retries after 300 ms without touching the player.
                    try {
                        isPlaying = player.isPlaying();
                    } catch (Exception e2) {
                        stopWait=true;
                    }
                    if(stopWait) {
                        handler.sendMessageDelayed(handler.obtainMessage(18,type,ttsspeak?1:0,name),300);
                        return;
                    } else {
                        if(isPlaying) {
                            // A plain phrase waits for any playing clip. A spoken phrase waits
                            // only for station clips and otherwise stops the phrase that is
                            // playing.
                            if(type==0) {
                                if(!ttsspeak) {
                                    handler.sendMessageDelayed(handler.obtainMessage(18,0,0, name),500);
                                    return;
                                }
                                if(isStationClip) {
                                    handler.sendMessageDelayed(handler.obtainMessage(18,0,ttsspeak?1:0, name),500);
                                    return;
                                }
                                player.stop();
                                player.release();
                                player=null;
                            } else {
                                // A station request waits if the same station clip is already
                                // playing, and cuts off a different station clip.
                                if (isStationClip) {
                                    if (lastKey.equals(name)) {
                                        handler.sendMessageDelayed(handler.obtainMessage(18, type, ttsspeak ? 1 : 0, name), 500);
                                        return;
                                    } else {
                                        player.stop();
                                        player.release();
                                        player=null;
                                    }
                                } else {
                                    // interrupt a phrase and resume it later from the same position
                                    int current = player.getCurrentPosition();
                                    int remain = player.getDuration() - current;
                                    // When more than 2 ms remain, the interrupted phrase's key and
                                    // position are saved, and a retry is queued 1 s later to
                                    // resume it there.
                                    if (remain > 2) {
                                        resumePosition = current;
                                        pendingResumeKey = lastKey;
                                        handler.sendMessageDelayed(handler.obtainMessage(18, 0, ttsspeak ? 1 : 0, pendingResumeKey), 1000);
                                        player.stop();
                                        player.release();
                                        player=null;
                                    }
                                }
                            }
                        } else {
                            // A finished or idle player is released here. If that throws, the
                            // request retries after 300 ms.
                            try {
                                player.stop();
                                player.release();
                            } catch (Exception e2) {
                                handler.sendMessageDelayed(handler.obtainMessage(18,type,ttsspeak?1:0,name),300);
                                return;
                            }
                            player=null;
                        }
                    }
                }

                String fname="";
                // Lead-in types map to fixed phrase keys, type 0 prefixes "p" to the idn, and type
                // 1 or any other type uses the name as a station id.
                switch(type) {
                    case 2:
                        key = "pnext";
                        break;
                    case 3:
                        key = "pstation";
                        break;
                    case 4:
                        key = "pnext_station";
                        break;
                    case 0:
                        key = "p" + name;
                        break;
                    default:
                        key=name;
                }

                if(voiceFiles.containsKey(key)) {
                    isStationClip=type>0;
                    lastKey=name;
                    fname=String.format("%s/voice/%s",getFilesDir().getAbsoluteFile(),voiceFiles.get(key));
                }
                // With no mapped file, or a file missing on disk, the user is only told to update
                // the data and nothing plays.
                if(fname.equals("")) {
                    Intent intent = new Intent(appContext, HidenActivity.class);
                    intent.setAction("org.lorratec.judgeaz.busstoptoast");
                    intent.putExtra("value", getString(R.string.try_update));
                    intent.putExtra("valuesecond", "2000");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                } else {
                    File file = new File(fname);
                    if (!file.exists()) {
                        Intent intent = new Intent(appContext, HidenActivity.class);
                        intent.setAction("org.lorratec.judgeaz.busstoptoast");
                        intent.putExtra("value", getString(R.string.try_update));
                        intent.putExtra("valuesecond", "2000");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } else {

                        if (player == null) {
                            player = new MediaPlayer();
                        } else {
                            player.release();
                            player = new MediaPlayer();
                        }
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setVolume(1, 1);

                        boolean ready;
                        FileInputStream fInputStream = null;
                        try {
                            fInputStream = new FileInputStream(file);
                            // MediaPlayer keeps its own reference once setDataSource returns, so
                            // the stream can be closed right after.
                            player.setDataSource(fInputStream.getFD());
                            ready = true;
                        } catch (IOException e) {
                            ready = false;
                            e.printStackTrace();
                        } finally {
                            if (fInputStream != null) {
                                try {
                                    fInputStream.close();
                                } catch (IOException e) {
                                    // nothing to do if closing fails
                                }
                            }
                        }
                        if (ready) {
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // after the lead-in phrase, play the station name itself
                                    if(type>1) {
                                        playAnnouncement(1,ttsspeak,name,false);
                                    } else {
                                        if(prefs.getBoolean("icchangevol",false)) {
                                            audioManager.abandonAudioFocus(focusListener);
                                        }
                                    }
                                }
                            });
                            // A clip started for the interrupted phrase seeks to the saved
                            // position once prepared, then clears the resume state.
                            if(pendingResumeKey.equals(name)) {
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        if(resumePosition>-1) {
                                            mediaPlayer.seekTo(resumePosition);
                                            resumePosition = -1;
                                            pendingResumeKey = "";
                                        }
                                        mediaPlayer.start();
                                    }
                                });
                            } else {
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        mediaPlayer.start();
                                    }
                                });
                            }
                            try {
                                // Playback starts in onPrepared. If preparation throws
                                // immediately, the request retries after 300 ms.
                                player.prepareAsync();
                            } catch (Exception e2) {
                                handler.sendMessageDelayed(handler.obtainMessage(18, type, ttsspeak ? 1 : 0, name), 300);
                                return;
                            }
                        }
                    }
                }
            } else {
                String text= getString(R.string.nonspeak);
                // Speech text comes from phraseTexts, with the lead-in text and station text
                // joined by a space. An unknown type speaks the "nonspeak" string.
                switch (type) {
                    case 0:
                        text=phraseTexts.get("p" + name);
                        break;
                    case 1:
                        text=phraseTexts.get("s" + name);
                        break;
                    case 2:
                        text=phraseTexts.get("pnext")+" "+phraseTexts.get("s" + name);
                        break;
                    case 3:
                        text=phraseTexts.get("pstation")+" "+phraseTexts.get("s" + name);
                        break;
                    case 4:
                        text=phraseTexts.get("pnext_station")+" "+phraseTexts.get("s" + name);
                        break;
                }
                // QUEUE_ADD queues announcements instead of cutting off the current one. API 22
                // and later use the overload with an utterance id built from a prefix plus the
                // text.
                if(Build.VERSION.SDK_INT<22) {
                    tts.speak(text,	TextToSpeech.QUEUE_ADD, ttsParams);
                } else {
                    tts.speak(text,	TextToSpeech.QUEUE_ADD, null, "org.lorratec.judgeaz.bsperstalker"+text);
                }
            }
        }
	}
	
	private boolean gpsActive;

	@Override
	public void onConnectionSuspended(int result) {
		connected=false;
        gmsDone=true;
	}

	protected void startLocationUpdates() {
		// Without either location permission it returns silently. gpsActive stays false even
		// though serviceState is already 2.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
			return;
		}
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        // The last known location seeds prevLocation, so the first new fix already has a "from"
        // point.
        prevLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		gpsActive=true;
		prefs.edit().putBoolean("gpsstate", true).commit();
	}
	
	protected void stopLocationUpdates() {
		// Guarded by gpsActive, so repeated calls from stop, pause and teardown do nothing after
		// the first.
		if(gpsActive) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			gpsActive=false;
			prefs.edit().putBoolean("gpsstate",false).commit();
		}
	}
	
	public String readFile (String fileName) {
		// Slashes are removed because openFileInput accepts only plain names in the app's files
		// directory. Lines are joined without separators, and a missing file yields "".
		fileName=fileName.replace("/", "");
		String res="";
		ArrayList<String> result=new ArrayList<>();
		try {
			BufferedReader fin=new BufferedReader(new InputStreamReader(openFileInput(fileName)));
			String line;
			while ((line=fin.readLine())!=null) {
				result.add(line);
			}
			fin.close();
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		
		for(int i=0; i<result.size();i++) {
			res+=result.get(i);
		}
		return res;
	}
	
	public void writeFile(String fileName, String text) {
		fileName=fileName.replace("/", "");
		try {
			// MODE_PRIVATE replaces any earlier content of the same cache file.
			BufferedWriter fout=new BufferedWriter(new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE)));
			fout.write(text);
			fout.close();
            Log.d("BusStopService",fileName+" \u0437\u0430\u043f\u0438\u0441\u0430\u043d");
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
        	
	}

    public void loadSelection() {
        if(selection==null) {
            selection=new HashMap<>();
        } else {
            selection.clear();
        }
        // The ids come from the ic* settings and default to "0". Each checksum key is "crc" plus
        // the matching cache file name; for example, lang 2, city 5, route 9 gives
        // "crcstations_2_5_9".
        selection.put("lang", prefs.getString("iclang", "0"));
        selection.put("city", prefs.getString("iccity", "0"));
        selection.put("route", prefs.getString("icroute", "0"));
        selection.put("voice", prefs.getString("icvoice", "0"));
        selection.put("crclangs", prefs.getString("crclangs", ""));
        String cField="crccitys_" + selection.get("lang");
        selection.put(cField, prefs.getString(cField, ""));
        cField="crcroutes_" + selection.get("lang") + "_" + selection.get("city");
        selection.put(cField, prefs.getString(cField, ""));
        cField="crcstations_" + selection.get("lang") + "_" + selection.get("city")+"_"+selection.get("route");
        selection.put(cField, prefs.getString(cField, ""));
        cField="crcvoices_" + selection.get("lang") + "_" + selection.get("city")+"_"+selection.get("route")+"_"+selection.get("voice");
        selection.put(cField, prefs.getString(cField, ""));

        // Keeps VotamClient's request parameters in step with the selection, so api must already
        // exist.
        api.setSelection(selection.get("lang"), selection.get("city"), selection.get("route"), selection.get("voice"));
    }

	/**
	 * pendingValues maps a voice id to its checksum and voiceId+"crc" to the preference key.
	 * pendingParams holds the deferred "w" operation and "i" id. pendingDownloads maps a file name
	 * to its voice id.
	 */
	HashMap<String,String> pendingValues, pendingParams, pendingDownloads;

	// queues the missing voice files of the given voice set for download
	private void checkStationVoices(String voiceId) {
		String dir=getFilesDir()+"/voice";
		File f=new File(dir);
		String fname;
		if(!f.exists()) {
			// Creates files/voice so downloaded clips have a place to go.
			f.mkdir();
		}
		
		fname="voices_"+selection.get("lang")+"_"+selection.get("city")+"_"+selection.get("route");
		File inFile=new File(getFilesDir(),fname);
		String input="";
		if(inFile.exists()) {
			input=readFile(fname);
		}
	
		JSONObject obj=null;
		try {
			Object json = new JSONTokener(input).nextValue();
			if (json instanceof JSONObject){
					obj = new JSONObject(input);
				}
		} catch (JSONException e) {
			Log.e("BusStopService", e.getMessage());
		}
		if(obj==null) {
			return;
		}
		
		JSONArray array=obj.optJSONArray("arr");
		for(int i=0; i<array.length(); i++) {
			if(array.optJSONObject(i).optString("id").equals(voiceId)) {
				obj=array.optJSONObject(i);
				break;
			}
		}
		// Only the matching voice entry lists files. Each station or phrase file not yet on disk
		// is queued under this voice id.
		if(obj.has("stations")) {
			String crc=obj.optString("crc");
			if(pendingValues==null) {
				pendingValues=new HashMap<>();
			}
			pendingValues.put(voiceId, crc); 
			pendingValues.put(voiceId+"crc", "crc"+fname+"_"+voiceId);
            
			if(pendingDownloads==null) pendingDownloads = new HashMap<>();
            JSONArray arr=obj.optJSONArray("stations");
            for(int i=0; i<arr.length();i++) {
                String fShort=arr.optJSONObject(i).optString("filename");
                String fLong=String.format("%s/voice/%s", getFilesDir(),fShort);
                File inf=new File(fLong);
                if(!inf.exists()) {
					pendingDownloads.put(fShort, voiceId);
                }
            }
            
            arr=obj.optJSONArray("phrases");
            for(int i=0; i<arr.length();i++) {
            	String fShort=arr.optJSONObject(i).optString("filename");
                String fLong=String.format("%s/voice/%s", getFilesDir(),fShort);
                File inf=new File(fLong);
                if(!inf.exists()) {
					pendingDownloads.put(fShort, voiceId);
                }
            }
		}
		// Queued files start the one-at-a-time chain (message 15). With nothing to fetch, the
		// checksum is saved and the voice is reported at once.
		if(pendingDownloads.size()>0) {
			handler.obtainMessage(15).sendToTarget();
		} else {
			prefs.edit().putString(pendingValues.get(voiceId+"crc"), pendingValues.get(voiceId)).apply();
			sendListBroadcast("item", voiceId);
		}
	}
	public void onDownloadReceived(String operation, boolean changed, String listType) {
		// Waits for both the station and the voice checksum replies, ORs their changed flags, and
		// broadcasts once. For example, unchanged stations and changed voices give "true". Then
		// the flags reset for the next pair.
		switch(operation) {
		case "receivestation":
            stationReceived=true;
            dataChanged|=changed;
            break;
		case "receivevoice":
            voiceReceived=true;
            dataChanged|=changed;
            break;
		}
        if(voiceReceived && stationReceived) {

            sendListBroadcast(listType,dataChanged?"true":"false");

            dataChanged=false;
            voiceReceived=false;
            stationReceived=false;
        }
    }
	public void onDataReceivedSimple(String operation, String listType, String routeId) {
		// Pairs the station and voice file replies the same way, reporting the route id once both
		// are cached.
		switch(operation) {
		case "receivestation":
            stationReceived=true;
            break;
		case "receivevoice":
            voiceReceived=true;
            break;
		}

        if(voiceReceived && stationReceived) {

            sendListBroadcast(listType,routeId);

            voiceReceived=false;
            stationReceived=false;
        }
    }
	/**
	 * Like message 10, shows a 2000 ms toast through HidenActivity, but starts it from the service
	 * on the calling thread.
	 */
	private void showToast(String message) {
	    Intent intent=new Intent(appContext, HidenActivity.class);
	    intent.setAction("org.lorratec.judgeaz.busstoptoast");
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("value", message);
                        intent.putExtra("valuesecond", "2000");
        startActivity(intent);
	}
	public void loadVoiceFiles() {
		String fname;
		// Resolves clips for the selected voice from "voices_<lang>_<city>_<route>". If several
		// entries share the id, the last one wins.
		fname=String.format("voices_%s_%s_%s", selection.get("lang"), selection.get("city"), selection.get("route"));
		File inFile=new File(getFilesDir(),fname);
		String input="";
		if(inFile.exists()) {
			input=readFile(fname);
		}
		
		if(input.equals("")) return;
	
		JSONObject obj=null;
		try {
			Object json = new JSONTokener(input).nextValue();
			if (json instanceof JSONObject){
					obj = new JSONObject(input);
				}
		} catch (JSONException e) {
			Log.e("BusStopService", e.getMessage());
		}
		if(obj==null) {
			return;
		}
		
		JSONArray array=obj.optJSONArray("arr");
		for(int i=0; i<array.length(); i++) {
			if(array.optJSONObject(i).optString("id").equals(selection.get("voice"))) {
				obj=array.optJSONObject(i);
			}
		}
		int missing=0;
		// Only files present on disk are mapped, with station clips keyed by station id and phrase
		// clips by "p"+idn. One missing file shows a single "need voice file" toast.
		if(obj.has("stations")) {
			
            array=obj.optJSONArray("stations");
            for(int i=0; i<array.length();i++) {
                String fShort=array.optJSONObject(i).optString("filename");
                String fLong=String.format("%s/voice/%s", getFilesDir(),fShort);
                File inf=new File(fLong);
                if(inf.exists()) {
                	voiceFiles.put(array.optJSONObject(i).optString("station_id"), array.optJSONObject(i).optString("filename"));
                } else {
                	missing=1;
                }
            }
            
		}
		if(obj.has("phrases")) {
            array=obj.optJSONArray("phrases");
            for(int i=0; i<array.length();i++) {
            	String fShort=array.optJSONObject(i).optString("filename");
                String fLong=String.format("%s/voice/%s", getFilesDir(),fShort);
                File inf=new File(fLong);
                if(inf.exists()) {
                	voiceFiles.put("p"+array.optJSONObject(i).optString("idn"), array.optJSONObject(i).optString("filename"));
                } else {
                	missing=1;
                }
            }

		}
		if(missing==1) {
			Intent intent=new Intent(this, HidenActivity.class);
	                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            		    intent.setAction("org.lorratec.judgeaz.busstoptoast");
			intent.putExtra("value", getString(R.string.toast_needvfile));
                        intent.putExtra("valuesecond", "1500");
			startActivity(intent);
		}
	}
	private void updatePhrase(HashMap<String,Object> data) {
    // Only phrases already scheduled are changed. Posting message 17 with no key recomputes the
    // next timer without playing anything.
    if(phraseSchedule!=null && phraseSchedule.containsKey(data.get("idn").toString())) {
	        ((Integer) phraseSchedule.get(data.get("idn").toString()).get("period")).intValue();
            phraseSchedule.get(data.get("idn").toString()).put("period", data.get("period"));
            handler.removeMessages(17);
            Message message = handler.obtainMessage(17);
            message.sendToTarget();
        }
	}
	/**
	 * Tracks whether an utterance is being spoken. When ducking is enabled, it returns audio focus
	 * once speech completes.
	 */
	class SpeechListener extends UtteranceProgressListener {
		
		@Override
		public void onDone(String arg0) {
			speaking=false;
            if(prefs.getBoolean("icchangevol",false)) {
			    audioManager.abandonAudioFocus(focusListener);
            }
		}

		@Override
		public void onError(String arg0) {
			speaking=false;
		}

		@Override
		public void onStart(String arg0) {
			speaking=true;
		}
		
	}

}
