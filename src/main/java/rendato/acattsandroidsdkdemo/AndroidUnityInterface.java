/*
 * Connects Android to Unity through one shared instance: Unity calls the @Keep methods, and every
 * reply goes back through sendEvent as a JSON message to the AndroidManager object. Byte packets
 * from Unity enter at getEvent, which routes them by their four-character tag to the speech,
 * audio, delay or robot-data methods of the current SocialInteraction_SpeechChat. interaction()
 * builds that object and the BootDownload lazily once act is set, and rebuilds the interaction for
 * a new activity or after its session ended, copying the flags and user the setters stored here.
 * playExpression feeds expression packets through getEvent and waits on delay_complete and
 * expression_exit, which other threads can change.
 */
package rendato.acattsandroidsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Keep;

import com.boot.download.BootDownload;
import com.boot.download.UserDetails;
import com.example.bootloadertestf.BootCallback;
import com.google.gson.Gson;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

/**
 * The bridge between the app and Unity. Unity calls the @Keep members; the Java side answers
 * through sendEvent. Once act is set it holds the session's interaction and the downloader.
 */
public class AndroidUnityInterface implements BootCallback {
    private static final String TAG = "AndroidUnityInterface";

    // Event codes sent to Unity
    public static final int ROBOT_CONNECT = 1;
    public static final int A2DP_CONNECT = 2;
    public static final int ROBOT_STATS = 3;
    public static final int BATTERY_LEVEL = 4;
    public static final int ROBOT_REPLY = 5;
    public static final int ROBOT_LIST = 6;
    public static final int MOTION_PLAY = 7;
    public static final int MOTION_PLAY2 = 8;
    public static final int PLAY_EXPRESSION = 9;
    public static final int PLAY_AUDIO = 10;
    public static final int SPEAK_TTS = 11;
    public static final int TTS_START = 12;
    public static final int INIT_TTS = 13;
    public static final int INIT_SPEECK_RECO = 14;
    public static final int RUN_SPEECH_RECO = 15;
    public static final int SPEECH_RECO_ERROR = 16;
    public static final int SEND_KEYWORD_STATS = 17;
    public static final int INTERNET_LOSS = 18;
    public static final int SOCKET_CONNECTION_FAIL = 19;
    public static final int SEND_UNITY_END_GRAPH_EVENT = 20;
    public static final int RECOMMENDATION = 21;
    public static final int UI_POPUPS = 22;
    public static final int WATERMARK = 23;
    public static final int START_NOTIFICATION = 24;
    public static final int ONBOARD_SCREEN = 25;
    public static final int TUTORIAL = 26;
    public static final int BLOCKLY_USER_XML = 27;
    /**
     * Sent by bootCallback, with the outcome in status and empty data.
     */
    public static final int BOOT_STATUS = 28;
    /**
     * Sent by downloadStatus with data "total:current:progress"; totalUpdates 1, currentUpdate 1
     * and progress 50 give "1:1:50".
     */
    public static final int DOWNLOAD_STATUS = 29;

    // Expressions the interaction plays on its own, in the JSON form of ExpressionMsg
    public final String const_blue = "{\"rx\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"time\":20,\"color\":8,\"pattern\":1,\"rate\":75}]}}";
    public final String const_green = "{\"rx\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"time\":20,\"color\":9,\"pattern\":1,\"rate\":75}]}}";
    public final String const_green_delayed_1_sec = "{\"rx\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"time\":20,\"color\":9,\"pattern\":1,\"rate\":75}]},"
            + "\"dx\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"length\":10,\"time\":0,\"data\":\"delay=1000\"}]}}";
    public final String motion_stop = "{\"mx\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"linear\":0,\"angular\":0,\"time\":0,\"type\":0}]}}";

    /**
     * Queried by updateNotification, with the package name, app label and text passed in place of
     * a projection.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://com.miko/notificationupdate");

    public static mikoProperties p;
    public static boolean LOGOUT_FLAG = false;
    public static String TTStext = "";
    public static boolean pause_tts_flag = false;
    /**
     * volatile because playExpression reads it in a loop on its own thread while a stop can be set
     * from another thread.
     */
    public static volatile boolean expression_exit = false;

    private static AndroidUnityInterface instance = null;

    /**
     * Until this is set, interaction() builds nothing and returns socialInteraction as it stands.
     */
    public Activity act;
    public MainActivityCallback act_callback;
    /** The current session's interaction; Unity reads it here afresh for each session. */
    public SocialInteraction_SpeechChat socialInteraction;
    /** The activity the interaction was made for. */
    private Activity interactionAct;
    /**
     * Rebuilt only when act changes; a new session on the same activity keeps this downloader.
     */
    public BootDownload downloader;

