/*
 * Turns robot-program calls made by JavaScript in a WebView into robot expression messages and
 * grades a user's program against a solution program. Each bridge method builds a text command,
 * and createExpression parses that command into an ExpressionMsg holding motion, RGB, TTS or
 * asset-loaded expression data plus a delay. The answerFlag field, flipped by start, decides
 * whether new expressions go to the solution list or the user list, so the order of start calls
 * sets which run is being recorded. completed then calls check, which compares the two lists pair
 * by pair through the unity interface's serializer, plays back the matching prefix, sends a pass
 * or fail event and empties both lists. One HashMap holds the colour and angle lookups and also
 * caches expression text read from assets.
 */
package com.rendato.miko_blockly;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lansalix.message.AttributionFrame;
import com.lansalix.message.AttributionMsg;
import com.lansalix.message.AudioFrame;
import com.lansalix.message.AudioMsg;
import com.lansalix.message.TTSFrame;
import com.lansalix.message.TTSMsg;

import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.DelayFrame;
import rendato.acattsandroidsdkdemo.DelayMsg;
import rendato.acattsandroidsdkdemo.ImageFrame;
import rendato.acattsandroidsdkdemo.ImageMsg;
import rendato.acattsandroidsdkdemo.MotionFrame;
import rendato.acattsandroidsdkdemo.MotionMsg;
import rendato.acattsandroidsdkdemo.RGBFrame;
import rendato.acattsandroidsdkdemo.RGBMsg;
import rendato.interaction.interaction.ExpressionMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class JavaScriptInterfaceWebView {
    public  String TAG = "JavaScriptWebView";
    Activity activity;

    /**
     * False until the first start call, so expressions recorded before it go to the solution list;
     * each later start call flips it, and true sends expressions to the user list.
     */
    public boolean answerFlag = false;

    boolean execute = true;
    AndroidUnityInterface unityInterface;
    /**
     * Last colour id set by a "change" or "colorpattern" command; stays -1 until one of them
     * succeeds and is the colour used by "pattern" commands.
     */
    int color = -1;
    boolean testing = true;

    ArrayList<ExpressionMsg> expressionUserArrayList;
    ArrayList<ExpressionMsg> expressionSolutionArrayList;
    ArrayList<TTSPlay> userSoundArrayList;
    ArrayList<TTSPlay> solutionSoundArrayList;
    HashMap<String,String> hashMap;

    /**
     * The unity interface passed in here serializes expressions and receives the result event in
     * check.
     */
    public JavaScriptInterfaceWebView(Activity activity, AndroidUnityInterface unityInterface){
        this.unityInterface = unityInterface;
        this.activity = activity;
        expressionUserArrayList = new ArrayList<>();
        expressionSolutionArrayList = new ArrayList<>();
        userSoundArrayList = new ArrayList<>();
        solutionSoundArrayList = new ArrayList<>();
        hashMap = new HashMap<>();
        // Colour names map to colour ids, and "degree_" keys map to motion angle ids. The same map
        // later caches expression data by asset path.
        hashMap.put("white", "1");
        hashMap.put("yellow", "2");
        hashMap.put("red","3");
        hashMap.put("orange","4");
        hashMap.put("pink","5");
        hashMap.put("purple","6");
        hashMap.put("darkblue","7");
        hashMap.put("blue","8");
        hashMap.put("green","9");

        hashMap.put("degree_30","6");
        hashMap.put("degree_45","8");
        hashMap.put("degree_60","10");
        hashMap.put("degree_90","13");
        hashMap.put("degree_120","20");
        hashMap.put("degree_135","23");
        hashMap.put("degree_144","25");
        hashMap.put("degree_180","30");
        hashMap.put("degree_227","40");
        hashMap.put("degree_360","59");

    }


    @JavascriptInterface
    public String start() {
        Log.e(TAG, "Start called");
        // A toggle, not a set: two start calls in a row bring recording back to the solution list.
        answerFlag = !answerFlag;
        // Every bridge method here returns "1" whatever the command did, so the JavaScript side
        // cannot tell a dropped command from a recorded one.
        return  "1";
    }

    @JavascriptInterface
    public String move(String direction, int steps) {
        Log.e(TAG, "Move "+direction+" "+steps);
        // One expression per step, so steps 3 records three identical moves and steps 0 or below
        // records none; "Move Forward" lowercases to "move forward", which matches the "move"
        // branch.
        for(int i=0;i<steps;i++) {
            createExpression(("Move "+direction).toLowerCase());
        }
        return "1";
    }

    @JavascriptInterface
    public String turn(String direction,int degree) {
        Log.e(TAG, "Turn "+direction + " Degree:"+degree);
        // The degree must match a "degree_" key: 90 finds id 13, while 100 finds no key and
        // createExpression returns without recording anything.
        createExpression("turn "+direction.toLowerCase() + " "+degree);
        return "1";
    }

    @JavascriptInterface
    public String changeColor(String colorName)
    {
        Log.e(TAG,colorName);
        // The colour name is lowercased, so "Red" becomes "change red"; an unknown name still
        // records an expression, but one with no RGB part and no delay.
        createExpression("change "+ colorName.toLowerCase());
        return "1";

    }




    @JavascriptInterface
    public String changePattern(String pattern,String color)
    {
        // Colour comes before pattern in the command, e.g. ("Blink", "Red") becomes "colorpattern
        // red blink".
        createExpression("colorpattern "+color.toLowerCase()+" "+pattern.toLowerCase());

        return "1";

    }

    @JavascriptInterface
    public String playSticker(String sticker)
    {
        // The sticker name is not lowercased, and it is used as a file name under the "sticker/"
        // asset folder.
        createExpression("sticker "+sticker);
        return "1";
    }

    @JavascriptInterface
    public String playEmoticon(String emoticon)
    {
        createExpression("emoticon "+emoticon);
        return "1";
    }

    @JavascriptInterface
    public String playTTS(String text)
    {
        // The "tts ," prefix gives createExpression a comma to split on, so everything after it is
        // the spoken text.
        createExpression("tts ," +text);
        return "1";
    }

    @JavascriptInterface
    public String completed()
    {
        com.rendato.arya.comm.utils.Log.e(TAG,"Completed being called");
        // Grading runs on the thread that calls the bridge, and it ends by clearing both lists.
        check();
        return "1";

    }

    @JavascriptInterface
    public String error()
    {
        // Only logs; the recorded lists are kept until the next check.
        com.rendato.arya.comm.utils.Log.e(TAG,"Error being called");
        return "1";
    }

    /**
     * Compares the user run with the solution run, replays the matching part and reports pass or
     * fail to Unity, leaving both lists empty.
     */
    public void check()
    {
        com.rendato.arya.comm.utils.Log.e(TAG," MIKO Checking user Expression");
        boolean misMatchFlag = false,sizeMisMatch = false;
        int index = -1;
        int arrayListIndex = 0;

        // arrayListIndex is the shorter list's size, so the loop compares only pairs that exist in
        // both lists.
        if(expressionUserArrayList.size() > expressionSolutionArrayList.size())
        {
            arrayListIndex = expressionSolutionArrayList.size();
        }
        else
        {
            arrayListIndex = expressionUserArrayList.size();
        }


        com.rendato.arya.comm.utils.Log.e(TAG,"user expression size :"+expressionUserArrayList.size() + "\tsolution arraylist size:"+expressionSolutionArrayList.size());
        // Differing lengths fail the check even when every compared pair matches, e.g. a user list
        // of 3 against a solution list of 4.
        if(expressionUserArrayList.size() != expressionSolutionArrayList.size())
        {
            sizeMisMatch = true;
        }
        
        for(index = 0;index < arrayListIndex; index ++)
        {
            // The user expression takes the solution's id before both are serialized, so a
            // differing id alone never causes a mismatch; this changes the user object in place.
            expressionUserArrayList.get(index).setId(expressionSolutionArrayList.get(index).getId());
            // Equality is judged on the serialized strings, so every field the serializer writes,
            // including delays, must match.
            String userSolutionString = unityInterface.SerializeString(expressionUserArrayList.get(index));
            String solutionString = unityInterface.SerializeString(expressionSolutionArrayList.get(index));


            com.rendato.arya.comm.utils.Log.e("zz","UserSolutionString:"+userSolutionString);
            com.rendato.arya.comm.utils.Log.e("zz","SolutionString:"+solutionString);
            if(!userSolutionString.equals(solutionString))
            {
                misMatchFlag = true;
                // On the first mismatch at position k, index stays k, so the replay below holds
                // the k matching expressions; a mismatch at 2 replays those at 0 and 1.
                break;
            }

        }

        com.rendato.arya.comm.utils.Log.e(TAG,"value of sublist :0 to "+index);
        // index > 0 skips playback when nothing matched (a mismatch at 0 leaves 0). When every
        // compared pair matches, index equals the shorter size and the whole common part is
        // replayed.
        if(index > 0) {
            // The user list field is replaced by a copy of its prefix, so the later clear does not
            // affect the list handed to playExpression.
            expressionUserArrayList = new ArrayList<>(expressionUserArrayList.subList(0, index));
            AndroidUnityInterface.playExpression(expressionUserArrayList);
        }
        com.rendato.arya.comm.utils.Log.e("zz","MismatchFlag :"+misMatchFlag + "\tsizeMisMatch:"+sizeMisMatch);

        // The event carries true only when the sizes are equal and no pair differed; two empty
        // lists leave index 0, play nothing and send true.
        if(misMatchFlag || sizeMisMatch)
        {
            com.rendato.arya.comm.utils.Log.e("zz", "Sending error message to unity ie user expression does not match with solution expression");
            unityInterface.sendEvent(AndroidUnityInterface.BLOCKLY_USER_XML,"",false);
        }
        else {
            unityInterface.sendEvent(AndroidUnityInterface.BLOCKLY_USER_XML,"",true);
        }

        // Both lists are emptied after every check, so the next round needs a fresh solution run
        // as well as a fresh user run.
        expressionUserArrayList.clear();
        expressionSolutionArrayList.clear();
    }

    /**
     * Plays the bundled Step_Sound.mp3 asset once on a new MediaPlayer, and any failure is only
     * printed.
     */
    public void playSound() {
        com.rendato.arya.comm.utils.Log.e(TAG, "playing step sound");
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = activity.getAssets().openFd("Step_Sound.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, because the player has
            // taken its own reference to the data.
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one lowercase command and appends the resulting expression to the list chosen by
     * answerFlag.
     */
    public void createExpression(String command)
    {
        // The base message has every part zeroed; each branch below fills in only the part it
        // needs, and an unmatched command records this blank base.
        ExpressionMsg expressionMsg = getExpressionMessage();

        com.rendato.arya.comm.utils.Log.e(TAG,"createExpression: "+command);
        // Branches are chosen by the command's first word, so a TTS text or sticker name holding
        // "move" or "turn" stays in its own branch.
        if(command.startsWith("move"))
        {
            expressionMsg.mx = getDefaultMotionExpression();
            // Forward sets linear 3 and backward sets -3; any other direction keeps linear 0 and
            // adds no delay.
            if(command.contains("forward"))
            {
                expressionMsg.getMotionMsg().getSeq().get(0).setLinear(3);
                expressionMsg.dx = getDelay("delay=2030");
            }
            else if(command.contains("backward")) {
                expressionMsg.getMotionMsg().getSeq().get(0).setLinear(-3);
                expressionMsg.dx = getDelay("delay=2030");
            }
        }
        else if(command.startsWith("turn"))
        {
            expressionMsg.mx = getDefaultMotionExpression();
            // For "turn right 90" the words are turn, right and 90, so words[2] holds the degree.
            String[] words = command.split(" ");
            com.rendato.arya.comm.utils.Log.e(TAG,"Degree:"+words[2]);

            //Do splitting to get degree number and then get motion id
            int id = 0;
            if(words[2] != null) {
                if (hashMap.containsKey("degree_" + words[2]))
                    id = Integer.parseInt(hashMap.get("degree_" + words[2]));
                else {
                    com.rendato.arya.comm.utils.Log.e("zz","Unable to found Angle for degree :"+words[2]);
                    return;
                }
            }
            // Right uses the angle id as it is and left negates it, e.g. "turn left 45" gives
            // angular -8.
            if(command.contains("right"))
            {
                expressionMsg.getMotionMsg().getSeq().get(0).setAngular(id);
            }
            else if(command.contains("left")) {
                expressionMsg.getMotionMsg().getSeq().get(0).setAngular(-1 * id);
            }
            expressionMsg.dx = getDelay("delay=1970");

        }
        else if(command.startsWith("change"))
        {
            String[] words = command.split(" ");

            // "change red" splits into two words and finds id 3; a multi-word name or an unknown
            // key skips the RGB part.
            if (words.length == 2 && hashMap.containsKey(words[1])) {

                Integer id;
                // Stored in the field as well, so later "pattern" commands reuse this colour.
                color = id = Integer.parseInt(hashMap.get(words[1]));

                com.rendato.arya.comm.utils.Log.e(TAG,"Color Value:"+id);
                expressionMsg.rx = getDefaultRGBExpression();
                expressionMsg.getRGBMsg().getSeq().get(0).setColor(id);
                expressionMsg.dx = getDelay("delay=1000");
            }
        }
        else if(command.startsWith("colorpattern"))
        {
            String[] words = command.split(" ");
            if(words.length == 3) {
                // words[1] must be an exact key of hashMap (changePattern lowercases the colour); a
                // missing key makes parseInt(null) throw NumberFormatException.
                color = Integer.parseInt(hashMap.get(words[1]));
                com.rendato.arya.comm.utils.Log.e(TAG, "color:" + color + "pattern:" + words[2]);

                // These defaults (solid, rate 75) stay in place when the pattern word matches no
                // branch below.
                int pattern = 1;
                int time = 100;
                int rate = 75;


                expressionMsg.rx = getDefaultRGBExpression();
                expressionMsg.dx = getDelay("delay=1000");

                // These are substring tests run in order: "fadeinout" contains "fadein" and gets
                // pattern 8, and "altblink" contains "blink" and gets pattern 5.
                if (words[2].contains("solid")) {
                    pattern = 1;
                    rate = 75;
                }
                else if (words[2].contains("none")) {
                    pattern = 2;
                    rate = 75;
                }
                else if (words[2].contains("blink")) {
                    pattern = 5;
                    rate = 15;
                }
                else if (words[2].contains("fadein")) {
                    pattern = 8;
                    rate = 90;
                }
                else if (words[2].contains("rotate")) {
                    pattern = 12;
                    rate = 75;
                }
                else if (words[2].contains("fadeout")) {
                    pattern = 9;
                    rate = 90;
                }

                // Time 100 replaces the frame's default of 20 for every pattern.
                expressionMsg.getRGBMsg().getSeq().get(0).setTime(time);
                expressionMsg.getRGBMsg().getSeq().get(0).setColor(color);
                expressionMsg.getRGBMsg().getSeq().get(0).setPattern(pattern);
                expressionMsg.getRGBMsg().getSeq().get(0).setRate(rate);
            }
            else
                com.rendato.arya.comm.utils.Log.e(TAG,"some error has happened");





        }
        else if(command.startsWith("pattern"))
        {

            String[] words = command.split(" ");

            // Uses the colour field, not a word of the command, so the colour is whatever the last
            // change or colorpattern set, or -1 if neither has run.
            if(words.length == 2) {

                int pattern = 1;
                int time = 100;
                int rate = 75;


                expressionMsg.rx = getDefaultRGBExpression();
                expressionMsg.dx = getDelay("delay=1000");

                if (words[1].contains("solid")) {
                    pattern = 1;
                    rate = 75;
                }
                else if (words[1].contains("none")) {
                    pattern = 2;
                    rate = 75;
                }
                else if (words[1].equals("blink")) {
                    pattern = 5;
                    rate = 15;
                }
                else if (words[1].equals("fadein")) {
                    pattern = 8;
                    rate = 90;
                }
                else if (words[1].contains("rotate")) {
                    pattern = 12;
                    rate = 75;
                }
                else if (words[1].contains("fadeout")) {
                    pattern = 9;
                    rate = 90;
                }
                else if (words[1].contains("altblink")) {
                    pattern = 7;
                    rate = 26;
                }
                else if (words[1].contains("fadeinout")) {
                    pattern = 11;
                    rate = 90;
                }

                expressionMsg.getRGBMsg().getSeq().get(0).setTime(time);
                expressionMsg.getRGBMsg().getSeq().get(0).setColor(color);
                expressionMsg.getRGBMsg().getSeq().get(0).setPattern(pattern);
                expressionMsg.getRGBMsg().getSeq().get(0).setRate(rate);


            }


        }
        else if(command.startsWith("emoticon") || command.startsWith("sticker")) {
            // A name with a space splits into more than two words, so nothing is loaded and the
            // blank base is recorded.
            String[] words = command.split(" ");

            if (words.length == 2) {
                com.rendato.arya.comm.utils.Log.e(TAG, "Expression Name :" + words[1]);
                String expressionData = null;
                // Data read from assets is cached here under its asset path, so a sticker and an
                // emoticon of one name, or a colour key, stay apart.
                if (hashMap.containsKey(words[0] + "/" + words[1])) {
                    com.rendato.arya.comm.utils.Log.e(TAG, "Retrieving from hash Map");
                    expressionData = hashMap.get(words[0] + "/" + words[1]);
                } else {
                    // readFromAsset returns null when the asset can't be read, and a null result
                    // is not cached, so the read is tried again on the next call.
                    expressionData = readFromAsset(words[0] + "/" + words[1]);
                    com.rendato.arya.comm.utils.Log.e(TAG, "Expression read from File:" + expressionData);
                    if (expressionData != null)
                        hashMap.put(words[0] + "/" + words[1], expressionData);
                }
                if (expressionData != null) {
                    // The loaded expression replaces the base message completely, then it gets a
                    // 2000 delay.
                    expressionMsg = AndroidUnityInterface.loadExpressionString(expressionData);
                    expressionMsg.dx = getDelay("delay=2000");
                }
            }
        }
        else if(command.startsWith("tts"))
        {
            com.rendato.arya.comm.utils.Log.e(TAG,"Answer Flag:"+answerFlag);

            // The command is "tts ," followed by the text; the split stops at the first comma, so
            // a comma in the text stays in it.
            String[] words = command.split(",", 2);
            if(words.length == 2) {
                com.rendato.arya.comm.utils.Log.e(TAG,"Playing "+words[1]);
                expressionMsg.tx = getDefaultTTSMessage(words[1]);
                expressionMsg.dx = getDelay("delay=1000");
            }
        }

        com.rendato.arya.comm.utils.Log.e(TAG,"Answer Flag:"+answerFlag);
        // Every path that reaches this line adds exactly one expression; only a turn with an
        // unknown degree returns before it.
        if(answerFlag)
        {
            com.rendato.arya.comm.utils.Log.e(TAG,"Adding expression to expressionMsgArrayList");
            expressionUserArrayList.add(expressionMsg);
        }
        else
        {
            com.rendato.arya.comm.utils.Log.e(TAG,"Adding expression to SolutionArrayList");
            expressionSolutionArrayList.add(expressionMsg);
        }
    }

    /**
     * Builds one delay frame whose data is the command text and whose length is that text's
     * character count, e.g. "delay=2030" gives length 10, with time 0.
     */
    public DelayMsg getDelay(String val)
    {
        DelayMsg delayMsg = new DelayMsg();
        DelayFrame delayFrame = new DelayFrame();
        delayFrame.setData(val);
        delayFrame.setLength(val.length());
        delayFrame.setTime(0);
        delayMsg.playFrame(delayFrame);
        return delayMsg;
    }

    /**
     * Returns a list holding one frame whose time is the given number and whose data is that
     * number as text, e.g. 500 gives data "500".
     */
    public ArrayList<DelayFrame> getDelayFrame(int time)
    {
        ArrayList<DelayFrame> delayMessageArrayList;
        DelayFrame delayFrame;
        delayMessageArrayList = new ArrayList<>();
        delayFrame = new DelayFrame();
        delayFrame.setTime(time);
        delayFrame.setData(""+time);
        delayMessageArrayList.add(delayFrame);
        return delayMessageArrayList;
    }

    /**
     * Zeroes every part except the image part (type 11) and the RGB part (type 5, loop 1).
     */
    public ExpressionMsg getExpressionMessage()
    {
        ExpressionMsg expressionMsg = new ExpressionMsg();

        expressionMsg.getTTSMsg().setType(0);
        expressionMsg.getTTSMsg().setSize(0);
        expressionMsg.getTTSMsg().setLoop(0);
        expressionMsg.getTTSMsg().setSeqCount(0);

        expressionMsg.getAttributionMsg().setType(0);
        expressionMsg.getAttributionMsg().setSize(0);
        expressionMsg.getAttributionMsg().setLoop(0);
        expressionMsg.getAttributionMsg().setSeqCount(0);

        expressionMsg.getAudioMsg().setType(0);
        expressionMsg.getAudioMsg().setSize(0);
        expressionMsg.getAudioMsg().setLoop(0);
        expressionMsg.getAudioMsg().setSeqCount(0);

        expressionMsg.getMotionMsg().setType(0);
        expressionMsg.getMotionMsg().setSize(0);
        expressionMsg.getMotionMsg().setMotiontype(0);
        expressionMsg.getMotionMsg().setSeqCount(0);
        expressionMsg.getMotionMsg().setLoop(0);

        expressionMsg.getImageMsg().setType(11);
        expressionMsg.getImageMsg().setSize(0);
        expressionMsg.getImageMsg().setImagetype(0);
        expressionMsg.getImageMsg().setLoop(0);
        expressionMsg.getImageMsg().setSeqCount(0);

        expressionMsg.getRGBMsg().setType(5);
        expressionMsg.getRGBMsg().setSize(0);
        expressionMsg.getRGBMsg().setLoop(1);
        expressionMsg.getRGBMsg().setSeqCount(0);

        return expressionMsg;
    }
    /**
     * Motion type 4, size 27 and seqCount 1 fit the single frame; that frame has time 30 and no
     * linear or angular movement until a caller sets one.
     */
    public MotionMsg getDefaultMotionExpression()
    {
        // Exactly one frame. createExpression changes seq.get(0) and relies on it
        // being there.
        MotionMsg motionMsg = new MotionMsg();
        motionMsg.setType(4);
        motionMsg.setSize(27);
        motionMsg.setMotiontype(MotionMsg.M4);
        motionMsg.setSeqCount(1);
        motionMsg.setLoop(1);

        ArrayList<MotionFrame> motionMessageArrayList = new ArrayList<>();

        MotionFrame motionFrame = new MotionFrame();
        motionFrame.setLinear(0);
        motionFrame.setAngular(0);
        motionFrame.setTime(30);
        motionFrame.setType(4);
        motionFrame.setId(0);
        motionMessageArrayList.add(motionFrame);
        motionMsg.setSeq(motionMessageArrayList);
        return motionMsg;
    }

    /**
     * One solid frame (pattern 1, rate 75, time 20) with colour 0; callers overwrite the colour,
     * and the pattern branches also overwrite time, pattern and rate.
     */
    public RGBMsg getDefaultRGBExpression()
    {
        RGBMsg rgbMsg = new RGBMsg();

        rgbMsg.setType(5);
        rgbMsg.setSize(72);
        rgbMsg.setLoop(0);
        rgbMsg.setSeqCount(1);

        ArrayList<RGBFrame> rgbFrameArrayList = new ArrayList<>();

        RGBFrame frame = new RGBFrame();
        frame.setId(0);
        frame.setTime(20);
        frame.setColor(0);
        frame.setPattern(1);
        frame.setRate(75);

        rgbFrameArrayList.add(frame);

        rgbMsg.setSeq(rgbFrameArrayList);
        return rgbMsg;

    }

    public void GetRGBNumber()
    {
    }
    /**
     * The text goes into both data and data_dsp, length is its character count and the frame time
     * is -1.
     */
    public TTSMsg getDefaultTTSMessage(String val)
    {
        TTSMsg ttsMessage =  new TTSMsg();

        ttsMessage.setType(11);
        ttsMessage.setSize(0);
        ttsMessage.setLoop(1);
        ttsMessage.setSeqCount(1);
        ArrayList<TTSFrame> ttsFrameArrayList = new ArrayList<TTSFrame>();
        TTSFrame frame = new TTSFrame();
        frame.setData(val);
        frame.setData_dsp(val);
        frame.setLength(val.length());
        frame.setId(0);
        frame.setTime(-1);

        ttsFrameArrayList.add(frame);
        ttsMessage.setSeq(ttsFrameArrayList);

        return ttsMessage;
    }
    /**
     * Same layout as the TTS message, with an empty attribution string on the frame.
     */
    public AttributionMsg getDefaultAttributionMsg(String val)
    {
        AttributionMsg attributionMsg =  new AttributionMsg();

        attributionMsg.setType(11);
        attributionMsg.setSize(0);
        attributionMsg.setLoop(1);
        attributionMsg.setSeqCount(1);
        ArrayList<AttributionFrame> attributionFrameArrayList = new ArrayList<AttributionFrame>();
        AttributionFrame frame = new AttributionFrame();
        frame.setData(val);
        frame.setData_dsp(val);
        frame.setAttribution("");
        frame.setLength(val.length());
        frame.setId(0);
        frame.setTime(-1);

        attributionFrameArrayList.add(frame);
        attributionMsg.setSeq(attributionFrameArrayList);

        return attributionMsg;
    }

    /**
     * One image frame with id, rate and frame number all 0.
     */
    public ImageMsg getDefaultImgExpression()
    {
        ImageMsg imageMsg = new ImageMsg();
        imageMsg.setType(0);
        imageMsg.setImagetype(0);
        imageMsg.setSize(0);
        imageMsg.setLoop(0);
        imageMsg.setSeqCount(1);

        ArrayList<ImageFrame> imageMessageArrayList = new ArrayList<ImageFrame>();
        ImageFrame imageFrame = new ImageFrame();
        imageFrame.setId(0);
        imageFrame.setRate(0);
        imageFrame.setFrame(0);

        imageMessageArrayList.add(imageFrame);
        imageMsg.setSeq(imageMessageArrayList);
        return imageMsg;
    }

    /**
     * One empty audio frame, while the message's seqCount stays 0.
     */
    public AudioMsg getDefaultAudioExpression()
    {
        AudioMsg audioMsg = new AudioMsg();
        audioMsg.setType(0);
        audioMsg.setSize(0);
        audioMsg.setLoop(0);
        audioMsg.setSeqCount(0);

        ArrayList<AudioFrame> audioFrameArrayList = new ArrayList<>();
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setId(0);
        audioFrame.setData("");
        audioFrame.setLength(0);
        audioFrame.setTime(0);

        audioFrameArrayList.add(audioFrame);
        audioMsg.setSeq(audioFrameArrayList);

        return audioMsg;
    }
    /**
     * Joins the lines with no separator, so line breaks are dropped ("a\nb" gives "ab"); returns
     * null on an IOException such as a missing asset.
     */
    public String readFromAsset(String name) {
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(new InputStreamReader(activity.getAssets().open(name)));

            String mLine;
            StringBuilder sb = new StringBuilder();
            mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                mLine = reader.readLine();
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pairs a position with a text string through plain getters and setters.
     */
    class TTSPlay
    {
        int position;
        String text;

        public TTSPlay(int position, String text)
        {
            this.position = position;
            this.text = text;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
