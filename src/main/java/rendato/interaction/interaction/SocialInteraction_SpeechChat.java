/*
 * Runs one chat session that links a speech front end, a web socket server and a robot reached
 * over a Bluetooth link. Recognized text goes from process() to webSocketSend(). That method masks
 * listed words for display, may wrap and AES-encrypt the text, and starts a reply watchdog. Server
 * replies arrive in the client's onMessage, are decrypted and passed to setResponse(), which turns
 * XML blocks or plain text into expressions for uinterface to play. init() needs the user already
 * set, and encrypted traffic works only after a login reply carrying a key. A separate handshake
 * of loopback and mode-request packets confirms the robot link once the audio link connects.
 */
package rendato.interaction.interaction;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.Base64;

import com.boot.download.UserDetails;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.connect2.A2DPManager;
import com.google.gson.Gson;
import com.lansalix.audio.AudioPlayer;
import com.lansalix.message.AttributionFrame;
import com.lansalix.message.AttributionMsg;
import com.lansalix.message.AudioFrame;
import com.lansalix.message.AudioMsg;
import com.lansalix.message.TTSFrame;
import com.lansalix.message.TTSMsg;
import com.lansalix.synthesis.AcapelaSpeechSynthesis;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.DatabaseHandler;
import rendato.acattsandroidsdkdemo.DelayFrame;
import rendato.acattsandroidsdkdemo.DelayMsg;
import rendato.acattsandroidsdkdemo.Motion2Msg;
import rendato.apis.APIS;
import rendato.apis.ParameterAPIResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import recognizer.GSpeechRecognizer;

public class SocialInteraction_SpeechChat extends SocialInteraction {

    /**
     * Static AES key decoded from the second ">>>" part of the login reply. encryptText and
     * decryptText both use it, so an encrypted send made before the login reply fails inside the
     * cipher init.
     */
    private static SecretKey SEC_KEY;
    /**
     * The current web socket connection. init() replaces it, clientClose() and doEnd() null it,
     * and the monitor thread closes it when the socket is flagged down while the network is up.
     */
    WebSocketClient client;
    mikoProperties p;
    /**
     * Time of the last watched send. speedTestThread reads only its second-of-minute field, as a
     * starting point for counting.
     */
    Calendar questionSend;
    String filterSentence = "";
    String[] robotChatSentence;
    String text;
    AndroidUnityInterface uinterface = null;
    /**
     * True only between an onOpen that found connectivity and clientClose(). While it is false,
     * webSocketSend refuses to send and takes the no-internet path.
     */
    boolean web_socket_enable = false;
    boolean timeout_exit = false;
    Thread timeout_thread = null;
    Thread internetThread = null;
    /**
     * Last result of CheckInternet() as seen by onOpen or the monitor thread. onMessage handles a
     * reply only while this is true and otherwise runs noInternet().
     */
    boolean internet_flag = false;
    /**
     * Session counter. onOpen sets it to 1 right after sending the login line, so the first reply
     * that finds count 1 and encryption_mode 0 is read as the login reply. Each later send moves
     * it forward, and so does each server id larger than it.
     */
    int count = 0;
    /**
     * Reply ids the server reported as timed out, in arrival order. A later reply whose id equals
     * the head of this list is dropped, and that entry is removed.
     */
    ArrayList<String> time_out_arr = new ArrayList<>();
    boolean set_offline_mode = false;
    /**
     * Set by doEnd() or by a robot disconnect. On its next 10-second tick the monitor thread then
     * sends a final loss event and returns.
     */
    boolean runnable_break = false;
    /**
     * Set when the monitor ends a learn-mode graph because the network dropped. startTutorial()
     * then sends Start_Convo again after the next login.
     */
    boolean sending_start_convo = false;
    String start_graph_name = "";
    /**
     * The three spoken notices that noInternet() chooses between. speechEnd() compares the
     * finished display text against them to report a socket failure in learn mode.
     */
    String INTERNET_CONNECTION_LOST_SPEECH_1 = "Oh no! The internet seems to be on a break. Attempting to reconnect.";
    String INTERNET_CONNECTION_LOST_SPEECH_2 = "Oh no! The internet seems to be on a break. Attempting to reconnect.";
    String INTERNET_CONNECTION_LOST_SPEECH_3 = "Oh my god!  Looks like the internet just went on vacation. I need you to restart the app.";
    public boolean answerReceivedFlag = false;
    public boolean questionSndFlag = false;
    /**
     * Seconds the reply watchdog waits, counted as one-second sleeps.
     */
    public final int MAX_WAITING_REPLY_TIME = 10;
    public boolean internetLoss = false;
    /**
     * Gate for retryInternetConnection(): only one retry may start a new init(). The gate reopens
     * when a close callback runs or when a check finds no network.
     */
    boolean init_started = true;
    /**
     * Number of noInternet() calls since the last successful onOpen. It picks the notice that is
     * spoken and decides whether a reconnect is tried.
     */
    int internet_count = 0;
    /**
     * Stays 0 until the login reply says otherwise. A value of 1 makes webSocketSend encrypt and
     * onMessage decrypt every message, and clientClose() sets it back to 0.
     */
    private int encryption_mode = 0;
    private int timeout_count = 0;
    boolean mictesting = false;
    public boolean doEndPressed = false;
    boolean speedTestThreadStart = false;
    boolean speedThreadBreak = false;
    AudioManager amanager;
    DatabaseHandler databaseHandler;

    /**
     * Flags shared with bootLoaderThread. connectStatus(true) sets send_bootloader_data, a
     * loopback reply sets send_modr_request, and a firmware reply sets bootLoaderThreadStop; the
     * thread clears each flag after acting on it.
     */
    public boolean send_modr_request;
    public boolean bootLoaderThreadStop;
    public boolean send_bootloader_data;
    public boolean start_Trigger_internet_loss;
    /**
     * Marker strings. RobotMessageCallback looks for them inside robot replies, and they are
     * padded to 100 bytes when sent to the robot.
     */
    public static final String BOOTLOADER_FIRMWARE = "<BOOT>";
    public static final String TARGET_FIRMWARE = "<TRGF>";
    public static final String LOOPBACK_TEST_BYTE = "<LOOPBACK_TEST_BYTE>";
    public static final String MODE_REQUEST = "<MODR>";

    // Periodically checks connectivity while the web socket session is active
    Runnable internetMonitor = new Runnable() {
        @Override
        public void run() {
            // The outer loop restarts the inner one after any exception, so the thread ends only
            // through runnable_break. Each tick sleeps 10 s and then checks the network. An
            // interrupted sleep or a failed close lands in the catch, which marks the network as
            // down.
            while (true) {
                try {
                    while (true) {
                        Thread.sleep(10000);
                        internet_flag = CheckInternet();
                        Log.e(TAG, "internet flag status " + internet_flag + ":" + web_socket_enable);
                        // A socket flagged down while the network is back is closed and dropped,
                        // so that a later init() starts from a fresh client.
                        if (!web_socket_enable && internet_flag) {
                            if (client != null) {
                                client.closeBlocking();
                            }
                            client = null;
                        }
                        // In learn mode a lost network ends the running graph and turns off auto
                        // trigger and keyword detection. sending_start_convo then asks
                        // startTutorial() to restart the conversation after the next login.
                        if (!internet_flag && uinterface.learn_with_miko) {
                            Log.e(TAG, "learn_with_miko: " + uinterface.learn_with_miko);
                            Log.e(TAG, "Ending graph in Miko's Classroom as internet is lost");
                            uinterface.sendEvent(AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT, "End_Graph", true);
                            uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", true);
                            sending_start_convo = true;
                            uinterface.autotriggerEnable(false);
                            uinterface.keyDetection(false);
                        }
                        // This check comes after the network checks, so a stop request still sends
                        // one last loss event, with false, before the thread returns. The flag is
                        // cleared for the next start.
                        if (runnable_break) {
                            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
                            Log.e("zz", "Breaking Runnable");
                            runnable_break = false;
                            return;
                        }
                        // internetLoss stays set until startTutorial() clears it after the next
                        // successful login.
                        if (!internet_flag) {
                            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                            internetLoss = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Thread closed msg:" + e.getMessage());
                    e.printStackTrace();
                    internet_flag = false;
                }
            }
        }
    };

    // Waits for the reply to the last message and reports an internet loss if none arrives in time;
    // each message it watches runs it on a new thread
    Runnable speedTestThread = new Runnable() {
        @Override
        public void run() {
            // Only the difference matters: seconds starts at the second-of-minute of questionSend,
            // and maxSecondWaiting is ten more. With 50 and 60 the loop runs for 50 through 60 and
            // sleeps 11 times, about 11 s, unless a reply or a break ends it sooner.
            int seconds = questionSend.get(Calendar.SECOND);
            int maxSecondWaiting = seconds + MAX_WAITING_REPLY_TIME;
            Log.e("zz", "inside reply monitor thread");
            speedTestThreadStart = true;
            while (seconds <= maxSecondWaiting && !answerReceivedFlag) {
                // A second send while this thread runs sets speedThreadBreak. That ends this wait
                // early with seconds below the limit, so no loss event is sent. The newer send
                // starts no watchdog of its own while speedTestThreadStart is still true.
                if (speedThreadBreak) {
                    Log.e(TAG, "breaking from speed thread");
                    speedThreadBreak = false;
                    break;
                }
                seconds++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // When the loop runs out, seconds is maxSecondWaiting plus one, so this fires only
            // when no reply came. A logout suppresses the loss event.
            if (seconds >= maxSecondWaiting && !answerReceivedFlag) {
                Log.e("zz", "response not yet received client closing");
                if (!AndroidUnityInterface.LOGOUT_FLAG) {
                    uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                }
            }
            // Cleared so that the next watched send can start a new watchdog.
            speedTestThreadStart = false;
        }
    };


    /**
     * Field initializers run before this body, so mictesting is false here and no AudioManager is
     * fetched. binterface is the Bluetooth application layer, and it calls back into this object.
     */
    public SocialInteraction_SpeechChat() {
        uinterface = AndroidUnityInterface.getInstance();
        if (mictesting)
            amanager = (AudioManager) uinterface.act.getSystemService(Context.AUDIO_SERVICE);
        binterface = new ApplicationLayer(this);

        // Loads the swear word list into the database used by the profanity filter
        if (uinterface.act.getPackageName().equals("com.miko.parent")){
            // Only one package gets a databaseHandler; elsewhere it stays null and webSocketSend
            // skips the word masking. The word list is loaded on a background thread, and only
            // while the table is empty.
            databaseHandler = new DatabaseHandler(uinterface.act);
            if (databaseHandler.isTableEmpty()){
                Log.e(TAG, "Database is Empty inserting data");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BufferedReader reader = null;
                        String content = "";
                        ArrayList<String> wordsArrayList = new ArrayList<>();
                        try {
                            reader = new BufferedReader(new InputStreamReader(uinterface.act.getAssets().open("swearWords.csv"),"UTF-8"));
                            String mLine;
                            // Lines are joined without a separator and then split on commas, so
                            // the file is read as one comma list. An entry is kept only if its
                            // trimmed length is over one, but it is stored untrimmed. For
                            // "a,bb,ccc" the words kept are "bb" and "ccc".
                            while ((mLine = reader.readLine()) != null){
                                content += mLine;
                            }
                            String[] words = content.split(",");
                            for ( String word : words){
                                if (word.trim().length()>1){
                                    wordsArrayList.add(word);
                                }
                            }
                            android.util.Log.e("zz", "all word added");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (reader!=null){
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        Log.e(TAG, "inserting record in database :"+wordsArrayList.size());
                        // Runs even after a read error and inserts whatever was collected, which
                        // may be an empty list.
                        databaseHandler.insertWords(wordsArrayList);
                    }
                }).start();
            }
        }
    }

    /**
     * Gson target for server replies; only the "message" key is read, and other keys are ignored.
     * A reply without that key leaves message null, and the equals call in onMessage then throws
     * into the outer catch, which only logs.
     */
    class Response {
        String message;
    }

    @Override
    public void onKeyWordStart1() {
        Log.e(TAG,"sending the analytics stats");
        uinterface.sendEvent(AndroidUnityInterface.SEND_KEYWORD_STATS,"",true);
    }

    @Override
    public void onError(){
        uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
        uinterface.setBusy(false);
    }

    @Override
    public void onKeyWordStart(){
        Log.e(TAG,"SSSSSS onkyword start");
        startCallback();
        uinterface.sendEvent(uinterface.PLAY_EXPRESSION,"",false);
        uinterface.setBusy(true);
    }

    @Override
    public void retryInternetConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "retry init User");
                if (CheckInternet()) {
                    Log.e(TAG, "init_started:" + init_started);
                    // init_started is consumed here so that overlapping retries cannot open two
                    // sockets. It returns to true through the close callbacks or the no-network
                    // branch below.
                    if (init_started) {
                        init_started = false;
                        uinterface.send_remove_internet_popup = true;
                        try {
                            Log.e(TAG, "inside internet pop up thread");
                            // After 5 s, if send_remove_internet_popup is still set, nothing
                            // cleared it in the meantime and the loss popup stays up. Otherwise
                            // the popup follows web_socket_enable. init(user) runs in every case,
                            // even after an interrupted sleep.
                            Thread.sleep(5000);
                            if (uinterface.send_remove_internet_popup) {

                                Log.e(TAG, "message has not been send to unity ");
                                uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                                uinterface.send_remove_internet_popup = false;
                            } else {
                                if (!web_socket_enable) {
                                    Log.e(TAG, "checking internet");
                                    uinterface.sendEvent(uinterface.INTERNET_LOSS, "", true);
                                } else {
                                    Log.e(TAG, "message has been send to unity ");
                                    uinterface.sendEvent(uinterface.INTERNET_LOSS, "", false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            uinterface.sendEvent(uinterface.INTERNET_LOSS, "", false);
                        }
                        init(user);
                    } else {
                        // A retry made while another is in progress only reports the current
                        // socket state to the UI.
                        Log.e(TAG, "inside else ");
                        if (web_socket_enable) {
                            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
                        } else {
                            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                        }
                    }
                } else {
                    // With no network the client is dropped and the no-internet notice runs. The
                    // gate then reopens so that the next retry may reconnect.
                    client = null;
                    noInternet();
                    init_started = true;
                }
            }
        }).start();
    }