    /**
     * Starts as a new UserDetails, so getNBotName and endTutorial have an object to read before
     * setUserData is called.
     */
    private UserDetails userData = new UserDetails();
    public String mobile_name = Build.MODEL;
    public String trigger_value = "0";

    public boolean bluetooth_flag = false;
    public boolean interaction_mode = false;
    public boolean offline_mode = false;
    public boolean busy = false;
    public boolean bluetooth_status = false;
    public boolean CONVO_START_FLAG = false;
    /**
     * playExpression clears it before a delay packet and then polls it; volatile so that a write
     * from another thread reaches that loop.
     */
    public volatile boolean delay_complete = true;
    public boolean inMiniGame = false;
    public boolean state = false;
    public boolean learn_with_miko = false;
    public boolean recommendation_flag = false;
    public boolean recommendation_graph_flag = false;
    public boolean two_wheel_flag = false;
    public boolean send_remove_internet_popup = false;
    public boolean send_stop_expression_flag = false;
    public boolean internet_pop_up_flag = false;
    public boolean web_socket_location_send = false;
    public int internet_loss_count = 0;
    public int mstat = 0;
    public int imust = 0;
    public int fallstatus = 0;
    public int[] encoderCount = new int[100];
    public int encoderCountPointer = 0;

    @Keep
    public static synchronized AndroidUnityInterface getInstance() {
        // The method is synchronized on the class, so two callers racing here still get one
        // instance.
        if (instance == null) {
            instance = new AndroidUnityInterface();
        }
        return instance;
    }

    /**
     * The interaction and the downloader, made on first use once act is set and again for a new
     * activity. An interaction whose session ended (its doEnd ran) serves no other: a fresh one
     * takes its place, with the hub's flags and user.
     */
    private synchronized SocialInteraction_SpeechChat interaction() {
        // The first call after act is set finds interactionAct null, so both objects are built.
        // socialInteraction.doEndPressed is read only when act equals interactionAct, and by then
        // socialInteraction has already been built for that activity.
        if (act != null && (act != interactionAct || socialInteraction.doEndPressed)) {
            if (act != interactionAct) {
                // Only a change of activity replaces the downloader; an ended session on its own
                // reuses it.
                downloader = new BootDownload(act, this);
            }
            interactionAct = act;
            socialInteraction = new SocialInteraction_SpeechChat();
            // Copying the stored values lets a fresh interaction start with what Unity set
            // earlier, which is why each setter also stores its value here.
            socialInteraction.setBluetooth(bluetooth_flag);
            socialInteraction.setInteractionMode(interaction_mode);
            socialInteraction.setOfflineMode(offline_mode);
            socialInteraction.setUserData(userData);
        }
        return socialInteraction;
    }

    @Keep
    public void setBluetooth(boolean b) {
        bluetooth_flag = b;
        interaction().setBluetooth(b);
    }

    @Keep
    public void setInteraction_mode(boolean b) {
        interaction_mode = b;
        interaction().setInteractionMode(b);
    }

    @Keep
    public void setOffline_mode(boolean b) {
        offline_mode = b;
        interaction().setOfflineMode(b);
    }

    @Keep
    public void setUserData(UserDetails u) {
        userData = u;
        interaction().setUserData(u);
    }

    public UserDetails getUserData() {
        return userData;
    }

