/*
 * Hosts a Unity player and a hidden WebView that loads a Blockly compiler page from the assets and
 * turns block XML into JavaScript. handleRequest compares the requested block-definition and
 * generator files with those the page was last loaded with. If they match, it runs a javascript:
 * URL on the page. If not, it records the new lists and reloads the page, whose onPageFinished
 * calls handleRequest again. The page returns code through BlocklyJavascriptInterface.execute to
 * the latest request's callback, onFinishCodeGeneration, which wraps the code in HTML and runs it
 * in a fresh WebView bridged to JSInterface. getResponse feeds two XML expressions from the Unity
 * side into this path, and questionFlag alternates between the two ways the results are run.
 */
package com.rendato.miko_blockly;

import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.miko_blockly.codegen.CodeGenerationRequest;
import com.rendato.miko_blockly.codegen.LanguageDefinition;
import com.unity3d.player.UnityPlayerActivity;

import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.MainActivityCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity_SpeechSythesis extends UnityPlayerActivity implements CodeGenerationRequest.CodeGeneratorCallback, MainActivityCallback {


    public LanguageDefinition LANGUAGE_DEFINITION;

    JavaScriptInterfaceWebView jsInterface;
    /**
     * Workspace XML with no blocks; it is the XML sent each time the compiler page finishes
     * loading.
     */
    public String startXml = "<xml\n" +
            "    xmlns=\"http://www.w3.org/1999/xhtml\"></xml>";


    WebView mWebview;
    /**
     * Replaced by a new WebView for every non-empty program, so it always refers to the most
     * recent run.
     */
    WebView mTurtleWebview;


    final String TAG = "MainActivity_SpeechSythesis";


    private static final String BLOCKLY_COMPILER_PAGE =
            "file:///android_asset/background_compiler.html";

    /**
     * Authority of the content provider that receives the "not connected" notification query in
     * showNotification.
     */
    private static final String PROVIDER_NAME = "com.miko";

    // URI
    private static final Uri NOTIFICATION_URI = Uri
            .parse("content://" + PROVIDER_NAME + "/notificationupdate");

    /**
     * Stays null until the first reload in handleRequest, and handleRequest reads its generator
     * reference only after that reload.
     */
    private LanguageDefinition mGeneratorLanguage;


    Handler codeExecuteHandler;


    /**
     * File lists that the compiler page was last loaded with; the page reads them back through
     * BlocklyJavascriptInterface.
     */
    private List<String> mGenerators = new ArrayList<>();


    List<String> blockDefinitionsJsonPaths;
    List<String> generatorsJsPaths;
    /**
     * Added to the end of the generated code on every second run, so the page calls
     * JSInterface.completed() once the program has run.
     */
    String checkFunction = "window.JSInterface.completed();";

    /**
     * Turns Wi-Fi on only when neither a Wi-Fi nor a mobile network reports itself connected.
     */
    public void startWifi() {
        if (!this.haveNetworkConnection()) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any Wi-Fi or mobile entry is connected, whichever of the two it
        // is.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }

        return haveConnectedWifi || haveConnectedMobile;
    }

    boolean testing = true;
    /**
     * Starts false, so the first program runs without checkFunction and the next one runs with it,
     * alternating after that.
     */
    boolean questionFlag = false;
    /**
     * Starts empty, so on the first handleRequest the lists never match and the page is reloaded
     * with the real lists.
     */
    private List<String> mDefinitions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.mWebview = new WebView(this);

        // These handlers are created on the main thread, so anything posted to them runs on the UI
        // thread.
        generatedCodeHandler = new Handler();
        codeExecuteHandler = new Handler();
        Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {

            public void run() {
                // Finds the first non-ViewGroup view under the content root and takes its parent;
                // the result is not used further in this runnable.
                ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
                View topMostView = getLeafView(rootView);
                ViewGroup parent = (ViewGroup) topMostView.getParent();
                // With no connection, Wi-Fi is switched on and the thread waits 2000 ms before the
                // Unity bridge is set up.
                if(!haveNetworkConnection())
                {
                    startWifi();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Sets music volume to 90% of the maximum using integer math; with a maximum of 15
                // this gives 15*90/100 = 1350/100 = 13.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 90 / 100, 0);
                Log.e(TAG, "running the handler");
                {
                    // Registers this activity as both callback and owner on the shared Unity
                    // interface, then copies the Bluetooth setting from the stored properties and
                    // sets interaction mode on and offline mode off.
                    unityInterface = AndroidUnityInterface.getInstance();
                    Log.e(TAG, "running the handler1 ");
                    unityInterface.act_callback = MainActivity_SpeechSythesis.this;
                    Log.e(TAG, "running the handler 2");
                    unityInterface.act = MainActivity_SpeechSythesis.this;
                    AndroidUnityInterface.p = mikoProperties.getInstance(MainActivity_SpeechSythesis.this);
                    Log.e(TAG, "running the handler 3" + AndroidUnityInterface.p.getBluetooth());
                    unityInterface.setBluetooth(AndroidUnityInterface.p.getBluetooth());
                    Log.e(TAG, "running the handler 4");
                    unityInterface.setInteraction_mode(true);
                    Log.e(TAG, "running the handler 5");
                    unityInterface.setOffline_mode(false);
                    Log.e(TAG, "completed running the handler");
                    // jsInterface is created only here, 10 ms after onCreate, and
                    // onFinishCodeGeneration later attaches it to each program WebView as
                    // JSInterface.
                    jsInterface = new JavaScriptInterfaceWebView(MainActivity_SpeechSythesis.this, unityInterface);
                }
            }
        };
        Log.e("AAAA", "before calling view");

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_KEEP_SCREEN_ON was already set on the line above, so this call only adds it again.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        handler.postDelayed(myRunnable, 10);
        showNotification();
        LANGUAGE_DEFINITION = new LanguageDefinition("javascript_compressed.js", "Blockly.JavaScript");

         // Nine asset files; BlocklyJavascriptInterface.getBlockDefinitions merges them into one
         // JSON array for the page.
         blockDefinitionsJsonPaths = Arrays.asList("default/colour_blocks.json",
                "default/list_blocks.json",
                "default/logic_blocks.json",
                "default/loop_blocks.json",
                "default/math_blocks.json",
                "default/procedures.json",
                "default/text_blocks.json",
                "default/variable_blocks.json",
                "turtle/turtle_blocks.json");

        generatorsJsPaths = Arrays.asList("turtle/generators.js");

        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.setWebChromeClient(new WebChromeClient());

        // Enable Chrome dev tools, if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The compiler page reaches the file lists and returns generated code through this bridge,
        // which is named BlocklyJavascriptInterface on the page.
        this.mWebview.addJavascriptInterface(new BlocklyJavascriptInterface(), "BlocklyJavascriptInterface");
        this.mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webview, String url){
                // The first finish finds mDefinitions empty, so handleRequest stores the lists and
                // reloads the page. The second finish finds them equal and runs the generate call
                // for startXml.
                handleRequest(startXml);
            }
        });


        this.mWebview.loadUrl(BLOCKLY_COMPILER_PAGE);
    }

    /**
     * Searches depth-first and returns the first view that is not a ViewGroup. It returns null
     * when a group and all of its children contain only empty groups.
     */
    private View getLeafView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View chview = vg.getChildAt(i);
                View leafView = getLeafView(chview);
                if (leafView != null) {
                    return leafView;
                }
            }
            return null;
        } else {
            return view;
        }
    }

    AndroidUnityInterface unityInterface;

    public void showNotification() {
        Log.e("zz", "show notification");
        // The projection carries the package name, app label and message to the provider.
        // loadInBackground runs the query on the calling thread, so it goes to the serial executor,
        // off the main thread and in turn with the later notification updates; its cursor is closed at once.
        final CursorLoader notificationLoader = new CursorLoader(this,
                NOTIFICATION_URI,new String[]{getPackageName(),getAppLabel(this),"Miko isn't connected"}, null, null, null);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = notificationLoader.loadInBackground();
                if (cursor != null) cursor.close();
            }
        });

    }

    /**
     * Returns the label from the package manager, or "Unknown" when the package's own info cannot
     * be found.
     */
    public String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    @Override
    public void onFinishCodeGeneration(final String generatedCode) {
        // Whitespace-only output is not run; Unity is sent an error event under BLOCKLY_USER_XML
        // instead.
        if(!generatedCode.trim().equals("")){
        generatedCodeHandler.post (new Runnable () {

            @Override
            public void run () {
                try {
                    // The worker thread only hands the work back through runOnUiThread, because
                    // WebViews have to be created and loaded on the UI thread.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mTurtleWebview = new WebView(MainActivity_SpeechSythesis.this);
                                    mTurtleWebview.setVisibility(View.VISIBLE);
                                    mTurtleWebview.getSettings().setJavaScriptEnabled(true);
                                    mTurtleWebview.addJavascriptInterface(jsInterface, "JSInterface");
                                    // The page goes in Base64, so a '#' or '%' in the code reaches
                                    // the page as it is.
                                    Log.e(TAG,"Question flag:"+questionFlag);
                                    // Whether checkFunction is added depends on the flag as it is
                                    // before this run, and the flag is flipped right after the
                                    // page is loaded.
                                    if(!questionFlag) {
                                        Log.e("zz","Data 2:"+scriptStart + generatedCode + scriptEnd);
                                        // The page is scriptStart, then the generated code, then
                                        // scriptEnd, so the code becomes the body of runScript's
                                        // try block.
                                        mTurtleWebview.loadData(Base64.encodeToString((scriptStart + generatedCode + scriptEnd).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                                    }else{
                                        Log.e("zz","Data 1:"+scriptStart + generatedCode +checkFunction+ scriptEnd);
                                        mTurtleWebview.loadData(Base64.encodeToString((scriptStart + generatedCode +checkFunction+ scriptEnd).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");

                                    }
                                    questionFlag =!questionFlag;
                                }

                            });

                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });}else{
            Log.e("zz","Generated code is null");
            unityInterface.sendEvent(AndroidUnityInterface.BLOCKLY_USER_XML, "some error has happened", false);
        }
    }
    /**
     * Together with scriptEnd this builds a page whose body onload calls runScript. Any error
     * thrown by the generated code is reported through JSInterface.error().
     */
    public final String scriptStart="<html>\n" +
            "\n" +
            "<script type=\"text/javascript\">\n" +
            "\t\n" +
            "function runScript(){\n" +
            "\n"+"try{\n";
    public final String scriptEnd="  }catch(err){\n" +
            "   window.JSInterface.error();\n"+
            " }\n"+
            "}\n" +
            "</script>\n" +
            "<body onload=\"runScript()\"></body>\n" +
            "</html>";

    @Override
    public void getResponse(final String response) {
        // The response carries two XML expressions separated by "$!$"
        final String[] xmlExpression = response.split("\\$\\!\\$");
        Log.e("zz", "get response:" + response);
        // The two halves are handled one after the other on the UI thread, and each one goes
        // through handleRequest. An input with no "$!$" gives a one-element array, so reading the
        // second index throws and is caught below.
        codeExecuteHandler.post(new Runnable() {
                            public void run()
                            {
                                runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        try {

                                            handleRequest(xmlExpression[0]);
                                            handleRequest(xmlExpression[1]);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });

    }

    private String mAllBlocks;
    /**
     * Taken from the newest request, so execute hands results to whichever request came last.
     */
    private CodeGenerationRequest.CodeGeneratorCallback mCallback;
    Handler generatedCodeHandler;
    /**
     * When the requested file lists equal the stored ones, the XML is sent straight to the loaded
     * page; otherwise the page is reloaded and that request's XML is not sent.
     */
    private void handleRequest(String userXml) {
        CodeGenerationRequest request = new CodeGenerationRequest(
                userXml,
                this,
                LANGUAGE_DEFINITION,
                blockDefinitionsJsonPaths,
                generatorsJsPaths);

        mCallback = request.getCallback();

        android.util.Log.e("zz","inside mHandler post");

        // Matching is by content regardless of order, using equivalentLists for both the
        // definition files and the generator files.
        if (equivalentLists(request.getBlockDefinitionsFilenames(), mDefinitions) &&
                equivalentLists(request.getBlockGeneratorsFilenames(), mGenerators)) {
            android.util.Log.e("zz","inside else part");
            String xml = request.getXml();
            android.util.Log.e("zz","xml :"+xml+"\tmGeneratorRef:"+mGeneratorLanguage.mGeneratorRef);
            // A null result means the XML could not be URL-encoded; in that case nothing is sent
            // to the page.
            String codeGenerationURL = buildCodeGenerationUrl(xml, mGeneratorLanguage.mGeneratorRef);
            android.util.Log.e("zz","codeGenerationURL :"+codeGenerationURL);
            if (codeGenerationURL != null) {
                mWebview.loadUrl(codeGenerationURL);
            }
        } else {
            Log.e("zz","inside if part");

            // mAllBlocks is cleared with the new lists so the merged definitions are rebuilt from
            // the new files.
            mDefinitions = request.getBlockDefinitionsFilenames();
            mGenerators = request.getBlockGeneratorsFilenames();
            mGeneratorLanguage = new LanguageDefinition("javascript_compressed.js", "Blockly.JavaScript");
            mAllBlocks = null;

            mWebview.loadUrl(BLOCKLY_COMPILER_PAGE);
        }
    }


    /**
     * Returns a javascript: URL that makes the compiler page generate code for the XML, or null if
     * encoding fails.
     */
    @Nullable
    static String buildCodeGenerationUrl(String xml, String generatorObject) {
        String scriptSnippet;
        // On API 18 and below the XML is URL-encoded and passed to generateEscaped without the
        // generator object. Because URLEncoder turns spaces into '+', each '+' is then changed to
        // %20.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                xml = URLEncoder.encode(xml, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                android.util.Log.e("zz", "Error encoding", e);
                return null;
            }
            // Replace + character with %20, using UTF-8 % encoding
            xml = xml.replace("+", "%20");
            scriptSnippet =
                    "javascript:generateEscaped('" + xml + "');";
        } else {
            // On newer APIs the XML is escaped as a JS string literal, and generatorObject is
            // added as a raw expression, for example Blockly.JavaScript.
            xml = escapeJsStringLiteral(xml);
            scriptSnippet =
                    "javascript:generate('" + xml + "', " + generatorObject + ");";
        }
        return scriptSnippet;
    }

    private static String escapeJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Compares the lists as multisets: each new name removes one matching old entry. ["a","b"]
     * against ["b","a"] is true, and ["a","a"] against ["a"] is false on the second remove.
     */
    private boolean equivalentLists(List<String> newDefinitions, List<String> oldDefinitions) {
        LinkedList<String> checkList = new LinkedList<>(oldDefinitions);

        for (String filename : newDefinitions) {
            if (!checkList.remove(filename)) {
                android.util.Log.e("zz", "Returning false");
                return false;
            }
        }

        android.util.Log.e("zz", "Returning " + checkList.isEmpty());
        // Old entries left over after every new name is removed mean the old list had extra files,
        // so the result is false.
        return checkList.isEmpty();
    }

    class BlocklyJavascriptInterface {

        /**
         * A javascript function that can be invoked by the javascript running in the Blockly compiler
         * page. Passes the generated program to the current code generation callback.
         *
         * @param program the javascript program as a string.
         */
        @JavascriptInterface
        public void execute(String program) {
            // Called from the page's JavaScript. The current callback is read once, so a later
            // handleRequest cannot swap it in the middle of this call.
            CodeGenerationRequest.CodeGeneratorCallback callback;
            synchronized (this) {
                callback = mCallback;
            }
            if (callback != null) {
                callback.onFinishCodeGeneration(program);
            }
        }

        /**
         * Called from javascript to get the path to the generator file.
         *
         * @return The path to the generator file in the asset folder.
         */
        @JavascriptInterface
        public String getGeneratorLanguageFilename() {
            // Always the same file name, whatever mGeneratorLanguage holds.
            return "javascript_compressed.js";
        }

        /**
         * Called from javascript to get the paths to the block generator files.
         *
         * @return The paths to the generator files in the asset folder, separated by ; if there is more
         * than one. Returns an empty string if there are none.
         */
        @JavascriptInterface
        public String getBlockGeneratorsFilenames() {
            String name;

            // Joins the names with ';'. ["turtle/generators.js"] gives "turtle/generators.js", and
            // ["a.js","b.js"] gives "a.js;b.js".
            if (mGenerators == null || mGenerators.size() == 0) {
                name = "";
            } else {
                StringBuilder genNames = new StringBuilder(mGenerators.get(0));
                for (int i = 1; i < mGenerators.size(); i++) {
                    genNames.append(";").append(mGenerators.get(i));
                }
                name = genNames.toString();
            }

            return name;
        }

        /**
         * Called from javascript to get the json block definitions.
         *
         * @return The block definitions loaded from the asset folder, if there are any, or empty.
         */
        @JavascriptInterface
        public String getBlockDefinitions() {
            String allBlocks;

            // The merged result is cached only in the several-files branch; an empty list or a
            // single file is worked out again on each call.
            if (mAllBlocks != null) {
                allBlocks = mAllBlocks;
            } else if (mDefinitions.isEmpty()) {
                allBlocks = "";
            } else if (mDefinitions.size() == 1) {
                String filename = mDefinitions.get(0);
                try {
                    allBlocks = loadAssetAsUtf8(filename);
                } catch (IOException e) {
                    android.util.Log.e("zz", "Couldn't find block definitions file \"" + filename + "\"");
                    allBlocks = "";
                }
            } else {
                // Adds each file's top-level array items to one array in list order, so the nine
                // default files become one array.
                JSONArray allBlocksArray = new JSONArray();
                String filename = null;
                try {
                    if (mDefinitions != null) {
                        Iterator<String> iter = mDefinitions.iterator();
                        while (iter.hasNext()) {
                            filename = iter.next();
                            String contents = loadAssetAsUtf8(filename);
                            JSONArray fileBlocks = new JSONArray(contents);
                            for (int i = 0; i < fileBlocks.length(); i++) {
                                allBlocksArray.put(fileBlocks.getJSONObject(i));
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    android.util.Log.e("zz", "Error reading block definitions file \"" + filename + "\"");
                    // On a read or parse failure it returns an empty string and leaves mAllBlocks
                    // null, so the next call tries again.
                    return "";
                }
                allBlocks = allBlocksArray.toString();
                mAllBlocks = allBlocks;
            }

            return allBlocks;

        }
    }



    /**
     * Load an asset file as a UTF8 string.
     *
     * @param filename The asset file name.
     * @return A string with the file contents.
     */
    private String loadAssetAsUtf8(String filename) throws IOException {
        String contents;
        InputStream assetContents = null;

        try {
            assetContents = getAssets().open(filename);
            // The buffer size comes from available(), and one read call fills it.
            int length = assetContents.available();
            byte[] blocksBuffer = new byte[length];
            assetContents.read(blocksBuffer);
            contents = new String(blocksBuffer, "UTF-8");
        } catch (IOException e) {
            // An IOException from opening or reading is thrown again as an
            // IllegalArgumentException naming the file, and the stream is still closed in finally.
            throw new IllegalArgumentException("Couldn't find asset file \""
                    + filename + "\"");
        } finally {
            if (assetContents != null) {
                try {
                    assetContents.close();
                } catch (IOException e) {
                    android.util.Log.w("zz", "Unable to close asset file \"" + filename + "\"", e);
                }
            }
        }

        return contents;

    }

}