    /**
     * Converts an XML reply with org.json. The root must hold a "block" object. Its "expression"
     * is first read as an array, taking tx.seq[0].data_dsp from each entry and skipping entries
     * that fail to parse. If expression is a single value, getJSONArray throws and the catch reads
     * that entry's tx.seq[0].data instead. Results are joined with newlines, and a missing "block"
     * throws JSONException to the caller.
     */
    private static String convert(String XML_TEXT) throws JSONException {

        JSONObject xmlJSONObj = XML.toJSONObject(XML_TEXT);
        xmlJSONObj.toString();
        JSONObject data = xmlJSONObj.getJSONObject("block");
        String resp = "";
        try {
            JSONArray expression = data.getJSONArray("expression");
            for (int i = 0; i < expression.length(); i++) {
                String jsonObj1 = expression.getString(i);
                try {
                    JSONObject jsonObj = new JSONObject(jsonObj1);
                    String output = jsonObj.getJSONObject("tx").getJSONArray("seq").getJSONObject(0).getString("data_dsp");
                    resp += output + "\n";
                    System.out.println(output);
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            String expression = data.getString("expression");
            JSONObject jsonObj = new JSONObject(expression);
            String output = jsonObj.getJSONObject("tx").getJSONArray("seq").getJSONObject(0).getString("data");
            resp = output + "\n";
            System.out.println(output);
        }
        return resp;
    }

    /**
     * True only when the whole string is one element whose closing tag repeats the opening tag
     * name, through the \1 back-reference; DOTALL lets content span lines. "<block>a</block>"
     * matches, while "<a>x</a><b>y</b>" does not. Null, blank, or text not starting with "<"
     * returns false before the pattern is compiled. The match runs on the untrimmed string, so
     * leading spaces pass the startsWith check but fail the match.
     */
    public static boolean isXMLLike(String inXMLStr) {

        boolean retBool = false;
        Pattern pattern;
        Matcher matcher;

        final String XML_PATTERN_STR = "<(\\S+?)(.*?)>(.*?)</\\1>";

        if (inXMLStr == null)
            return retBool;

        if ((inXMLStr.trim().length() > 0) && (inXMLStr.trim().startsWith("<"))) {

            pattern = Pattern.compile(XML_PATTERN_STR,
                    Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

            matcher = pattern.matcher(inXMLStr);
            retBool = matcher.matches();

            System.out.println("Matcher " + matcher);
            System.out.println("pattern " + pattern);
            System.out.println("retBool " + retBool);
        }

        return retBool;
    }

    /**
     * Wraps text in a one-frame TTS message whose length is the character count and whose time is
     * 0. setResponse uses it for plain-text replies.
     */
    public static TTSMsg create_TTS(String s) {
        TTSMsg m = new TTSMsg();
        TTSFrame f = new TTSFrame();
        f.setData(s);
        f.setLength(s.length());
        f.setTime(0);
        m.playFrame(f);
        return m;
    }

    /**
     * Same single-frame wrapping for a "delay=" string; the frame reaches delay(byte[]) later,
     * which parses the number out.
     */
    public static DelayMsg delay_parse(String s) {
        DelayMsg m = new DelayMsg();
        DelayFrame f = new DelayFrame();
        f.setData(s);
        f.setLength(s.length());
        f.setTime(0);
        m.playFrame(f);
        return m;
    }

    @Override
    public void onBegin() {
        // Turns on the green expression when the session begins.
        ExpressionMsg m = uinterface.loadExpressionString(uinterface.const_green);
        uinterface.playExpression(m);
        Log.e(TAG, "entered on begin");
    }

    @Override
    public void delay(byte[] data) {
        DelayMsg m = new DelayMsg();
        byte[] tmp = new byte[data.length - 4];
        System.arraycopy(data, 4, tmp, 0, tmp.length);
        for (int i = 0; i < tmp.length; i++) {
            Log.e(TAG, "rrr:" + tmp[i]);
        }
        m.unpackbytes(tmp);
        String text = new String(m.getSeq().get(0).getData());
        text = text.substring(6, text.length());
        Log.e(TAG, "delay is " + text);
        delay_start(Integer.parseInt(text));
    }


    /**
     * Timer polled every 400 ms. It stops when the elapsed polls reach delay or when stop() is
     * called, and in both cases it sets uinterface.delay_complete.
     */
    class Task implements Runnable {
        int delay = 0;
        boolean exit_flag = false;

        public Task(int delay) {
            this.delay = delay;
            exit_flag = false;
        }

        public void stop() {
            exit_flag = true;
        }

        @Override
        public void run() {
            int i = 0;
            while (true) {
                try {
                    Thread.sleep(400);
                    // The test comes after each sleep and uses the count from before it. So delay
                    // 1000 ends at i=3, after about 1600 ms, and delay 0 ends after a single 400
                    // ms sleep.
                    if (i * 400 >= delay) {
                        break;
                    }
                    if (exit_flag) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                i++;
            }
            exit_flag = true;
            uinterface.delay_complete = true;
        }
    }

    @Override
    public void delay_stop() {
        if (delayTask != null) {
            delayTask.stop();
        }
        if (task_thread != null) {
            try {
                task_thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        task_thread = null;
    }

    @Override
    public void delay_start(int delay) {
        if (delayTask != null) {
            if (task_thread != null) {
                try {
                    delayTask.stop();
                    task_thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        delayTask = new Task(delay);
        task_thread = new Thread(delayTask);
        task_thread.start();
    }

    /**
     * The current delay task and its thread. delay_start replaces both, and delay_stop clears the
     * thread.
     */
    Task delayTask;
    Thread task_thread;

    @Override
    public void sendUpdatedLocation(String data) {
        Log.e(TAG, "Sending Updated Location:" + data);
        webSocketSend(data);
    }

    @Override
    public void initSpeechReco() {
        Log.e(TAG, "initComplete speech reco");
        speechreco = new GSpeechRecognizer(act);
        speechreco.callback = this;
        speechreco.setParams(act, "");
        speechreco.enable = true;
        speechreco.initSpeechRecognizer();
    }

    @Override
    public void shutdownSpeechReco() {
        if (speechreco != null) {
            speechreco.shutdown();
            speechreco = null;
        }
    }

    @Override
    public void runSpeechReco() {
        if (speechreco != null) {
            Log.e(TAG, "starting speech reco");
            speechreco.stopKeyWord();
            speechreco.start();
            speechreco.resume();
        }
    }

    @Override
    public void pauseSpeechReco() {
        if (speechreco != null) {
            Log.e(TAG, "pausing speech reco");

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speechreco.doExit();
                    if (speechreco.getInit()) {
                        Log.e(TAG, "speeh reco is running pausing the recognition");
                        speechreco.pause();
                    } else {
                        uinterface.keyDetection(false);
                    }
                }
            });
        }
    }

    @Override
    public void stopSpeechReco() {
        if (speechreco != null) {
            Log.e(TAG, "starting speech reco");
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speechreco.doStop();
                }
            });
        }
    }

    @Override
    public void initComplete(boolean status) {
        Log.e(TAG, "initComplete speech reco");
        uinterface.sendEvent(AndroidUnityInterface.INIT_TTS, "", status);
    }

    @Override
    public void speak(String text) {
        synthesis.setText(text);
        synthesis.speak(synthesis.getText());
    }

    @Override
    public void initSynthesis() {
        Log.e(TAG, "calling synthesis.initSpeechSynthesis();");
        if (p != null) {
            p = mikoProperties.getInstance(act);
        }
        if (p.getPOPUP()) {
            Log.e(TAG, "internet flag is true");
            uinterface.internet_pop_up_flag = false;
        } else {
            Log.e(TAG, "internet flag is false");
            uinterface.internet_pop_up_flag = true;
        }
        uinterface.p.getSpeechMode();
        synthesis = new AcapelaSpeechSynthesis();
        synthesis.callback = this;
        synthesis.setParams(act, "json");
        synthesis.enable = true;
        synthesis.initSpeechSynthesis();
        Log.e(TAG, "completed calling synthesis.initSpeechSynthesis();");
    }

    @Override
    public void shutdownSynthesis() {
        if (synthesis != null) {
            synthesis.shutdown();
            synthesis = null;
        }
    }

    @Override
    public void initAudio() {
        audio = new AudioPlayer(act);
        audio.act = this;
    }

    @Override
    public void audio(String text) {
        audio.play(text);
    }

    @Override
    public void audio(byte[] data) {
        AudioMsg m = new AudioMsg();
        byte[] tmp = new byte[data.length - 4];
        System.arraycopy(data, 4, tmp, 0, tmp.length);
        for (int i = 0; i < tmp.length; i++) {
            Log.e(TAG, ":" + tmp[i]);
        }
        m.unpackbytes(tmp);
        final String text = new String(m.getSeq().get(0).getData());
        final int pause = m.getSeq().get(0).getTime();
        Log.e(TAG, "klug.audio is " + text + ":" + pause);
        if (audio != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(TAG, "playing klug.audio file from the assets klug/audio/" + text);
                        audio.play(text, pause);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void speak(byte[] data, boolean isAttribution) {
        if (!isAttribution) speak(data);
        else {
            AttributionMsg m = new AttributionMsg();
            byte[] tmp = new byte[data.length - 4];
            System.arraycopy(data, 4, tmp, 0, tmp.length);
            m.unpackbytes(tmp);
            ArrayList<AttributionFrame> f = m.getSeq();
            if (f != null && f.size() > 0) {
                String tts_string = new String(m.getSeq().get(0).getData());
                Log.e("zz", "Speak = " + tts_string);
                String[] arr = tts_string.split("~");
                String attribution = "";
                if (arr.length >= 3) {
                    attribution = arr[2];
                }
                String data1 = arr[0];
                String dsp1 = arr[1];
                String tts_string2;
                if (dsp1.length() > 0) {
                    if (data1.length() > 0) tts_string2 = data1 + "~" + dsp1;
                    else {
                        data1 = dsp1;
                        tts_string2 = data1 + "~" + dsp1;
                    }
                } else {
                    tts_string2 = data1 + "~" + data1;
                }
                if (attribution.length() > 0 && p.enableAttribution()) {
                    tts_string2 += "~" + attribution;
                }

                synthesis.setText(tts_string2);
                // The dsp part, at index 1, becomes the display text and is also published as
                // AndroidUnityInterface.TTStext. The whole tilde string is what gets passed to
                // synthesis.
                if (tts_string2.contains("~")) {
                    String[] textContent = tts_string2.split("~");
                    synthesis.setText(tts_string2);
                    synthesis.setDtext(textContent[1]);
                    AndroidUnityInterface.TTStext = synthesis.getDtext();
                } else {
                    synthesis.setText(tts_string2);
                }
                // Silent mode or a paused TTS skips synthesis but still calls speechEnd(). The
                // reply event and the default rim therefore happen as if speech had finished.
                if (uinterface.p.isSilentMode()){
                    Log.e(TAG,"Not speaking tts as silent mode is on");
                    speechEnd();
                }
                else {
                    try {
                        Log.e(TAG, "speech is text:" + synthesis.getText());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (!AndroidUnityInterface.pause_tts_flag) {
                        synthesis.speak(synthesis.getText().trim());
                    } else {
                        speechEnd();
                    }
                }
            }
        }
    }

    @Override
    public void speak(byte[] data) {
        TTSMsg m = new TTSMsg();
        byte[] tmp = new byte[data.length - 4];
        System.arraycopy(data, 4, tmp, 0, tmp.length);
        m.unpackbytes(tmp);
        ArrayList<TTSFrame> f = m.getSeq();
        if (f != null && f.size() > 0) {
            String tts_string = new String(m.getSeq().get(0).getData());
            Log.e("zz", "Speak = " + tts_string);
            if (new String(m.getSeq().get(0).getData()).contains("~")) {
                String[] textContent = new String(m.getSeq().get(0).getData()).split("~");
                synthesis.setText(new String(m.getSeq().get(0).getData()));
                synthesis.setDtext(textContent[1]);
                AndroidUnityInterface.TTStext = synthesis.getDtext();
            } else {
                synthesis.setText(new String(m.getSeq().get(0).getData()));
            }

            if (uinterface.p.isSilentMode()){
                Log.e(TAG,"Not speaking tts as silent mode is on");
                speechEnd();
            }
            else {
                try {
                    Log.e(TAG, "speech is text:" + synthesis.getText());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (!AndroidUnityInterface.pause_tts_flag) {
                    synthesis.speak(synthesis.getText().trim());
                } else {
                    speechEnd();
                }
            }
        }
    }

    @Override
    public void shutdownAudio() {

    }

    @Override
    public void SendData(byte[] data, boolean ackFlag) {
        if (uinterface.bluetooth_flag) {
            binterface.sendData(data, ackFlag);
            Log.e(TAG, "SendData Completed sending data");
        } else {
            Log.e(TAG, "SendData not sending data");
        }
    }

    @Override
    public void setBluetooth(boolean bluetooth) {
        if (bluetooth) {
            binterface.setBluetooth(1);
        } else {
            binterface.setBluetooth(0);
        }
    }

    @Override
    public void initA2DP(final String address, final int method) {
        manager = new A2DPManager();
        manager.application = act;
        manager.callback = this;
        if (binterface.getBluetoothStatus() != 0) {
            Log.e(TAG, "bluetooth status is true ");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (method == 0) {
                        manager.init(address, true);
                    } else {
                        manager.init_new(address, true);
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "bluetooth status is false ");
                    connectStatus(true);
                }
            }).start();
        }
    }

    @Override
    public void initA2DP(final String address) {
        manager = new A2DPManager();
        manager.application = act;
        manager.callback = this;
        if (binterface.getBluetoothStatus() != 0) {
            Log.e(TAG, "bluetooth status is true ");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.init(address, true);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "bluetooth status is false ");
                    connectStatus(true);
                }
            }).start();
        }
    }