    public String getNBotName() {
        return userData.getNBotname();
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    /**
     * Sends one event to Unity as the JSON of an AndroidUnityData.
     */
    public void sendEvent(int code, String data, boolean status) {
        AndroidUnityData event = new AndroidUnityData();
        event.setCode(code);
        event.setData(data);
        event.setStatus(status);
        // Unity delivers the string to the OnAndroidEvent method of the AndroidManager game
        // object; the JSON carries code, status and data.
        UnityPlayer.UnitySendMessage("AndroidManager", "OnAndroidEvent", new Gson().toJson(event));
    }

    public void sendBotListUnity(ArrayList<String> robots) {
        // The list is itself JSON, so Unity must parse data a second time to get the names.
        sendEvent(ROBOT_LIST, new Gson().toJson(robots), true);
    }

    /**
     * Bytes for the robot or for the phone's own players, routed by the packet's tag.
     */
    @Keep
    public void getEvent(AndroidUnityData data) {
        byte[] b = data.getBdata();
        // Math.min keeps packets shorter than four bytes from failing: a two-byte packet gives a
        // two-character tag, which matches none of the cases below and goes to SendData.
        String tag = new String(b, 0, Math.min(4, b.length));
        Log.e(TAG, "getEvent " + data.getCode() + ":" + tag);
        if (tag.equals("TTS=")) {
            interaction().speak(b);
        } else if (tag.equals("ATT=")) {
            interaction().speak(b, true);
        } else if (tag.equals("AUD=")) {
            interaction().audio(b);
        } else if (tag.equals("DEL=")) {
            interaction().delay(b);
        } else {
            interaction().SendData(b, true);
        }
    }

    @Keep
    public static boolean playExpression(ExpressionMsg m) {
        ArrayList<ExpressionMsg> list = new ArrayList<>();
        list.add(m);
        return playExpression(list);
    }

    /**
     * Plays each expression's packets in order; an expression with a delay packet holds the next
     * one until the delay completes, while its motion plays. expression_exit stops it. True when
     * every packet was played.
     */
    @Keep
    public static boolean playExpression(ArrayList<ExpressionMsg> list) {
        AndroidUnityInterface ui = getInstance();
        // Reset on entry so that a stop from an earlier run does not cancel this one; a stop
        // raised before this line is therefore lost.
        expression_exit = false;
        for (ExpressionMsg m : list) {
            boolean delay = false;
            for (byte[] packet : m.packData()) {
                // Checked before each packet, so a stop takes effect between packets and never
                // partway through one.
                if (expression_exit) {
                    Log.e(TAG, "expression stopped");
                    return false;
                }
                if (new String(packet, 0, 4).equals("DEL=")) {
                    delay = true;
                    // Cleared before the packet is handed on, so a completion signalled while or
                    // after the delay packet is handled is not overwritten.
                    ui.delay_complete = false;
                }
                AndroidUnityData data = new AndroidUnityData();
                data.setCode(PLAY_EXPRESSION);
                data.setBdata(packet);
                ui.getEvent(data);
            }
            // The wait starts only after all of this expression's packets have gone out, so its
            // motion is already playing. It polls every 50 ms until the delay completes or a stop
            // is raised.
            while (delay && !ui.delay_complete && !expression_exit) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends playback at once with false.
                    return false;
                }
            }
        }
        // A stop raised during the last wait ends the loop, and the method still returns false.
        return !expression_exit;
    }

    @Keep
    public static ExpressionMsg loadExpressionString(String json) {
        return new Gson().fromJson(json, ExpressionMsg.class);
    }

    @Keep
    public static String SerializeString(ExpressionMsg m) {
        return new Gson().toJson(m);
    }

    /**
     * Starts or stops the recogniser's keyword listening.
     */
    @Keep
    public void keyDetection(boolean on) {
        SocialInteraction_SpeechChat s = interaction();
        // Nothing happens while the interaction has no recognizer; keyword listening is not gated
        // by the recognizer's enable flag.
        if (s.speechreco == null) {
            return;
        }
        if (on) {
            s.speechreco.startKeyword();
        } else {
            s.speechreco.stopKeyWord();
        }
    }

    @Keep
    public void autotriggerEnable(boolean on) {
        trigger_value = on ? "1" : "0";
    }

    public void startTutorial(boolean done) {
        sendEvent(TUTORIAL, "", done);
    }

    public void endTutorial() {
        // Passes the current user's name to the downloader, which marks the tutorial as done on
        // the server.
        downloader.updateTutorial(userData.getUsername());
    }

    /**
     * The same content-provider update as the activity's showNotification.
     */
    public void updateNotification(final String text) {
        final String label = act.getApplicationInfo().loadLabel(act.getPackageManager()).toString();
        // Off the main thread, in turn with the activity's query; its cursor is closed at once.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The query carries the values in its projection, and its result is not read.
                Cursor cursor = act.getContentResolver().query(NOTIFICATION_URI, new String[]{act.getPackageName(), label, text}, null, null, null);
                if (cursor != null) cursor.close();
            }
        });
    }

    /**
     * The phone's last known position as "latitude,longitude", or null.
     */
    public String getLocation() {
        try {
            LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider's cached fix is read and no new location is requested, so
            // the result is null when none is cached.
            Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return l == null ? null : l.getLatitude() + "," + l.getLongitude();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device locale; the time uses the device's
        // default time zone and a 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    @Override
    public void bootCallback(boolean status) {
        sendEvent(BOOT_STATUS, "", status);
    }

    @Override
    public void sendEventUnity(int event) {
        // The downloader picks the code; a store redirect, for example, arrives as code 65 with
        // status true.
        sendEvent(event, "", true);
    }

    @Override
    public void downloadStatus(int totalUpdates, int currentUpdate, int progress) {
        sendEvent(DOWNLOAD_STATUS, totalUpdates + ":" + currentUpdate + ":" + progress, true);
    }
}