    @Override
    public void disconnectA2DP(final String address, final int method) {
        if (manager != null) manager = new A2DPManager();
        manager.application = act;
        manager.callback = this;

        if (binterface.getBluetoothStatus() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (method == 0) {
                        manager.init(address, false);
                    } else {
                        manager.init_new(address, false);
                    }
                }
            }).start();
        } else {
            connectStatus(false);
        }
    }

    @Override
    public void disconnectA2DP(final String address) {
        if (manager != null) manager = new A2DPManager();
        manager.application = act;
        manager.callback = this;

        if (binterface.getBluetoothStatus() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.init(address, false);
                }
            }).start();
        } else {
            connectStatus(false);
        }
    }

    @Override
    public void partialSpeech(int start, int length) {
    }

    @Override
    public void speechStarted() {
        Log.e(TAG, "Completed speaking yy");
        if (uinterface != null) {
            if (getInteractionMode()) {
                Log.e(TAG, "showing the start button");
                uinterface.sendEvent(uinterface.TTS_START, "", true);
            }
        }
    }

    @Override
    public void speechEnd() {
        Log.e(TAG, "Completed speaking xx :" + synthesis.getText() + " : " + synthesis.getDtext());
        if (uinterface != null) {
            uinterface.sendEvent(uinterface.SPEAK_TTS, "", true);
            if (getInteractionMode()) {
                Log.e(TAG, "interaction mode is true");
                String otext;
                String[] textParts = synthesis.getDtext().trim().split("~");
                if (textParts.length > 1) {
                    if (p.enableAttribution()) otext = synthesis.getDtext().trim();
                    else otext = textParts[0];
                } else otext = synthesis.getDtext().trim();
                Log.e(TAG, "Sending robot repy");
                uinterface.sendEvent(uinterface.ROBOT_REPLY, otext, true);

                // A finished notice from noInternet() tells the learn-mode screen that the socket
                // failed.
                if (synthesis.getDtext().contains(INTERNET_CONNECTION_LOST_SPEECH_1)
                        || synthesis.getDtext().contains(INTERNET_CONNECTION_LOST_SPEECH_2)
                        || synthesis.getDtext().contains(INTERNET_CONNECTION_LOST_SPEECH_3)) {
                    if (uinterface.learn_with_miko) {
                        uinterface.sendEvent(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", true);
                    }
                }

                Log.e(TAG, "after handling internet lost message");
            }
        }
        Log.e(TAG, "checking kbc flag" + uinterface.p.getGame());
        if (uinterface.p.getGame().equals("KBC")) {
            Log.e(TAG, "not called in kbc");
        } else {
            Log.e(TAG, "calling default rim");
            default_rim();
        }
    }

    @Override
    public void audioEnd() {
        Log.e(TAG, "klug.audio End");
        if (uinterface != null) {
            uinterface.sendEvent(uinterface.PLAY_AUDIO, "", true);
        }
    }

    @Override
    public void initSocialInteraction() {
        // Delegates to doInit, so the Bluetooth layer starts on its worker thread.
        doInit();
    }

    @Override
    @Keep
    public void findRobots() {
        if (binterface != null)
            binterface.getPairedDevicesList();
    }

    @Override
    public void setParams(Activity _act, String _params) {
        act = _act;
        params = _params;
        p = mikoProperties.getInstance(act);
    }

    @Override
    public int doInit() {
        Log.e("ZZ", "inside doinit");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    Log.e("ZZ", "String bluetooth");
                    binterface.onCreateView(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return 0;
    }


    @Override
    public void resetPendingBluetoothACKs() {
        // Clears the Bluetooth layer's pending acknowledgements, if the layer exists.
        if (binterface != null)
            binterface.resetACK();
    }

    @Override
    public int doEnd() {
        if (uinterface != null) {
            AndroidUnityInterface.expression_exit = true;
        }
        uinterface.keyDetection(false);

        if (synthesis != null) {
            synthesis.doStop();
            audio.stop();
            delay_stop();
            shutdownSynthesis();
            shutdownAudio();
        }
        if (binterface != null)
            binterface.shutDown();
        doEndPressed = true;
        runnable_break = true;
        if (client != null) {
            Log.e("zz", "Closing in doEnd");
            client.close();
        }
        client = null;
        return 0;
    }

    @Override
    public int doProcess() {
        return 0;
    }

    /**
     * Static, so it is shared by every instance. setUserData copies fields into it, and init and
     * startTutorial read it.
     */
    static UserDetails user = new UserDetails();

    public SecretKey decodeKeyFromString(String keyStr) {
        // Decodes Base64 without line wrapping and uses all the decoded bytes as the AES key. The
        // length therefore chooses a 128, 192 or 256-bit key, and any other length fails at cipher
        // init.
        byte[] decodedKey = Base64.decode(keyStr, Base64.NO_WRAP);
        return new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    }

    /**
     * Reverse of encryptText: Base64 decode, then AES/ECB/PKCS5Padding with SEC_KEY. A wrong key
     * or damaged text throws from doFinal, and onMessage then drops that reply. Bytes become a
     * String in the platform default charset.
     */
    public String decryptText(String encryptedData) throws Exception {
        Log.e(TAG, "descrypting text");
        //Decryption

        byte[] byteCipherText = Base64.decode(encryptedData, Base64.NO_WRAP);
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, SEC_KEY);
        byte[] bytePlainText = aesCipher.doFinal(byteCipherText);
        return new String(bytePlainText);
    }

    @Override
    public void setUserData(UserDetails userDetails) {

        user.setUsername(userDetails.getUsername());
        user.setPassword(userDetails.getPassword());
        user.setBotname(userDetails.getBotname());
        Log.e(TAG, "user details updating " + user.getUsername() + ":" + user.getBotname());
    }

    @Override
    public void startTutorial1() {
        if (p.onboaring()) {
            uinterface.sendEvent(uinterface.ONBOARD_SCREEN, "", true);
        }
    }

    /**
     * onMessage calls this on the socket thread after a valid login reply. The parameter API and
     * version calls here block message handling until they return.
     */
    public void startTutorial() {
        boolean value = uinterface.downloader.getTutorial(user.getUsername());
        // A user who has not done the tutorial gets the demo graph started; for other users,
        // notification parameters are checked.
        if (!value) {
            startGraph("g_miko_demo_start");
            uinterface.startTutorial(value);
        } else {
            uinterface.startTutorial(value);

            boolean notify_flag = false;
            ArrayList<ParameterAPIResponse.Record> records = APIS.parameter_api(user.getUsername(), "1");
            if (records != null) {
                Log.e(TAG, "received flag response");
                // Only the first record named "notification_flag..." whose mod_flag is neither
                // null nor "0" raises a popup. With "notification_flag_a" at "0" and
                // "notification_flag_b" at "1", the UI gets "UI_EVENT:notification_flag_b". If
                // none qualifies, UI_POPUPS is sent with false.
                for (int i = 0; i < records.size(); i++) {
                    ParameterAPIResponse.Record record = records.get(i);
                    Log.e(TAG, "received record 1 " + record.getvName() + ":" + record.getMod_flag() + ":" + record.getParent_mod_flag() + ":" + record.getExecuted_before());
                    if (record.getvName() != null && record.getvName().startsWith("notification_flag")) {
                        String mod_flag = record.getMod_flag();
                        String parent_mod_flag = record.getParent_mod_flag();
                        Log.e(TAG, "the mod flags for parametes " + record.getvName() + "~" + mod_flag + "~" + parent_mod_flag);
                        if (mod_flag != null && !mod_flag.equals("0")) {
                            Log.e(TAG, "seding the ui popups notifcations as true");
                            notify_flag = true;
                            uinterface.sendEvent(AndroidUnityInterface.UI_POPUPS, "UI_EVENT:" + record.getvName(), true);
                            break;
                        }
                    }
                }
            } else {
                Log.e(TAG, "the response is null from the parameter api call");
            }

            if (!notify_flag) {
                uinterface.sendEvent(AndroidUnityInterface.UI_POPUPS, "", false);
            }

            Log.e(TAG, "sending_start_convo:" + sending_start_convo);
            Log.e(TAG, "Sending End Graph");
            // Restarts a conversation the monitor ended. In learn mode the later check also sends
            // Start_Convo, so it goes out twice when this flag was set.
            if (sending_start_convo && uinterface.learn_with_miko) {
                sending_start_convo = false;
                webSocketSend("Start_Convo");
                Log.e(TAG, "Starting Graph:" + start_graph_name);
                uinterface.keyDetection(false);
                uinterface.autotriggerEnable(true);
            }

        }

        if (p.getWaterMark()) {
            String package_name = act.getPackageName();
            Log.e(TAG, "checking google playstore version for the package" + package_name);
            // versionStatus 1 shows watermark "2", and 0 shows "1". Any other value shows nothing.
            int versionStatus = uinterface.downloader.getVersion(package_name);
            if (versionStatus == 1) {
                Log.e(TAG, "App is beta version");
                uinterface.sendEvent(AndroidUnityInterface.WATERMARK, "2", true);
            } else if (versionStatus == 0) {
                Log.e(TAG, "app update available");
                uinterface.sendEvent(AndroidUnityInterface.WATERMARK, "1", true);
            } else {
                Log.e(TAG, "app is of proper version");
            }
        }

        String location = uinterface.getLocation();
        if (location != null) {
            Log.e(TAG, "sending location : update_location~" + location);
            // The flag is set before the send so that it already holds when the location goes out.
            uinterface.web_socket_location_send = true;
            webSocketSend("update_location~" + location);
        } else {
            Log.e(TAG, "Unable to get location");
        }

        if (uinterface.learn_with_miko) {
            Log.e(TAG, "sending Start Convo if you are on learn with miko screen");
            webSocketSend("Start_Convo");
        }

        // Clears a loss flagged by the monitor, the close callbacks or init(), now that login has
        // succeeded. internet_loss_count is also reset.
        if (internetLoss) {
            Log.e(TAG, "sending internet loss flag as false");
            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
            internetLoss = false;
        }

        uinterface.internet_loss_count = 0;
    }

    /**
     * Sets timeout_exit and joins timeout_thread. onMessage calls this for every reply that is not
     * a timeout notice.
     */
    public void clearTimeout() {
        if (timeout_thread != null) {
            timeout_exit = true;
            try {
                timeout_thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks in connectBlocking, so its callers run it off the UI thread: onInit, the retry
     * thread, or noInternet. The URI comes from p.getKey3(), with the Draft_17 handshake and a 10
     * 000 ms connect timeout. Offline mode builds the client but never connects, so
     * web_socket_enable stays false.
     */
    void init(final UserDetails user) {
        Log.e(TAG, "user details for websocket loging are " + user.getUsername() + ":" + user.getBotname());
        try {
            String destUri = p.getKey3();
            URI echoUri = new URI(destUri);

            Log.e(TAG, "connecting to websocket service " + destUri);
            // An existing client is closed first. When doEnd did not end the session, internetLoss
            // is set so that startTutorial clears the loss popup after the next login.
            if (client != null) {
                Log.e(TAG, "websocket already exisits ");
                client.closeBlocking();
                client = null;
                if (!doEndPressed) {
                    doEndPressed = false;
                    Log.e(TAG, "sending internet loss as true 1");
                    internetLoss = true;
                }
            }
            client = new WebSocketClient(echoUri, new Draft_17(), null, 10000) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // An open socket alone is not trusted; CheckInternet must also pass. The login
                    // line is plain LD_DETAILS unless notifications are on. With notifications on
                    // it is LD_DETAILS_NEW, which adds bot name and app version when versionInfo
                    // is on. The monitor thread starts only once per instance.
                    try {
                        internet_flag = CheckInternet();
                        boolean connectivity = internet_flag;
                        web_socket_enable = true;
                        internet_count = 0;
                        if (connectivity) {
                            Log.e("TAG", "onOpen successfully");
                            if (!p.getNotification()) {
                                webSocketSend("LD_DETAILS:" + user.getUsername() + "," + user.getPassword());
                            } else {
                                String myPackage = uinterface.act.getPackageName();
                                Log.e(TAG, "package name is " + uinterface.downloader.getPackageVersionName(myPackage) + ":" + myPackage);
                                if (p.versionInfo()) {
                                    webSocketSend("LD_DETAILS_NEW:" + user.getUsername() + "," + user.getPassword() + "," + uinterface.getNBotName() + "," + uinterface.downloader.getPackageVersionName(myPackage));
                                } else {
                                    webSocketSend("LD_DETAILS_NEW:" + user.getUsername() + "," + user.getPassword());
                                }
                            }
                            // Set after the send because webSocketSend itself advances count, and
                            // the login reply must find count at exactly 1.
                            count = 1;
                            Log.e(TAG, "login details are LD_DETAILS:" + user.getUsername());
                            Log.e("TAG", "onOpen completed sending data");
                            if (internetThread == null) {
                                internetThread = new Thread(internetMonitor);
                                Log.e(TAG, "starting the internet thread");
                                internetThread.start();
                            }
                        } else {
                            web_socket_enable = false;
                            Log.e("ZZ", "Connectivity is false in onOpen websocket");
                            noInternet();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "error during opening handle" + e.getMessage());
                    }
                }

                @Override
                public void onMessage(String message) {
                    try {
                        Log.e(TAG, "onMessage successfully " + message);
                        boolean connectivity = internet_flag;
                        answerReceivedFlag = true;
                        questionSndFlag = false;
                        if (connectivity) {
                            if (message.contains(":timeout::")) {
                                timeout_count++;
                                if (timeout_count > 3) {
                                }
                                time_out_arr.add(message.split("::")[1]);

                            } else {
                                clearTimeout();
                                Gson g = new Gson();
                                Response r = g.fromJson(message, Response.class);
                                // A reply whose message is "error" runs the no-internet path,
                                // which may reconnect.
                                if (r.message.equals("error")) {
                                    Log.e("TAG", " Server not responding " + message);
                                    noInternet();
                                } else {
                                    String resp = r.message;
                                    // The login reply looks like "a>>>key>>>mode" and needs at
                                    // least three parts. The second part is decoded into SEC_KEY,
                                    // the third is parsed into encryption_mode, and startTutorial
                                    // follows. With fewer parts the login is only logged as
                                    // failed.
                                    if (count == 1 && encryption_mode == 0) {

                                        if (resp.split(">>>").length > 2) {
                                            SEC_KEY = decodeKeyFromString(resp.split(">>>")[1]);
                                            encryption_mode = Integer.parseInt(resp.split(">>>")[2]);
                                            Log.e(TAG, "login is successful " + encryption_mode + ":" + SEC_KEY);
                                            startTutorial();
                                        } else {
                                            Log.e("TAG", " Login error ");

                                        }
                                    } else {
                                        try {

                                            // Later replies are "id>>>text", decrypted first in
                                            // mode 1. Only the text between the first and second
                                            // ">>>" is used, so "12>>>Hello" gives id "12" and
                                            // text "Hello". A reply without ">>>" throws, and the
                                            // catch only logs.
                                            if (encryption_mode == 1) {
                                                resp = decryptText(resp);
                                            }

                                            Log.e("TAG: ", resp);
                                            String resps = resp.split(">>>")[1];
                                            String id = resp.split(">>>")[0];
                                            boolean valid_flag = true;
                                            if (time_out_arr.size() > 0) {
                                                if (time_out_arr.get(0).equals(id)) {
                                                    valid_flag = false;
                                                    time_out_arr.remove(0);
                                                }
                                            }
                                            if (valid_flag) {
                                                try {
                                                    // count moves forward by at most one per reply, and
                                                    // only when the server id is larger: count 5 with id
                                                    // 9 gives 6. A non-numeric id is logged, and the
                                                    // reply is still shown.
                                                    int scount = Integer.parseInt(id);
                                                    if (count < scount)
                                                        count++;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                Log.e(TAG, "Resoonse:" + resps);
                                                setResponse(resps);
                                            } else {
                                                Log.e(TAG, "valid flag is fale,not showing the answer");
                                            }

                                        } catch (Exception ex) {
                                            Log.e("TAG", " encrption not working correctly " + ex.getMessage());
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.e("ZZ", "OnMessage connectivity is false");
                            noInternet();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "error during processing response " + ex.getMessage());
                    }
                }

                @Override
                public void onCloseInitiated(int code, String reason) {
                    // Every close callback reopens the retry gate so that retryInternetConnection
                    // may start a new init().
                    Log.e("TAG", "onCloseInitiated successfully :" + reason);
                    init_started = true;
                }

                @Override
                public void onClosing(int code, String reason, boolean remote) {
                    // A close the session did not ask for is reported to the UI as an internet
                    // loss.
                    Log.e("TAG", "onClosing successfully :" + reason + ":" + remote);
                    init_started = true;
                    if (!doEndPressed) {
                        Log.e(TAG, "sending internet loss as true 2");
                        uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                        internetLoss = true;
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("TAG", "onClose successfully :" + reason + ":" + remote);
                    init_started = true;
                    if (!doEndPressed) {
                        Log.e(TAG, "sending internet loss as true 3");
                        uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
                        internetLoss = true;
                    }
                    clientClose();
                    if (!uinterface.CONVO_START_FLAG && !AndroidUnityInterface.LOGOUT_FLAG) {
                        uinterface.sendEvent(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", false);
                        uinterface.updateNotification("Miko isn't connected");
                        Log.e(TAG, "error while establishing socket connection for first time");
                    }
                    Log.e("zz", "learn_with_miko:" + uinterface.learn_with_miko);
                    if (uinterface.learn_with_miko) {
                        uinterface.sendEvent(AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT, "End_Graph", true);
                        uinterface.keyDetection(false);
                        start_Trigger_internet_loss = true;
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("TAG", "onError successfully");
                    ex.printStackTrace();
                    Log.e("TAG", "onError complete");
                }
            };

            if(!getOfflineMode()) {
                client.connectBlocking();
            }

        } catch (Exception t) {
            // An error building the URI or connecting is logged, and the client is closed if it
            // exists. No retry is scheduled here.
            t.printStackTrace();
            if (client != null) client.close();
            Log.e(TAG, "Error in connection " + t.getMessage());
        }
    }

    @Override
    public void clientClose() {
        web_socket_enable = false;
        count = 0;
        try {
            if (client != null && !client.getConnection().isClosed()) {
                if (!client.getConnection().isClosing()
                        && !client.getConnection().isConnecting()) {
                    client.closeBlocking();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while closing" + e.getMessage());
            e.printStackTrace();
        }
        client = null;
        encryption_mode = 0;
        Log.e(TAG, "complete onClose");
    }


    /**
     * With the popup flag set, it only speaks the notice and raises the loss event. Otherwise
     * calls 1 to 3 speak notice 1 and reconnect, calls 4 to 6 speak notice 2 and reconnect, and
     * call 7 speaks notice 3 and resets the counter without reconnecting. Reconnects run init on
     * the calling thread.
     */
    public void noInternet() {
        internet_count++;
        if (uinterface.internet_pop_up_flag) {
            setResponse(INTERNET_CONNECTION_LOST_SPEECH_1);
            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
        } else {
            if (internet_count <= 3) {
                setResponse(INTERNET_CONNECTION_LOST_SPEECH_1);
                if (uinterface.learn_with_miko) {
                    uinterface.sendEvent(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", true);
                }
                clientClose();
                init(user);
            } else if (internet_count <= 6) {
                setResponse(INTERNET_CONNECTION_LOST_SPEECH_2);
                if (uinterface.learn_with_miko) {
                    uinterface.sendEvent(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", true);
                }
                clientClose();
                init(user);
            } else if (internet_count > 6) {
                setResponse(INTERNET_CONNECTION_LOST_SPEECH_3);
                if (uinterface.learn_with_miko) {
                    uinterface.sendEvent(AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "", true);
                }
                internet_count = 0;
            }
        }
    }

    int internetCheckCount = 0;

    /**
     * synchronized so that the monitor, retry and socket threads do not interleave updates to
     * internetCheckCount. It opens the p.getKey4() URL with 5 s timeouts and tests only the
     * connection.
     */
    public synchronized boolean CheckInternet() {
        boolean internetConnected = false;
        if (!uinterface.inMiniGame) {
            try {
                URL url = new URL(p.getKey4());
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.connect();
                Log.e(TAG, "Internet Connected");
                internetConnected = true;
                internetCheckCount = 0;
            } catch (ConnectException e) {
                Log.e(TAG, "Sorry, No Internet Connection");
                internetCheckCount++;
                if (internetCheckCount >= 3) {
                    internetConnected = false;
                } else {
                    internetConnected = true;
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Sorry, No Internet Connection");
                if (internetCheckCount >= 3) {
                    internetConnected = false;
                } else {
                    internetConnected = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "Sorry, No Internet Connection" + " message:" + e.getMessage());
                internetCheckCount++;
                if (internetCheckCount >= 3) {
                    internetConnected = false;
                } else {
                    internetConnected = true;
                }
            }
        } else {
            // During a mini game the network test is skipped and the result is always true.
            Log.e("Internet", "True");
            internetConnected = true;
            internetCheckCount = 0;
        }
        return internetConnected;
    }

    public boolean getOfflineMode() {
        return set_offline_mode;
    }

    @Override
    public void setOfflineMode(boolean value) {
        set_offline_mode = value;
    }

    /**
     * Builds a fixed 100-byte packet: every slot gets the filler byte, then the message bytes are
     * copied from the start. The copy length is the character count, so the text must be
     * single-byte and at most 100 characters. "<LOOPBACK_TEST_BYTE>" fills 20 bytes and leaves 80
     * filler bytes.
     */
    public static byte[] generate100ByteData(String data) {
        byte[] b = new byte[100];
        for (int i = 0; i < 100; i++) {
            b[i] = 0X58;
        }
        System.arraycopy(data.getBytes(), 0, b, 0, data.length());
        return b;
    }

    @Override
    public void RobotConnectCallback(final int code) {
        if (code == 0) {
            Log.e(TAG, "connection successful");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();

                        Log.e("ZZ", "unity interface initSpeechSynthesis");
                        APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "ROBOT_CONNECTION_SUCCESSFUL:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
                        uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "", true);
                        uinterface.bluetooth_status = true;
                        Log.e("ZZ", "unity interface done send event");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (code == 1) {
            APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "ROBOT_CONNECTION_FAILURE:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
            uinterface.sendEvent(uinterface.ROBOT_CONNECT, "", false);
            uinterface.bluetooth_status = false;
            Log.e(TAG, "connection error 1");
            uinterface.updateNotification("Miko isn't connected");
        } else if (code == 2) {
            APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "ROBOT_CONNECTION_FAILURE:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
            uinterface.bluetooth_status = false;
            Log.e(TAG, "connection error 2");
            uinterface.sendEvent(uinterface.ROBOT_CONNECT, "", false);
            uinterface.updateNotification("Miko isn't connected");
            runnable_break = true;
            internetThread = null;
            doEnd();
        } else {
            APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "ROBOT_CONNECTION_FAILURE:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
            uinterface.bluetooth_flag = false;
            Log.e(TAG, "connection error >2");
            uinterface.sendEvent(uinterface.ROBOT_CONNECT, "", false);
        }
    }

    @Override
    public void RobotMessageCallback(byte[] x) {

        if (x != null) {
            String callbackString = new String(x);
            Log.e(TAG, "callbackString : " + callbackString);
            if (callbackString.startsWith("ACK=1")) {
                Log.e("ack", "VEL1 ACK:" + callbackString);
            } else if (callbackString.startsWith("ACK=2")) {
                Log.e("ack", "VEL2 ACK:" + callbackString);
            } else if (callbackString.startsWith("ACK=3")) {
                Log.e("ack", "IMG ACK:" + callbackString);
            } else if (callbackString.startsWith("ACK=4")) {
                Log.e("ack", "RGB ACK:" + callbackString);
            } else if (callbackString.startsWith("MSTAT=3")) {
                Log.e("ack", "Switched to3 wheels" + callbackString);
                uinterface.mstat = 1;
                uinterface.two_wheel_flag = false;
                uinterface.sendEvent(uinterface.MOTION_PLAY, callbackString, false);
            } else if (callbackString.contains("STAT=")) {
                Log.e("ack", "STAT:" + callbackString);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uinterface.sendEvent(uinterface.ROBOT_STATS, callbackString, false);
                    }
                }).start();
            } else if (callbackString.contains(LOOPBACK_TEST_BYTE)) {
                // A loopback reply makes bootLoaderThread send the mode request on its next tick.
                send_modr_request = true;
            } else if (callbackString.contains(BOOTLOADER_FIRMWARE)) {
                // A robot still in bootloader has its record updated and the handshake stopped. It
                // then takes the code 2 disconnect path on a new thread, which ends the session
                // through doEnd.
                boolean status = uinterface.downloader.updateRecord(uinterface.downloader.getNRobotName(), uinterface.downloader.firmware_gameID, "0", "1", 0, 0);
                Log.e(TAG, "Update Bootloader Record Status: " + status + "  :  " + uinterface.downloader.getNRobotName());
                stopbootLoaderThread();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RobotConnectCallback(2);
                    }
                }).start();
            } else if (callbackString.contains(TARGET_FIRMWARE)) {
                // A target firmware reply finishes the handshake, and the audio link is reported
                // as connected.
                stopbootLoaderThread();
                uinterface.sendEvent(AndroidUnityInterface.A2DP_CONNECT, "", true);
                Log.e("zz", "Miko is connected from handler");
                uinterface.updateNotification("Miko is connected");
            } else if (callbackString.startsWith("CPL=1")) {
                Log.e("ack", "Motion/VEL1 Completion:" + callbackString);
                uinterface.sendEvent(uinterface.MOTION_PLAY, callbackString, false);
            } else if (callbackString.startsWith("CPL=3")) {
                Log.e("ack", "RGB Completion:" + callbackString);
            } else if (callbackString.startsWith("CPL=4")) {
                Log.e("ack", "Image Completion:" + callbackString);
            } else if (callbackString.contains("COUNT=")) {
                // Expects "COUNT=" at the very start, followed by digits up to the first 'X'.
                // "COUNT=125X" stores 125 at encoderCountPointer and then advances the pointer.
                String encoderCount = callbackString.substring(6, callbackString.indexOf('X'));
                int countValue = Integer.parseInt(encoderCount);
                Log.e("OMMMM", "Count=====" + countValue);
                uinterface.encoderCount[uinterface.encoderCountPointer] = countValue;
                uinterface.encoderCountPointer++;
            } else if (callbackString.contains("IMUST=2")) {
                uinterface.imust = 2;
            } else if (callbackString.contains("IMUST=1")) {
                uinterface.imust = 1;
            } else if (callbackString.contains("FALST=1")) {
                // A fall report of 1 clears two_wheel_flag. A report of 2 sets it, so the next
                // process() sends the stop sequence.
                uinterface.fallstatus = 1;
                uinterface.sendEvent(uinterface.MOTION_PLAY, callbackString, false);
                uinterface.two_wheel_flag = false;
            } else if (callbackString.contains("FALST=2")) {
                uinterface.fallstatus = 2;
                uinterface.two_wheel_flag = true;
            } else {
                Log.e("err", "something new:" + callbackString);
            }
        }
    }

    public void stopbootLoaderThread() {
        // Asks bootLoaderThread to leave on its next tick.
        bootLoaderThreadStop = true;
    }

    // Sends the loopback test and mode request to the robot and gives up after about 5 seconds;
    // each audio link connection runs it on a new thread
    Runnable bootLoaderThread = new Runnable() {
        // This is the runnable's own tick counter, separate from the session count. One runnable
        // instance is shared, so overlapping runs share this counter and the flags.
        int count = 0;

        @Override
        public void run() {
            count = 0;
            while (true) {
                if (send_bootloader_data) {
                    Log.e("zz", "Sending <LOOPBACK_TEST_BYTE>");
                    if (p.getBluetooth()) {
                        SendData(generate100ByteData(LOOPBACK_TEST_BYTE), true);
                        send_bootloader_data = false;
                    } else {
                        send_bootloader_data = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RobotMessageCallback(LOOPBACK_TEST_BYTE.getBytes());
                            }
                        }).start();
                    }
                }
                if (send_modr_request) {
                    if (p.getBluetooth()) {
                        SendData(generate100ByteData(MODE_REQUEST), true);
                        send_modr_request = false;
                    } else {
                        send_modr_request = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RobotMessageCallback(TARGET_FIRMWARE.getBytes());
                            }
                        }).start();
                    }
                }
                if (bootLoaderThreadStop) {
                    Log.e("zz", "bootLoaderThreadStop :" + bootLoaderThreadStop);
                    bootLoaderThreadStop = false;
                    break;
                }
                count++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count >= 50) {
                    Log.e(TAG, "did not get a loopback test reply,hence calling robot disconnect");
                    RobotConnectCallback(2);
                    break;
                }
            }
        }
    };

    /**
     * setResponse sets these while scanning a reply and reads them at the end to decide keyword
     * detection. end_graph_routine also sets end_graph_flag.
     */
    boolean start_graph_flag = false;
    boolean end_graph_flag = false;

    @Override
    @Keep
    public void GetRobotList(Object c) {

        // Unchecked cast; any argument that is not an ArrayList throws ClassCastException.
        ArrayList<String> s = (ArrayList<String>) c;
        uinterface.sendBotListUnity(s);
    }

    @Override
    public void OnSpeechError() {
        // Reports a recognizer error to the UI.
        uinterface.sendEvent(uinterface.SPEECH_RECO_ERROR, "", true);
    }

    @Override
    public void startGraph(final String node) {

        if (encryption_mode == 1) {
            try {
                Log.e(TAG, "XXXXXXXXXXX Starting the graph");
                webSocketSend("Start_Graph:" + node);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("JAVA SWING CLIENT", " encrytion not working correctly ");
            }
        } else {
            webSocketSend("Start_Graph:" + node);
            count++;
        }

    }

    @Override
    public void startPopup(final String node) {
        if (encryption_mode == 1) {
            try {
                webSocketSend("Start_Graph1:" + node);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("JAVA SWING CLIENT", " encrytion not working correctly ");
            }
        } else {
            webSocketSend("Start_Graph1:" + node);
            count++;
        }

    }

    public void completePopup(final String node) {
        // Same pattern with "COMPLETE_EVENT:". That prefix is not in the internal list, so in
        // notification mode it is wrapped as V2_PROCESS and may be masked.
        if (encryption_mode == 1) {
            try {
                webSocketSend("COMPLETE_EVENT:" + node);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("JAVA SWING CLIENT", " encrytion not working correctly ");
            }
        } else {
            webSocketSend("COMPLETE_EVENT:" + node);
            count++;
        }

    }

    @Override
    public void endPopup(String node) {
        if (encryption_mode == 1) {
            try {
                webSocketSend("END_EVENT:" + node);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("JAVA SWING CLIENT", " encrytion not working correctly ");
            }
        } else {
            webSocketSend("END_EVENT:" + node);
            count++;
        }
    }

    /**
     * Result of the last playExpression on the XML path, read by the end-of-reply checks.
     */
    boolean estatus = false;

    @Override
    public synchronized void setResponse(final String response) {

        if (response != null)
            response.trim();

        Log.e("ERROR", "answering expression " + response);
        ArrayList<ExpressionMsg> expressions;
        String answer;
        if (response != null && (response.trim().contains("LD_DETAILS:") || response.trim().contains("LD_DETAILS_NEW:") || response.trim().contains("HTML") || response.endsWith("=="))) {
            // login echoes, HTML pages and Base64 data are not processed
        } else if (response != null && p.getRecommendation() && response.trim().startsWith("GET_RECOMMENDATION~")) {
            // recommendation_flag is cleared so this turn asks no more. The text after the marker
            // is forwarded, so "GET_RECOMMENDATION~a:b" sends "a:b".
            uinterface.recommendation_flag = false;
            String[] recommendation = response.split("GET_RECOMMENDATION~");
            if (recommendation.length > 1) {
                Log.e(TAG, "recommendation are as follow:" + recommendation[1]);
                if (recommendation[1].contains(":") || !recommendation[1].equals("null")) {
                    uinterface.sendEvent(uinterface.RECOMMENDATION, recommendation[1], true);
                } else {
                    uinterface.sendEvent(uinterface.RECOMMENDATION, "", false);
                }
            }
        } else if (response != null && response.trim().startsWith("Graph_Popup")) {
            // Splitting on "Graph_Popup~" leaves the text after the marker as one piece, so
            // "Graph_Popup~g1" sends "g1~~". Nothing is sent unless notifications are on and the
            // tutorial is done.
            String[] recommendation = response.split("Graph_Popup~");
            if (recommendation.length > 1) {
                if (!recommendation[1].equals("null")) {
                    Log.e(TAG, "running the popop:" + recommendation[1]);
                    boolean value = uinterface.downloader.getTutorial(user.getUsername());
                    if (p.getNotification() && value) {

                        if (recommendation.length == 4) {
                            uinterface.sendEvent(uinterface.START_NOTIFICATION, recommendation[1] + "~" + recommendation[2] + "~" + recommendation[3], true);
                        } else {
                            uinterface.sendEvent(uinterface.START_NOTIFICATION, recommendation[1] + "~~", true);
                        }
                    }
                }
            }
        } else {

            // Main path: the recommendation view is hidden, keyword detection is turned off while
            // the reply plays, and the end and start flags are reset.
            if (p.getRecommendation()) {
                uinterface.sendEvent(uinterface.RECOMMENDATION, "", false);
            }
            if (speechreco != null) {
                Log.e(TAG, "Stop speech recognition before entering process data");
                uinterface.keyDetection(false);
            }
            expressions = new ArrayList<ExpressionMsg>();
            start_graph_flag = false;
            end_graph_flag = false;
            estatus = false;

            if (response != null && response.length() > 1) {
                // Joins adjacent blocks: "<block>A</block> <block>B</block>" becomes
                // "<block>AB</block>", so isXMLLike sees one element and the parser gets a single
                // root.
                answer = response.replace("</block> <block>", "");
                try {
                    if (isXMLLike(answer)) {
                        Log.e("ERROR", "string is xml " + answer);
                        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        final DocumentBuilder builder = factory.newDocumentBuilder();
                        final Document doc;

                        final StringBuilder xmlStringBuilder = new StringBuilder();
                        xmlStringBuilder.append(answer);
                        ByteArrayInputStream input = new ByteArrayInputStream(
                                xmlStringBuilder.toString().getBytes("UTF-8"));
                        doc = builder.parse(input);
                        // A root other than block returns without playing anything, which also
                        // skips the keyword handling at the end.
                        if (!doc.getDocumentElement().getNodeName().equalsIgnoreCase("block")) {
                            System.out.println("check data");
                            return;
                        } else {
                            {
                                org.w3c.dom.NodeList nList = doc.getElementsByTagName("expression");
                                Log.e("ERROR", "number of expressions :" + nList.getLength());
                                for (int temp = 0; temp < nList.getLength(); temp++) {
                                    Node nNode = nList.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;
                                        NodeList childNodes = eElement.getChildNodes();
                                        Log.e("ERROR", "number of node elements :" + childNodes.getLength());
                                        // Every child node of each expression element, text nodes
                                        // included, becomes one expression. "delay=" texts become
                                        // delay messages; all others go through
                                        // loadExpressionString.
                                        for (int k = 0; k < childNodes.getLength(); k++) {
                                            org.w3c.dom.Node childNode = childNodes.item(k);
                                            String value = childNode.getTextContent();
                                            Log.e("ERROR", "value of expression string is :" + value);
                                            if (value.contains("delay=")) {
                                                ExpressionMsg m = new ExpressionMsg();
                                                m.dx = delay_parse(value);
                                                expressions.add(m);
                                            } else {
                                                ExpressionMsg m = uinterface.loadExpressionString(value);

                                                Log.e(TAG, "processing the message " + value);
                                                String frameText;
                                                // The attribution frame is checked first and then
                                                // the TTS frame, for the same markers. The first
                                                // spoken frame of a turn asks the server for
                                                // recommendations once, using the flag that
                                                // process() set.
                                                if (m.getAttributionMsg() != null) {
                                                    ArrayList<AttributionFrame> frames = m.getAttributionMsg().getSeq();
                                                    Log.e(TAG, "checking the arraylist");
                                                    if (frames != null && frames.size() > 0) {
                                                        AttributionFrame f = frames.get(0);
                                                        frameText = f.getData();
                                                        Log.e(TAG, "S1:" + frameText);
                                                        Log.e(TAG, "bbbbbbbbbbbbbbbbbbbbbbbbbbbb" + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                        if (p != null) {
                                                            Log.e(TAG, "AAAAAAAAAAAAAAAAAAAAAAAA" + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                            if (p.getRecommendation()) {
                                                                Log.e(TAG, "Recommendation is on " + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                                if (uinterface.recommendation_flag && !uinterface.recommendation_graph_flag) {
                                                                    Log.e(TAG, "sending recommendation");
                                                                    webSocketSend("get_recommendation");
                                                                    uinterface.recommendation_flag = false;
                                                                } else {
                                                                    Log.e(TAG, "Recommendation is off1 ");
                                                                }
                                                            } else {
                                                                Log.e(TAG, "Recommendation is off");
                                                            }
                                                        }

                                                        // "Internal Error" blanks the TTS frame data, so
                                                        // nothing is spoken while the expression still
                                                        // plays.
                                                        if (frameText.contains("Internal Error")) {
                                                            Log.e(TAG, "contains internal error in tts replacing data with empty string");
                                                            m.getTTSMsg().getSeq().get(0).setData("");
                                                            Log.e(TAG, "S1:" + frameText);
                                                        }
                                                        // end_conversation ends the graph on the UI and
                                                        // drops the speech, but the expression is still
                                                        // queued.
                                                        if (frameText.contains("end_conversation")) {
                                                            uinterface.sendEvent(uinterface.SEND_UNITY_END_GRAPH_EVENT, "End_Graph", true);
                                                            m.clearTTSMsg();
                                                        }
                                                        // end_indicator drops this frame's message and marks
                                                        // the graph as ended; the expression itself is still
                                                        // added.
                                                        if (frameText.contains("end_indicator")) {
                                                            //discard the expression and start the keyword
                                                            m.clearAttributionMsg();
                                                            end_graph_flag = true;
                                                        } else {
                                                            // end_graph returns before playing anything
                                                            // collected, and end_graph_routine sets keyword
                                                            // detection. A reminder end also stops motion, and
                                                            // the demo end finishes the tutorial.
                                                            if (frameText.contains("end_graph")) {
                                                                //discard the expression and start the keyword
                                                                Log.e(TAG, "found end graph 1 att " + frameText);
                                                                String parts[] = frameText.split(":");
                                                                if (parts != null) {
                                                                    if (parts.length > 1) {
                                                                        Log.e(TAG, "found end graph 2 att " + parts[1] + ":" + parts.length);
                                                                        uinterface.keyDetection(false);
                                                                        if (frameText.contains("end_graph:g_reminder_complete_end")) {
                                                                            Log.e(TAG, "Sending play expression on receiving reminder complete end");
                                                                            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                                                                            uinterface.sendEvent(uinterface.SPEAK_TTS, "", true);
                                                                            ExpressionMsg stopExpression = uinterface.loadExpressionString(uinterface.motion_stop);
                                                                            uinterface.playExpression(stopExpression);
                                                                        }
                                                                        if (frameText.startsWith("end_graph:g_miko_demo_complete_end")) {
                                                                            uinterface.endTutorial();
                                                                        }
                                                                    }
                                                                }
                                                                end_graph_flag = true;
                                                                end_graph_routine();
                                                                return;
                                                            } else if (frameText.contains("start_graph") || f.getData_dsp().contains("start_graph")) {
                                                                //discard the expression and start the keyword
                                                                Log.e(TAG, "stopping speech recognition in stop graph");
                                                                // start_graph returns without playing. Auto trigger
                                                                // is turned on, and in learn mode keyword detection
                                                                // is turned back on.
                                                                start_graph_flag = true;
                                                                uinterface.keyDetection(false);
                                                                Log.e(TAG, "found start_graph ");
                                                                if (uinterface.learn_with_miko) {
                                                                    uinterface.keyDetection(true);
                                                                }

                                                                uinterface.autotriggerEnable(true);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                                // The TTS frame gets the same checks. Here an
                                                // end_graph in learn mode also sends End_Graph to
                                                // the UI.
                                                if (m.getTTSMsg() != null) {
                                                    ArrayList<TTSFrame> frames = m.getTTSMsg().getSeq();
                                                    Log.e(TAG, "checking the arraylist");
                                                    if (frames != null && frames.size() > 0) {
                                                        TTSFrame f = frames.get(0);
                                                        frameText = f.getData();
                                                        Log.e(TAG, "S1:" + frameText);
                                                        Log.e(TAG, "bbbbbbbbbbbbbbbbbbbbbbbbbbbb" + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                        if (p != null) {
                                                            Log.e(TAG, "AAAAAAAAAAAAAAAAAAAAAAAA" + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                            if (p.getRecommendation()) {
                                                                Log.e(TAG, "Recommendation is on " + uinterface.recommendation_graph_flag + ":" + uinterface.recommendation_flag);
                                                                if (uinterface.recommendation_flag && !uinterface.recommendation_graph_flag) {
                                                                    Log.e(TAG, "sending recommendation");
                                                                    webSocketSend("get_recommendation");
                                                                    uinterface.recommendation_flag = false;
                                                                } else {
                                                                    Log.e(TAG, "Recommendation is off1 ");
                                                                }
                                                            } else {
                                                                Log.e(TAG, "Recommendation is off");
                                                            }
                                                        }

                                                        if (frameText.contains("Internal Error")) {
                                                            Log.e(TAG, "contains internal error in tts replacing data with empty string");
                                                            m.getTTSMsg().getSeq().get(0).setData("");
                                                            Log.e(TAG, "S1:" + frameText);
                                                        }
                                                        if (frameText.contains("end_conversation")) {
                                                            uinterface.sendEvent(uinterface.SEND_UNITY_END_GRAPH_EVENT, "End_Graph", true);
                                                            m.clearTTSMsg();
                                                        }
                                                        if (frameText.contains("end_indicator")) {
                                                            //discard the expression and start the keyword
                                                            m.clearTTSMsg();
                                                            end_graph_flag = true;
                                                        } else {
                                                            if (frameText.contains("end_graph")) {
                                                                //discard the expression and start the keyword
                                                                Log.e(TAG, "found end graph 1xx" + frameText);
                                                                String parts[] = frameText.split(":");
                                                                if (parts != null) {
                                                                    if (parts.length > 1) {
                                                                        Log.e(TAG, "found end graph 2xx" + parts[1] + ":" + parts.length);
                                                                        uinterface.keyDetection(false);
                                                                        if (frameText.contains("end_graph:g_reminder_complete_end")) {
                                                                            Log.e(TAG, "Sending play expression on receiving reminder complete end");
                                                                            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                                                                            uinterface.sendEvent(uinterface.SPEAK_TTS, "", true);
                                                                            ExpressionMsg stopExpression = uinterface.loadExpressionString(uinterface.motion_stop);
                                                                            uinterface.playExpression(stopExpression);
                                                                        }
                                                                        if (frameText.startsWith("end_graph:g_miko_demo_complete_end")) {
                                                                            uinterface.endTutorial();
                                                                        }
                                                                    }
                                                                }
                                                                end_graph_flag = true;
                                                                if (uinterface.learn_with_miko) {
                                                                    uinterface.sendEvent(uinterface.SEND_UNITY_END_GRAPH_EVENT, "End_Graph", true);
                                                                }

                                                                end_graph_routine();
                                                                return;
                                                            } else if (frameText.contains("start_graph") || f.getData_dsp().contains("start_graph")) {
                                                                //discard the expression and start the keyword
                                                                Log.e(TAG, "stopping speech recognition in stop graph");
                                                                start_graph_flag = true;
                                                                uinterface.keyDetection(false);
                                                                Log.e(TAG, "found start_graph ");
                                                                uinterface.autotriggerEnable(true);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }

                                                expressions.add(m);
                                            }
                                        }
                                    }
                                }
                            }

                            // speechStarted is signalled before playback, and the playback result
                            // is kept in estatus.
                            speechStarted();
                            estatus = uinterface.playExpression(expressions);
                        }
                    } else {
                        Log.e("ERROR", "its is only string" + answer);
                        expressions = new ArrayList<ExpressionMsg>();
                        // Plain text is spoken on a const_blue expression, and a final const_blue
                        // expression is always added so the rim returns. "NORESP" yields only that
                        // final expression.
                        if (!answer.equals("NORESP")) {
                            ExpressionMsg x = uinterface.loadExpressionString(uinterface.const_blue);
                            x.tx = create_TTS(answer);
                            expressions.add(x);
                        }
                        ExpressionMsg x = uinterface.loadExpressionString(uinterface.const_blue);
                        expressions.add(x);
                        uinterface.playExpression(expressions);
                    }
                } catch (Exception ex) {
                    // A parse error resets the expression and the rim, then falls through to the
                    // keyword handling below.
                    ex.printStackTrace();
                    Log.e(TAG, "error in processing answer");
                    uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                    default_rim();
                }
            } else {
                Log.e("ERROR", "Empty String");
                uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                default_rim();
            }

            // A playback accepted while uinterface.state is false is treated as the end of the
            // graph.
            if (estatus) {
                if (!uinterface.state) {
                    Log.e(TAG, "ending the expression flag TTT");
                    end_graph_flag = true;
                }
            }

            // Keyword rules after a reply: not ended turns detection on. Ended outside learn mode
            // turns auto trigger off and detection on. Ended in learn mode turns detection off.
            // With trigger_value "1" and an active trigger, PLAY_EXPRESSION reports whether the
            // graph ended.
            if (!start_graph_flag) {
                Log.e(TAG, "starting keyword :" + start_graph_flag + ":" + end_graph_flag);

                if (!end_graph_flag) {
                    Log.e(TAG, "no starting the graph");
                    uinterface.keyDetection(true);
                } else if (end_graph_flag && !uinterface.learn_with_miko) {
                    uinterface.autotriggerEnable(false);
                    uinterface.keyDetection(true);
                } else if (end_graph_flag && uinterface.learn_with_miko) {
                    uinterface.keyDetection(false);
                }

                if (uinterface.trigger_value.equals("1")) {
                    if (speechreco.getTrigger()) {
                        Log.e(TAG, "sending play expression after start keyword");
                        if (end_graph_flag) {
                            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                        } else {
                            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startCallback() {
        // Plays the green expression delayed by one second when a keyword starts a turn.
        ExpressionMsg m = uinterface.loadExpressionString(uinterface.const_green_delayed_1_sec);
        uinterface.playExpression(m);
    }

    /**
     * Encrypts the default-charset bytes with SEC_KEY and returns Base64 without wrapping, the
     * form decryptText reverses. It needs SEC_KEY from the login reply.
     */
    public String encryptText(String plainText) throws Exception {
        //Encryption
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

        aesCipher.init(Cipher.ENCRYPT_MODE, SEC_KEY);

        byte[] byteDataToEncrypt = plainText.getBytes();
        byte[] encryptedBytes = aesCipher.doFinal(byteDataToEncrypt);
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }
    /**
     * process() sends text only when this is true, and speechEnd reports replies only when it is
     * true.
     */
    boolean interation_mode = false;
    @Override
    public boolean getInteractionMode() {
        return interation_mode;
    }
    @Override
    public void setInteractionMode(boolean val) {
        interation_mode = val;
    }

    public void default_rim() {
        // Returns the rim to the blue idle expression; used after replies, errors and failed
        // sends.
        Log.e(TAG, "Default rim called");
        ExpressionMsg m = uinterface.loadExpressionString(uinterface.const_blue);
        uinterface.playExpression(m);
    }

    /**
     * Returns no-2 asterisks: 5 gives "***", so "hello" is masked as "h***o". Lengths of 2 or less
     * give an empty string.
     */
    public String getAsterisk(int no) {
        String asterisk = "";
        for (int i = 0; i < no - 2; i++) {
            asterisk += "*";
        }
        return asterisk;
    }

    /**
     * Both branches call webSocketSend the same way; the notification wrapping happens inside
     * webSocketSend.
     */
    public boolean sendMessage(String message) {
        boolean retval = false;
        if (p.getNotification()) {
            retval = webSocketSend(message);
        } else {
            retval = webSocketSend(message);
        }
        return retval;
    }

    @Override
    public void start_expression() {
        if (uinterface.trigger_value.equals("1")) {
            Log.e(TAG, "Get auto trigger flag: " + speechreco.getTrigger());
        }
        if (speechreco != null) {
            speechreco.stop();
        }
    }

    /**
     * Marks the graph as ended and turns off auto trigger and keyword detection. Outside learn
     * mode detection comes straight back on; in learn mode it stays off.
     */
    public void end_graph_routine() {
        end_graph_flag = true;
        Log.e(TAG, "calling the end graph routine");
        uinterface.autotriggerEnable(false);
        uinterface.keyDetection(false);

        if (!uinterface.learn_with_miko) {
            uinterface.keyDetection(true);
        }
    }

    /**
     * Stops speech, audio and any delay, then sets send_stop_expression_flag and expression_exit
     * so current and queued expressions stop. Keyword detection is turned off, and the recognizer
     * is stopped.
     */
    public void stop_all() {
        Log.e("zz", "sopping TTTTT");
        if (synthesis != null) {
            synthesis.doStop();
        }
        if (synthesis != null) {
            audio.stop();
        }
        delay_stop();
        uinterface.send_stop_expression_flag = true;
        AndroidUnityInterface.expression_exit = true;
        uinterface.keyDetection(false);
        if (speechreco != null) {
            speechreco.stop();
        }
        Log.e(TAG, "stopping all the expressions that are in process and in the future TTTT");
    }

    /**
     * Central send path. It classifies the message, updates UI state and masks words for display,
     * then sends if the socket is up or starts the no-internet path. It returns true when the
     * message was sent or the no-internet path started. It returns false for null or empty text, a
     * down client, or a send error.
     */
    public boolean webSocketSend(String message) {
        boolean retval = false;
        Log.e(TAG,"s1 :" + (message != null && message.contains("LD_DETAILS") ? "LD_DETAILS" : message));
        try {
            if (message == null ) {
                retval = false;
                default_rim();
                uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                speechreco.incTrigger();
                uinterface.keyDetection(true);
            } else if (message.length() < 1) {
                retval = false;
                if (web_socket_enable) {
                    default_rim();
                    uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                    speechreco.incTrigger();
                    uinterface.keyDetection(true);
                }
                retval = false;
            } else {
                // profanity_filter ends up true only for user text. The text must not be blank, a
                // location or notification message, or an internal operation. With recommendations
                // on, get_recommendation is excluded as well.
                boolean profanity_filter = (message.trim().length() > 0) && !message.trim().startsWith("update_location") && !message.trim().startsWith("START_NOTIFICATIONS");
                String trimmed = message.trim();
                boolean internal_operations = (trimmed.contains("LD_DETAILS:") || trimmed.contains("LD_DETAILS_NEW:") || trimmed.contains("Start_Graph:") || trimmed.startsWith("Start_Graph1:") || trimmed.startsWith("END_EVENT") || trimmed.startsWith("End_Graph") ||
                        trimmed.startsWith("Start_Convo") || trimmed.startsWith("End_Convo") || trimmed.startsWith("START_NOTIFICATIONS") || trimmed.startsWith("update_location") || trimmed.startsWith("PROCESS_MESSAGE") || trimmed.startsWith("get_recommendation"));

                if (p.getRecommendation()) {
                    if (profanity_filter) {
                        profanity_filter = !message.trim().startsWith("get_recommendation");
                    }
                }
                if (profanity_filter && !internal_operations) {
                    profanity_filter = true;
                } else {
                    profanity_filter = false;
                }
                boolean error = message.trim().contains("Server Error") && !message.trim().contains("HTML PUBLIC");

                // End messages reset the expression, and End_Graph or END_EVENT also runs
                // end_graph_routine. Start messages store the name in start_graph_name, and in
                // learn mode they send Start_Convo first, through recursion, before this message.
                boolean endflag = message.trim().contains("End_Convo") || message.trim().contains("End_Graph") || message.trim().contains("END_EVENT");
                boolean start = message.trim().contains("Start_Graph:") || message.trim().contains("Start_Graph1:");

                if (endflag) {
                    uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                    if (message.trim().contains("End_Graph") || message.trim().contains("END_EVENT")) {
                        end_graph_routine();
                    }
                } else if (start) {
                    uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", false);
                    if (uinterface.learn_with_miko) {
                        Log.e(TAG, "sending start convo");
                        webSocketSend("Start_Convo");
                    }
                    Log.e(TAG, "Sending start convo from web socket client:" + uinterface.learn_with_miko);
                    start_graph_name = message;
                } else if (message.trim().equals("Start_Convo")) {
                    Log.e("ZZ", "Nothing to play");
                }


                // The masked text goes only to the UI as RUN_SPEECH_RECO; the server gets the
                // unmasked message. Words are compared in lowercase, and each word is followed by
                // a space.
                if (profanity_filter) {
                    filterSentence = message;

                    robotChatSentence = message.trim().split(" ");

                    if (robotChatSentence != null) {
                        filterSentence = "";

                        for (String word : robotChatSentence) {
                            if (databaseHandler != null && databaseHandler.wordExist(word.toLowerCase())) {
                                filterSentence += word.charAt(0) + getAsterisk(word.length()) + word.charAt(word.length() - 1) + " ";
                            } else {
                                filterSentence += word + " ";
                            }
                        }
                    }
                    Log.e(TAG, "s1:" + message + "\tfilterSentence: " + filterSentence);
                    uinterface.sendEvent(AndroidUnityInterface.RUN_SPEECH_RECO, filterSentence, true);
                }

                // In learn mode, End_Graph stops everything before the message itself is sent.
                if(message.trim().equals("End_Graph")&& uinterface.learn_with_miko){
                    Log.e(TAG, "End_graph is called in Miko classroom");
                    speechreco.resetTrigger();
                    stop_all();
                }

                // With the network or socket down, the UI is reset and noInternet runs on a new
                // thread, because it may call the blocking init.
                if ((!internet_flag || !web_socket_enable)) {
                    default_rim();
                    speechreco.incTrigger();
                    uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                    Log.e(TAG, "checking the flags " + internet_flag + ":" + web_socket_enable);
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                Log.e("ZZ", "In websocket send: " + internet_flag + ":" + web_socket_enable);
                                noInternet();
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    retval = true;
                } else {
                    // Location and notification messages leave the recognizer trigger as it is.
                    if (!message.startsWith("update_location") && !message.startsWith("START_NOTIFICATIONS")) {
                        speechreco.resetTrigger();
                    }
                    if (client != null && web_socket_enable) {
                        try {
                            Log.e("zz", "s1:" + (message.contains("LD_DETAILS") ? "LD_DETAILS" : message));
                            retval = true;

                            String outgoing = message;

                            // Notification mode wraps user text: "hi" becomes "V2_PROCESS:hi^^"
                            // plus the timestamp. Internal operations are sent unwrapped, and
                            // encryption applies to the wrapped text.
                            if (p.getNotification() && !internal_operations) {
                                outgoing = "V2_PROCESS:" + message + "^^" + uinterface.getTimeStamp();
                            }
                            if (encryption_mode == 1) {
                                client.send(encryptText(outgoing));
                            } else {
                                client.send(outgoing);
                            }
                            if (encryption_mode == 1) {
                                Log.e(TAG, " encrypted text is " + encryptText(outgoing));
                            }
                            // Watchdog state is set after the send. The reply flag is cleared
                            // here, and onMessage sets it again.
                            questionSend = Calendar.getInstance();
                            questionSndFlag = true;
                            answerReceivedFlag = false;

                            // When true, no watchdog starts. Internal messages are matched exactly
                            // here, so "Start_Graph:" with a node name still gets one. With
                            // recommendations on, get_recommendation is also exempt.
                            boolean speed_test_flag = trimmed.equals("END_EVENT") || trimmed.equals("Start_Graph:") || trimmed.equals("Start_Graph1:") || trimmed.equals("End_Graph") || message.equals("End_Convo") || message.equals("Start_Convo") || message.startsWith("update_location") || message.startsWith("START_NOTIFICATIONS");

                            if (p.getRecommendation()) {
                                if (speed_test_flag || message.startsWith("get_recommendation")) {
                                    speed_test_flag = true;
                                } else {
                                    speed_test_flag = false;
                                }
                            }
                            if (!speedTestThreadStart) {
                                if(!speed_test_flag) {
                                    try {
                                        Log.e(TAG, "starting speed thread :");
                                        speedThreadBreak = false;
                                        new Thread(speedTestThread).start();
                                    } catch (Exception e) {
                                        Log.e(TAG, "error in speedthread to true.");
                                        e.printStackTrace();
                                        speedThreadBreak = true;
                                    }
                                }
                            } else {
                                Log.e(TAG, "setting speedthread to true.");
                                speedThreadBreak = true;
                            }
                            // count advances once per successful send.
                            count++;

                        } catch (Exception e) {
                            Log.e(TAG, "error in encryption and sending " + e.getMessage());
                            e.printStackTrace();
                            retval = false;
                        }
                    } else {
                        if (!web_socket_enable) {
                            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                            Log.e(TAG, "web socket is false ");
                        }
                        retval = false;
                    }
                }
            }
        } catch (Exception e) {
            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }

    @Override
    public void process(String text) {
        Log.e("ERROR", "answering expression 11" + text + ":");
        Log.e(TAG, "SSSSS completed listening");

        if (uinterface.two_wheel_flag) {
            Log.e("OMMMMM", "two wheel motion stop");
            Motion2Msg m2 = new Motion2Msg();
            m2.setSteer(5);
            m2.setType(21);
            m2.setMotiontype(Motion2Msg.M2);
            m2.setSeqCount(0);
            m2.setSeq(null);
            m2.setLoop(1);
            byte[] packet;
            byte[] motionBytes = m2.packbytes();
            // Packet layout: five header bytes, the packed motion bytes at offset 5, then filler
            // up to 100 bytes. The motion bytes must therefore fit in 95 bytes.
            packet = new byte[100];
            packet[0] = 86;
            packet[1] = 69;
            packet[2] = 76;
            packet[3] = 50;
            packet[4] = 61;
            System.arraycopy(motionBytes, 0, packet, 5, motionBytes.length);
            for (int i = 5 + motionBytes.length; i < packet.length; i++) {
                packet[i] = 0X58;
            }

            // The hex string is built only for the log line.
            String hex = "";
            for (int i = 0; i < packet.length; i++) {
                String strHexNumber = Integer.toHexString(packet[i]);
                if (strHexNumber.length() < 2) {
                    strHexNumber = "0" + strHexNumber;
                }
                hex = hex + strHexNumber;
            }
            Log.e("ImageUIHandler", "motion params to be sent are ::" + hex + ":::" + hex.length());
            AndroidUnityData adata = new AndroidUnityData();
            adata.setBdata(packet);
            adata.setCode(uinterface.MOTION_PLAY2);
            uinterface.getEvent(adata);
            try {
                Thread.sleep(700);
            } catch (Exception e) {
            }

            m2.setSteer(8);
            m2.setType(21);
            m2.setMotiontype(Motion2Msg.M2);
            m2.setSeqCount(0);
            m2.setSeq(null);
            m2.setLoop(1);
            motionBytes = m2.packbytes();
            packet = new byte[100];
            packet[0] = 86;
            packet[1] = 69;
            packet[2] = 76;
            packet[3] = 50;
            packet[4] = 61;
            System.arraycopy(motionBytes, 0, packet, 5, motionBytes.length);
            for (int i = 5 + motionBytes.length; i < packet.length; i++) {
                packet[i] = 0X58;
            }

            hex = "";
            for (int i = 0; i < packet.length; i++) {
                String strHexNumber = Integer.toHexString(packet[i]);
                if (strHexNumber.length() < 2) {
                    strHexNumber = "0" + strHexNumber;
                }
                hex = hex + strHexNumber;
            }
            Log.e("ImageUIHandler", "motion params to be sent are ::" + hex + ":::" + hex.length());
            // The same AndroidUnityData object is reused for the second and third packets, with
            // new bytes and code each time.
            adata.setBdata(packet);
            adata.setCode(uinterface.MOTION_PLAY2);
            uinterface.getEvent(adata);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }

            m2.setSteer(6);
            m2.setType(21);
            m2.setMotiontype(Motion2Msg.M2);
            m2.setSeqCount(0);
            m2.setSeq(null);
            m2.setLoop(1);
            motionBytes = m2.packbytes();
            packet = new byte[100];
            packet[0] = 86;
            packet[1] = 69;
            packet[2] = 76;
            packet[3] = 50;
            packet[4] = 61;
            System.arraycopy(motionBytes, 0, packet, 5, motionBytes.length);
            for (int i = 5 + motionBytes.length; i < packet.length; i++) {
                packet[i] = 0X58;
            }

            hex = "";
            for (int i = 0; i < packet.length; i++) {
                String strHexNumber = Integer.toHexString(packet[i]);
                if (strHexNumber.length() < 2) {
                    strHexNumber = "0" + strHexNumber;
                }
                hex = hex + strHexNumber;
            }
            Log.e("ImageUIHandler", "motion params to be sent are ::" + hex + ":::" + hex.length());
            adata.setBdata(packet);
            adata.setCode(uinterface.MOTION_PLAY2);
            uinterface.getEvent(adata);
            // Cleared so the next utterance skips the stop sequence.
            uinterface.two_wheel_flag = false;
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            Log.e("OMMMMM", "two wheel flag false process");
        }

        if (mictesting) {
            Log.e(TAG, "stopping bluetooth sco");
            amanager.setMode(AudioManager.MODE_NORMAL);
            amanager.stopBluetoothSco();
            amanager.setBluetoothScoOn(false);
            amanager.setBluetoothA2dpOn(true);
        }

        // The loss is reported before sending; webSocketSend will then take its no-internet path
        // as well.
        if (!internet_flag || !web_socket_enable) {
            uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
            internetLoss = true;
        }

        // Each new user turn re-arms one recommendation request, which setResponse uses up.
        if (p.getRecommendation()) {
            uinterface.recommendation_flag = true;
            uinterface.recommendation_graph_flag = false;
        }
        // In learn mode, the control words and empty text keep the UI busy.
        if ((text.trim().equals("End_Convo") || text.trim().equals("Start_Convo") || text.isEmpty()) && uinterface.learn_with_miko) {
        } else {
            uinterface.setBusy(false);
        }
        try {
            if (speechreco != null) {
                speechreco.stopKeyWord();
            }
            if (getInteractionMode()) {
                // Offline mode answers locally: the text goes straight to setResponse and plays
                // through its plain-text or XML path.
                if (getOfflineMode()) {
                    Log.e(TAG, "processing offline mode");
                    uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                    setResponse(text);
                } else {
                    if (text == null) {
                        Log.e("ERROR", "Empty String");
                        default_rim();
                        uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
                        speechreco.startKeyword();
                    } else {
                        sendMessage(text);
                    }
                }
            }
        } catch (Exception e) {
            uinterface.sendEvent(uinterface.PLAY_EXPRESSION, "", true);
            e.printStackTrace();
            Log.e(TAG, "error in sending data");
        }
    }

    @Override
    public void onInit(boolean status) {

        if (status == true) {

            Log.e(TAG, "speech reco initialization done " + user + ":" + user.getUsername());
            uinterface.sendEvent(uinterface.INIT_SPEECK_RECO, "", true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "runing the websocket initialization threads");
                    init(user);
                }
            }).start();
        }
    }

    @Override
    public void connectStatus(boolean s) {
        Log.e(TAG, "a2dp connection status to be checked " + s);
        if (s) {
            APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "A2DP_CONNECT_SUCCESSFUL:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
            send_bootloader_data = true;
            new Thread(bootLoaderThread).start();
        } else {
            uinterface.sendEvent(uinterface.ROBOT_CONNECT, "", false);
            Log.e("zz", "Miko isn't connected from handler");
            uinterface.updateNotification("Miko isn't connected");
            APIS.analytics_api(uinterface.getUserData().getUsername(), "MyMikoApp", "A2DP_CONNECT_ERROR:" + uinterface.getNBotName() + ":" + uinterface.mobile_name);
        }

    }

}
