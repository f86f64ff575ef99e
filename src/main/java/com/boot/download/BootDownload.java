/*
 * Checks a server for pending updates to a robot's games, firmware and apps, downloads the chosen
 * file, verifies its MD5 and hands it to BootloaderLibrary for flashing, or unpacks it.
 * checkForUpdate and startUpdateProcess both run checkUpdates, which walks every game the server
 * lists, asks GameUpdateDetails for each game's file and picks one update to return.
 * startUpdateProcess then opens the app store page for apk entries or calls downloadFileAndUpdate.
 * Flash results return through the BootloaderCallback methods, where errorCallBack records the new
 * version and deletes the file. Scan state lives in shared fields, and userDetails is set only by
 * checkForUpdate, which must therefore run first.
 */
package com.boot.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.example.bootloadertestf.BootCallback;
import com.example.bootloadertestf.BootloaderCallback;
import com.example.bootloadertestf.BootloaderLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements BootloaderCallback so that the BootloaderLibrary created in init, which is given this
 * instance, can report flashing progress and results back here.
 */
public class BootDownload implements BootloaderCallback{
    private static String TAG = "bootloader";
    public static String ERROR_STATUS = "error";
    public static String SUCCESS_STATUS = "success";

    /**
     * Event code sent through callback.sendEventUnity in startUpdateProcess just before the store
     * page for an apk update is opened.
     */
    private int PLAY_STORE_NOTIFICATION = 65;
    /**
     * Seconds that startUpdateProcess blocks its thread between sending that event and starting
     * the store activity; it is multiplied by 1000 for Thread.sleep.
     */
    private int PLAY_STORE_NOTIFICATION_SLEEP_PERIOD = 5;


    Activity act;
    BootloaderLibrary bootloaderLibrary;
    mikoProperties properties;
    PackageInfo pinfo = null;
    /**
     * Set by downloadFileAndUpdate before flashing starts and read back in errorCallBack, which
     * runs later and needs to know which game, version and range to record on the server.
     */
    DownloadResponse downloadRecord = null;

    /**
     * OrobotName is passed to the flash calls when bluetooth_flag is set, while NrobotName is the
     * robot id sent with server record updates.
     */
    private String OrobotName;
    private String NrobotName;
    ApiInterface apiService;
    /**
     * Set by checkUpdates to the game id of the last non-apk entry whose type contains "firmware";
     * it keeps its old value when a scan finds none.
     */
    public String firmware_gameID = "";
    /**
     * updateCount counts the updates found during one startUpdateProcess scan, and
     * startUpdateProcess folds it into totalUpdates (the largest count seen so far) and
     * currentUpdate; both are passed with every downloadStatus call. Example: a first run finds 3,
     * giving total 3 and current 3-3+1 = 1; the next run finds 2, giving current 3-2+1 = 2.
     */
    private int totalUpdates = 0;
    private int currentUpdate = 1;
    private int updateCount = 0;
    /**
     * Stays true until checkUpdates stores an update in d_firstUpdate; both callers set it back to
     * true after each scan so the next scan starts clean.
     */
    private boolean firstUpdateNotRecorded = true;
    /**
     * The entry checkUpdates returns in place of the last game it processed, once an update has
     * been recorded.
     */
    DownloadResponse d_firstUpdate = new DownloadResponse();
    /**
     * True only while startUpdateProcess runs checkUpdates. In that mode only the first update
     * found is kept and every update is counted; otherwise each update found overwrites
     * d_firstUpdate, so the last one wins and nothing is counted.
     */
    private boolean downloadProcessFlag = false;
    /**
     * Set when a game with no robot record was inserted and its file fetched, which makes
     * checkUpdates return d_firstUpdate even while firstUpdateNotRecorded is still true;
     * checkUpdates clears it before returning.
     */
    private boolean nullRecordMandatoryUpdateFlag = false;
    /**
     * Absolute path of the file last downloaded, which errorCallBack deletes once the server has
     * accepted the record update.
     */
    String binFilePath;

    String packageVersionName ;
    /**
     * Assigned only in checkForUpdate; GameUpdateDetails reads its username and password for every
     * file request.
     */
    UserDetails userDetails;
    public DownloadResponse firmwareDownloadResponse = null;
    /**
     * When true, the flash calls receive getRobotName() as the target name; when false they
     * receive null.
     */
    public boolean bluetooth_flag = true;

    BootCallback callback;


    /**
     * Reads settings through mikoProperties and hands the configured host to ApiClient before
     * apiService is created from ApiClient.getClient(), then creates the bootloader library. Any
     * exception is logged and swallowed, so a failure part-way leaves later fields such as
     * apiService or bootloaderLibrary unset.
     */
    public BootDownload(final Activity act, BootCallback callback) {
        try{
            this.act = act;
            properties = mikoProperties.getInstance(act);
            ApiClient.setHost(properties.getKey4());

            Log.e (TAG,"BootDownload class initialized! "+properties.getBaseURL());
            apiService = ApiClient.getClient().create(ApiInterface.class);
            this.callback = callback;
            init();
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error in boot download");
        }
    }

    /**
     * Compares dotted numeric versions part by part and returns 1 when v2 is newer, -1 when v1 is
     * newer and 0 when they match. Example: ("1.2.3", "1.10") skips the equal "1", then compares
     * 10 with 2 and returns 1. When one string is a prefix of the other, the longer one counts as
     * newer, so ("1.2", "1.2.0") returns 1. A differing part that is not an integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    static public int versionCompare(String v1, String v2) {
        String[] one = v1.split("\\.");
        String[] two = v2.split("\\.");
        int i = 0;
        // The empty body is deliberate: the loop only advances i past the leading parts that are
        // textually equal.
        for (; i < one.length && i < two.length && one[i].equals(two[i]); i++)
        {
        }
        if (i < one.length && i < two.length)
        {
            int diff = Integer.valueOf(two[i]).compareTo(
                    Integer.valueOf(one[i]));
            return Integer.signum(diff);
        }
        else
        {
            // Reached when one version ran out of parts, so only the part counts decide; equal
            // counts mean every part matched and the result is 0.
            return Integer.signum(two.length - one.length);
        }
    }

    /**
     * Returns the installed versionName of packageName. If the package is not installed it returns
     * the fixed string "2100" instead, which checkUpdates then feeds to versionCompare like any
     * real version.
     */
    public String getPackageVersionName(String packageName) {
        String versionName ;

        try {
            versionName = act.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG,"package "+packageName+" not found");
            versionName = "2100";
        }
        return versionName;
    }

    /**
     * Returns true if any network reporting the type name WIFI or MOBILE is connected; a connected
     * network of any other type does not count.
     */
    public boolean  haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        Log.e(TAG,"Checking for network connection...");
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        Log.e("TT","checking network connection "+haveConnectedWifi+":"+haveConnectedMobile);
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Parses both strings as integers and returns true only when myver is strictly greater.
     * checkUpdates passes the server's game version first and the robot record's version second,
     * so true means the server has a newer build. Example: ("5", "4") returns true, ("5", "5")
     * returns false, and ("1.2", "1") fails to parse and returns false.
     */
    public boolean reqUpdate(String myver, String svrver){

        int _myver, _svrver;
        boolean retval = false;
        try{
            _myver = Integer.parseInt(myver);
            _svrver = Integer.parseInt(svrver);

            if (_myver > _svrver)
                retval = true;

        } catch (Exception e){
            return retval;
        }
        return retval;
    }
    public String getRobotName(){
        return OrobotName;
    }

    public String getNRobotName(){return NrobotName;}

    /**
     * Builds a new BootloaderLibrary and registers this object with it, so every flash result
     * reaches this class's callback methods.
     */
    public void init(){
        bootloaderLibrary = new BootloaderLibrary();
        bootloaderLibrary.init(this,act);
    }


    /**
     * Fetches the robot's game list and decides for each game whether an update is due, fetching
     * its file details through GameUpdateDetails. Missing network, an empty body, an error status
     * or any exception returns an error result at once. Otherwise it returns the mandatory entry
     * if one was set, else d_firstUpdate once any update was recorded, else the result of the last
     * game processed. A per-game error therefore only reaches the caller when it belongs to the
     * last game and no update was recorded.
     */
    public DownloadResponse checkUpdates(String robot_id) {

        DownloadResponse d = new DownloadResponse();
        Log.e(TAG,"Check for Updates function");
        try{

            GameStatusAPI game_status = ApiClient.createService(GameStatusAPI.class);
            // The call is built before the network check but executed only after it passes; the
            // toast is shown on the calling thread's context.
            Call<GameStatusResponse> call1 = game_status.downloadfile(robot_id);
            if(!haveNetworkConnection()){
                d.download_flag = false;
                d.setStatus("error");
                Toast.makeText(act,"You are not connected to Internet....",Toast.LENGTH_SHORT).show();
                return d;
            }

            Log.e(TAG,"starting executing call for "+robot_id);
            // execute() runs the request synchronously, so this method blocks its thread until the
            // server answers or the call fails.
            Response<GameStatusResponse> response = call1.execute();
            Log.e(TAG,"Completed executing call");
            GameStatusResponse gameStatusResponse = response.body();
            // Checking if the object is null....
            if(gameStatusResponse == null){
                d.download_flag = false;
                d.setStatus("error");
                Log.e(TAG,"download response is null");
                return d;
            }
            Log.e(TAG,"processing the response "+gameStatusResponse.getBotname()+":"+gameStatusResponse.getStatus()+":"+gameStatusResponse.getMessage());
            // A null status or a null games list makes the code below throw, and the catch block
            // turns that into the error result.
            if(gameStatusResponse.getStatus().equals(ERROR_STATUS)){
                Log.e(TAG,"Bot not found "+gameStatusResponse.getMessage());
                d.download_flag = false;
                d.setStatus("error");
                return d;
            }

            ArrayList<GameStatusResponse.GameDetails> games = gameStatusResponse.getGames();
            Log.e("Display","response:"+gameStatusResponse.getBotname()+":"+games.size());

            for(int i=0;i<games.size();i++){
                GameStatusResponse.GameDetails game = games.get(i);

                if(game != null){
                    Log.e(TAG,"checking game "+game.getGameName());
                    GameStatusResponse.RobotGameRecord r = game.getRobotStatus();

                    // No robot record exists for this game yet. A record is inserted with the
                    // game's version, "1" for both iVersion and status, zero ranges and
                    // "Initialization" as the cause, and the game's file is then fetched as a
                    // mandatory update.
                    if(r == null){
                        Log.e(TAG, "robot status is null,not present in parent game table,inserting record and processing "+game.getGameName());
                        boolean status = insertGameRecord(gameStatusResponse.getBotname(),game.getId(),game.getGameVersion(),"1","1",0,0,"Initialization",0);
                        Log.e(TAG, "insertGame Record "+status);
                        if(status){
                            // the mandatory update fetches the game's file like any other update
                            d = GameUpdateDetails(game.getId(), robot_id);
                            // Remains true only if both the insert and the file lookup succeeded.
                            status = !ERROR_STATUS.equals(d.getStatus());
                        }
                        // download_flag is set even on failure, but the error status is checked
                        // first by both callers, so a failed mandatory update is still reported as
                        // an error.
                        d.download_flag = true;
                        if(status){
                            Log.e(TAG, "Mandatory update enabled");
                            nullRecordMandatoryUpdateFlag = true;
                            d_firstUpdate = d;
                            d.setStatus("success");
                        }else{
                            d.setStatus("error");
                        }
                    }else{
                        Log.e(TAG, "Updating game details...");
                        d = GameUpdateDetails(game.getId(), robot_id);

                        // A server flag of "0" forces an update without any version comparison,
                        // and a failed file lookup here returns at once, leaving the remaining
                        // games unchecked.
                        if ("0".equals(game.getFlag())) {
                            Log.e(TAG, "update required ");
                            if (ERROR_STATUS.equals(d.getStatus())) {
                                Log.e(TAG, "Error in getting the file ");
                                d.download_flag = false;
                                d.setStatus("error");

                                return d;
                            }
                            Log.e(TAG, "got the file for download ");
                            d.download_flag = true;
                            d.setStatus("success");
                            // During startUpdateProcess only the first update found is kept and
                            // every later one is just counted; in a plain check each update found
                            // replaces d_firstUpdate.
                            if (downloadProcessFlag) {
                                updateCount++;
                                Log.e(TAG, "Update count: " + updateCount);
                                if (firstUpdateNotRecorded == true) {
                                    Log.e(TAG, "First update recorded");
                                    d_firstUpdate = d;
                                    firstUpdateNotRecorded = false;
                                }
                            } else {
                                d_firstUpdate = d;
                                firstUpdateNotRecorded = false;
                            }
                        } else {
                            Log.e(TAG, "check the version of " + game.getGameName() + ":" + game.getiVersion() + ":" + r.getiVersion());

                            //Check for null pointer exception
                            Log.e(TAG, "Game type: " + d.getType());
                            // The type comes from the file lookup, not the game list. A failed
                            // lookup leaves a response without a type, which is marked as an error
                            // here.
                            if (d.getType() != null) {
                                // For apk entries the description holds the package name, and the
                                // installed version is compared with the server's iVersion instead
                                // of the robot record.
                                if (d.getType().equals("apk")){
                                    Log.e(TAG, "Check for apk update...");
                                    Log.e(TAG, "Package name to be checked: " + d.getDescription());
                                    packageVersionName = getPackageVersionName(d.getDescription());

                                    Log.e(TAG, "Current app version: " +packageVersionName);
                                    Log.e(TAG, "Update app version: " +game.getiVersion());
                                    // A positive result means the server's version is newer.
                                    // Example: installed "1.4" against server "1.5" gives 1, so an
                                    // app update is offered.
                                    int verDiff = versionCompare(packageVersionName, game.getiVersion());
                                    Log.e(TAG, "Version Diff: " + verDiff);

                                    if (verDiff > 0 ){
                                        Log.e(TAG, "App update available!");
                                        d.download_flag = true;
                                        d.setStatus("success");
                                        if(downloadProcessFlag == true){
                                            updateCount++;
                                            Log.e(TAG, "Update count: "+updateCount);
                                            if(firstUpdateNotRecorded == true){
                                                Log.e(TAG, "First update recorded");
                                                d_firstUpdate = d;
                                                firstUpdateNotRecorded = false;
                                            }
                                        }else{
                                            d_firstUpdate = d;
                                            firstUpdateNotRecorded = false;
                                        }
                                    } else {
                                        Log.e(TAG, "no update required");
                                        d.download_flag = false;
                                        d.setStatus("success");
                                        // No update is needed, but if the installed version
                                        // differs from the version stored on the robot record, the
                                        // record is rewritten with the installed version.
                                        if (!packageVersionName.equals(r.getiVersion())) {
                                            updateRecord(getNRobotName(), r.getiGameId(), packageVersionName, r.getGameVersion(), 0, 0);
                                        }
                                    }
                                }else{
                                    Log.e("UPDATES", "TYPE=" + d.getType() + ":" + d.getiGameId());
                                    if(d.getType().toLowerCase().contains("firmware")){
                                        firmware_gameID = d.getiGameId();
                                    }

                                    Log.e("UPDATES", "TYPE=" + firmware_gameID);
                                    // Integer comparison of the server's game version with the
                                    // robot record's version. Example: "7" against "6" requests an
                                    // update, while a non-integer on either side never does.
                                    if (reqUpdate(game.getiVersion(), r.getiVersion())) {
                                        Log.e(TAG, "update required");
                                        d.download_flag = true;
                                        d.setStatus("success");
                                        if(downloadProcessFlag == true){
                                            updateCount++;
                                            Log.e(TAG, "Update count: "+updateCount);
                                            if(firstUpdateNotRecorded == true){
                                                Log.e(TAG, "First update recorded");
                                                d_firstUpdate = d;
                                                firstUpdateNotRecorded = false;
                                            }
                                        }else{
                                            d_firstUpdate = d;
                                            firstUpdateNotRecorded = false;
                                        }
                                    } else {
                                        Log.e(TAG, "no update required");
                                        d.download_flag = false;
                                        d.setStatus("success");
                                    }
                                }
                            } else {
                                d.download_flag = false;
                                d.setStatus("error");
                            }
                        }
                    }
                }else {
                    d.download_flag = false;
                    d.setStatus("error");
                }
            }
        }catch (Exception e){
            d.download_flag = false;
            d.setStatus("error");
            e.printStackTrace();
            Log.e(TAG,"Error in call execution message:"+e.getMessage());
            return d;
        }

        // Example for a plain check: games A (current), B (update) and C (current) leave d holding
        // C's "no update" result, but firstUpdateNotRecorded is false, so B's entry is returned.
        if (nullRecordMandatoryUpdateFlag) {
            nullRecordMandatoryUpdateFlag = false;
            d = d_firstUpdate;
        }else{
            d = firstUpdateNotRecorded ? d : d_firstUpdate;    //d_firstUpdate - first valid update is returned
        }

        return d;
    }

    /**
     * Sends the robot id, game id, the two version strings, a fixed "1", min and no to the server;
     * note that version is passed before iversion in the call. Returns true only when a network is
     * available and the server answers with the success status. Without a network no request is
     * made and it returns false, and a null status in the body throws and also ends as false.
     */
    public boolean updateRecord(String vRobotID,String iGameId,String iversion,String version,int min,int no){
        boolean success_flag = false;
        Log.e("zz", "IN update Record "+vRobotID+":"+iGameId+":"+version+":"+min+":"+no);
        RobotInserRecord record_insert = ApiClient.createService(RobotInserRecord.class);
        Call<RobotInsertResponse> call1 = record_insert.downloadfile(vRobotID,iGameId,version, iversion,"1",min,no);
        try{
            if(haveNetworkConnection()){
                Log.e(TAG,"starting executing call");
                Response<RobotInsertResponse> response = call1.execute();
                Log.e(TAG,"Completed executing call");
                RobotInsertResponse insertResponse = response.body();
                Log.e(TAG,"processing the response");
                if( insertResponse != null){
                    if(insertResponse.getStatus().equals(SUCCESS_STATUS)){
                        Log.e(TAG,"update record successful");
                        success_flag = true;
                    }else{
                        Log.e(TAG,"error in record update");
                        success_flag = false;
                    }
                }else{
                    success_flag = false;
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error in executing api call");
            success_flag = false;
        }

        if(success_flag){
            Log.e(TAG,"bootloader update successful");
        }else{
            Log.e(TAG,"error in bootloader update");
        }
        return success_flag;
    }


    /**
     * Compares the version the server reports for package_name with the installed one. It returns
     * 1 when the installed version is newer, 0 when the server's version is newer, and -1 when
     * they are equal or when the lookup failed in any way. Example: server "2.0" with installed
     * "2.1" makes versionCompare return 1, so the result is 1.
     */
    public int getVersion(String package_name){
        boolean success_flag = false;
        String version_current = "", version_play = "";
        AppVersionGet app_version = ApiClient.createService(AppVersionGet.class);
        Log.e(TAG,"AAAAAAAAAAAAAAAA");
        Call<AppVersionReponse> call1 = app_version.get(package_name);

        Log.e(TAG,"BBBBBBBBBBBBBBBBBBBBB");
        version_current = getPackageVersionName(package_name);
        Log.e(TAG,"CCCCCCCCCCCCCCCCCCCCCC");
        version_play = version_current;
        int ret=0;
        Log.e(TAG,"starting executing call attempt: 11"+version_current+":"+version_play);
        try{
            if(haveNetworkConnection()){
                Log.e(TAG,"starting executing call attempt: 11");
                Response<AppVersionReponse> response = call1.execute();
                Log.e(TAG,"Completed executing call 22");
                AppVersionReponse appVersionResponse = response.body();
                Log.e(TAG,"processing the response 33 ");
                if( appVersionResponse != null){
                    if(appVersionResponse.getStatus().equals(SUCCESS_STATUS)){
                        version_play = appVersionResponse.getVersion();
                        success_flag = true;
                        Log.e(TAG,"user found 44"+success_flag);
                    }else{
                        Log.e(TAG,"user doesn't exist 55 ");
                        success_flag = false;
                    }
                }else{
                    Log.e(TAG,"error in tutorial api 2");
                    success_flag = false;
                }
            }else{
                Log.e(TAG,"error in tutorial api");
                success_flag = false;
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error in executing api call");
            success_flag = false;
        }


        if(success_flag){
            Log.e(TAG,"versions to be compared are "+version_play+":"+version_current);
            // Both strings are trimmed so that surrounding whitespace does not end up in a part
            // and make Integer.valueOf throw.
            int verDiff = versionCompare(version_play.trim(),version_current.trim());
            if(verDiff>0){
                Log.e(TAG,"versions is beta are "+version_play+":"+version_current);
                ret=1;
            }else if(verDiff<0){
                Log.e(TAG,"versions update are "+version_play+":"+version_current);
                ret = 0;

            }else{
                Log.e(TAG,"versions are equal setting flag to true"+version_play+":"+version_current);
                ret = -1;
            }
        }else{
            Log.e(TAG,"error in api,setting flag to true");
            ret = -1;
        }

        return ret;
    }

    /**
     * Returns false only when the server answers success with a flag other than "1". Every other
     * outcome, including a missing flag, an unknown user, an empty body, no network or an
     * exception, returns true.
     */
    public boolean getTutorial(String emailId){
        boolean success_flag = true;
        try{
            TutorialGet tutorial_status = ApiClient.createService(TutorialGet.class);
            Call<TutorialResponse> call1 = tutorial_status.get(emailId);
            if(haveNetworkConnection()){
                Log.e(TAG,"starting executing call attempt: ");
                Response<TutorialResponse> response = call1.execute();
                Log.e(TAG,"Completed executing call ");
                TutorialResponse tutorialResponse = response.body();
                Log.e(TAG,"processing the response");
                if( tutorialResponse != null){
                    if(tutorialResponse.getStatus().equals(SUCCESS_STATUS)){
                        String s = tutorialResponse.getFlag();
                        if(s == null){
                            success_flag = true;
                        }else{
                            if(s.equals("1")){
                                success_flag = true;
                            }
                            else{
                                success_flag = false;
                            }
                        }
                        Log.e(TAG,"user found "+success_flag);
                    }else{
                        Log.e(TAG,"user doesn't exist");
                        success_flag = true;
                    }
                }else{
                    Log.e(TAG,"error in tutorial api 2");
                    success_flag = true;
                }
            }else{
                Log.e(TAG,"error in tutorial api");
                success_flag = true;
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error in executing api call");
            success_flag = true;
        }
        return  success_flag;
    }

    public boolean updateTutorial(String email){
        boolean success_flag = false;
        int retry = 3;
        // only an exception causes a retry; once all attempts fail the update is reported as done
        while (retry > 0) {
            // A new Call is built on every attempt because a Retrofit Call can be executed only
            // once. No network and a non-success answer both return false at once without any
            // retry.
            TutorialUpdate tutorial_status = ApiClient.createService(TutorialUpdate.class);
            Call<TutorialResponse> call1 = tutorial_status.update(email);
            try {
                if (haveNetworkConnection()) {
                    Log.e(TAG, "starting executing call");
                    Response<TutorialResponse> response = call1.execute();
                    Log.e(TAG, "Completed executing call");
                    TutorialResponse tutorialResponse = response.body();
                    Log.e(TAG, "processing the response");
                    if (tutorialResponse != null) {
                        if (tutorialResponse.getStatus().equals(SUCCESS_STATUS)) {
                            Log.e(TAG, "tutorial update successful");
                            success_flag = true;
                        } else {
                            Log.e(TAG, "error in tutorial update");
                            success_flag = false;
                        }
                    } else {
                        success_flag = false;
                    }
                } else {
                    success_flag = false;
                }
                return success_flag;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error in executing api call");
                retry = retry - 1;
            }
        }
        return  true;
    }

    /**
     * Same pattern as updateRecord: it creates a robot record for a game and returns true only
     * when a network is available and the server replies with the success status.
     */
    public boolean insertGameRecord(String vRobotID,String iGameId, String version, String iVersion, String status, int min, int max, String failure_cause, int no_images){
        boolean success_flag = false;

        RobotRecordGameInsert game_insert = ApiClient.createService(RobotRecordGameInsert.class);
        Call<RobotRecordGameInsertResponse> call1 = game_insert.downloadfile(vRobotID,iGameId,version, iVersion, status,min,max,failure_cause,no_images);

        try{
            if(haveNetworkConnection()){
                Log.e(TAG,"starting executing call");
                Response<RobotRecordGameInsertResponse> response = call1.execute();
                Log.e(TAG,"Completed executing call");
                RobotRecordGameInsertResponse insertResponse = response.body();
                Log.e(TAG,"processing the response");
                if( insertResponse != null){
                    if(insertResponse.getStatus().equals(SUCCESS_STATUS)){
                        Log.e(TAG,"update record successful");
                        success_flag = true;
                    }else{
                        Log.e(TAG,"error in record update");
                        success_flag = false;
                    }
                }else {
                    success_flag = false;
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error in executing api call");
            success_flag = false;
        }

        if(success_flag){
            Log.e(TAG,"bootloader update successful");
        }else{
            Log.e(TAG,"error in bootloader update");
        }
        return success_flag;
    }

    // GET GAME FILE
    public DownloadResponse GameUpdateDetails(String game_id, String robot_id) {
        // Requests the file details for game_id using the credentials in userDetails and a fixed
        // version of "0". If checkForUpdate has not run yet, userDetails is null and the exception
        // path marks the result as an error. Without a network, status stays false, so the empty
        // response is also returned marked as an error.
        boolean status = false;
        DownloadResponse mDownloadResponse = new DownloadResponse();
        String versionId = "";

        try {
            Log.e("DOWNLOAD FILE",userDetails.getUsername() + "\t" + versionId + "\t" + game_id);
            Log.e(TAG,"Robot ID: " +robot_id);
            Call<DownloadResponse> call = apiService.downloadfile(userDetails.getUsername(), userDetails.getPassword(), "0", game_id,robot_id);

            if(haveNetworkConnection()){
                Response<DownloadResponse> response = call.execute();
                Log.e("URL download file", call.request().url().url().toString());
                // The body replaces the placeholder object; a null body is swapped for a fresh one
                // so that the error marking below has an object to work on.
                mDownloadResponse = response.body();

                // Checking if the object is null....
                if (mDownloadResponse != null) {
                    Log.e("result not null", mDownloadResponse.getAll());
                    // A missing status is treated the same as an explicit error status.
                    if(mDownloadResponse.getStatus() != null && !mDownloadResponse.getStatus().equals(ERROR_STATUS)){

                        Log.e("Display", "response:" + mDownloadResponse.getResponse() + "\tCurrent_version:" + mDownloadResponse.getVersion() + "\tHash_code:" + mDownloadResponse.getHash_code() + "\tdown_File:" + mDownloadResponse.getAll());
                        status = true;
                    }
                } else {
                    mDownloadResponse = new DownloadResponse();
                    status = false;

                }
            }
            if (!status) {
                mDownloadResponse.download_flag = false;
                mDownloadResponse.setStatus(ERROR_STATUS);
            }
        } catch (Exception e) {

            e.printStackTrace();
            Log.e(TAG,"error exception: "+e.getMessage());
            Log.e(TAG, "error in game update call");
            mDownloadResponse.download_flag = false;
            mDownloadResponse.setStatus(ERROR_STATUS);
        }

        return mDownloadResponse;
    }

    /**
     * Stores the user and both robot names and runs a scan without downloadProcessFlag, so the
     * last update found is the one checked and updateCount stays untouched. Returns true only when
     * the scan succeeded and the chosen entry has download_flag set.
     */
    public boolean checkForUpdate(UserDetails user){
        DownloadResponse d;
        Log.e(TAG,"In the check for update function..  "+user.getNBotname());
        boolean success_flag = true;
        userDetails = user;
        OrobotName = userDetails.getBotname();
        NrobotName = userDetails.getNBotname();
        d = checkUpdates(userDetails.getNBotname());
        // Reset here because the scan leaves the flag false whenever it recorded an update.
        firstUpdateNotRecorded = true;
        if (d == null || d.getStatus().equals(ERROR_STATUS)){
            Log.e(TAG,"Error in update ");
            success_flag = false;
        }else if (d.download_flag == false){
            Log.e(TAG,"Robot already updated");
            success_flag = false;
        }else{
            Log.e(TAG,"ROBOT Update available");
        }
        return success_flag;
    }


    /**
     * Scans with downloadProcessFlag set, so the first update found is the one acted on and every
     * update is counted. The outcome is reported only through callback: false for an error or no
     * update, true once the store page opens for an apk, and for other types the result comes from
     * downloadFileAndUpdate or later from errorCallBack. Only the robot names are set here;
     * userDetails must already come from checkForUpdate.
     */
    public void startUpdateProcess(String robot_id,String new_bot_name) {
        boolean status;
        DownloadResponse d;
        OrobotName = robot_id;
        NrobotName = new_bot_name;
        downloadProcessFlag = true;
        d = checkUpdates(new_bot_name);
        downloadProcessFlag = false;
        firstUpdateNotRecorded = true;

        if(d == null){
            errorCallBack(false);
        }else {
            Log.e(TAG, "Download response location: " + d.getLocation());
            Log.e(TAG, "Download response gameId: " + d.getiGameId());
            Log.e(TAG, "Download response description: " + d.getDescription());
            Log.e(TAG, "Download response Status: " + d.getStatus());

            if (d.getStatus().equals(ERROR_STATUS)) {
                Log.e(TAG, "Error in update ");
                callback.bootCallback(false);
            } else {

                if (d.download_flag) {
                    Log.e(TAG, "ROBOT Update available");
                    /* Current update count >=1 */
                    if(updateCount > totalUpdates)
                        totalUpdates = updateCount;
                    // Uses the worked example on the counter fields: with totalUpdates 3 and two
                    // updates still pending, this reports update 2 of 3; updateCount is cleared so
                    // the next scan counts afresh.
                    currentUpdate = totalUpdates - updateCount + 1;

                    updateCount = 0;
                    Log.e("TAG","Current update count: "+currentUpdate);
                    Log.e("TAG","Total updates available: "+totalUpdates);
                    if(d.getType().equals("apk")){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Log.e(TAG, "Package name in Location field: " + d.getDescription());
                        String packageName = d.getDescription();
                        Log.e(TAG, "Package name: " + packageName);
                        intent.setData(Uri.parse("market://details?id=" + packageName));

                        callback.sendEventUnity(PLAY_STORE_NOTIFICATION);	//PLAY_STORE_NOTIFICATION=65
                        try {
                            // Blocks the calling thread between the event and the activity launch;
                            // an interrupt only cuts the wait short.
                            Thread.sleep(PLAY_STORE_NOTIFICATION_SLEEP_PERIOD * 1000);		//PLAY_STORE_NOTIFICATION_SLEEP_PERIOD=5
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        act.startActivity(intent);

                        // Success is reported as soon as the store page is launched, not after the
                        // app is installed.
                        callback.bootCallback(true);
                        status = true;
                    }else {
                        // For firmware and game files this returns when flashing has started; the
                        // final outcome arrives through errorCallBack.
                        status = downloadFileAndUpdate(d);
                    }

                    if (status) {
                        Log.e(TAG, "file download and update record successful");
                    } else {
                        Log.e(TAG, "file download and update record failure");
                    }
                } else{
                    Log.e(TAG, "No Update Available");
                    callback.bootCallback(false);
                }
            }
        }
    }

    public DownloadResponse getRecord(){
        return downloadRecord;

    }
    public void setRecord(DownloadResponse record){
        downloadRecord=record;
    }
    public String getBinFilePath(){
        return binFilePath;
    }
    public void setBinFilePath(String binPath){
        binFilePath = binPath;
    }

    /**
     * Convenience wrapper that builds File objects from the paths; the boolean result of the real
     * unzip is discarded.
     */
    public void unzip(String zip,String dir){
        Log.e(TAG,"calling "+zip+":"+dir);
        File zipFile = new File(zip);
        File targetDirectory = new File(dir);
        unzip(zipFile, targetDirectory);
    }

    /**
     * Deletes children first, because File.delete fails on a directory that is not empty; the
     * results of the deletes are ignored.
     */
    public  void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Counts entries with ZipFile, then streams them with ZipInputStream into targetDirectory,
     * creating parent directories as needed. Returns false when an entry would land outside the
     * target, when a directory cannot be created, or on any exception; in the exception case the
     * archive itself is deleted, so downloadFileAndUpdate finds no file next time and downloads it
     * again.
     */
    public boolean unzip(File zipFile, File targetDirectory){
        int fileCount = 0;
        int prev = 0;
        // One 1,024,000-byte buffer is reused for every entry.
        int BUFFER = 1024000;
        ZipInputStream zis = null;

        try{

            if (!targetDirectory.exists()){
                Log.e(TAG,"creating the target directory");
                targetDirectory.mkdir();
            }

            Log.e(TAG,"zip file is "+zipFile.getAbsolutePath());
            ZipFile zipArchive = new ZipFile(zipFile);
            int total;
            byte dataBytes[];
            dataBytes = new byte[BUFFER];

            // The entry count, directories included, is the divisor for the progress percentage;
            // an empty archive has no entries to reach the division.
            total = zipArchive.size();
            zipArchive.close();

            zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFile)));

            ZipEntry ze;
            String targetPath = targetDirectory.getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {

                String zipFileName = ze.getName();
                Log.e(TAG, "file being processed is " + zipFileName );
                Log.e(TAG,"process file size: "+ze.getSize());
                final File file = new File(targetDirectory, ze.getName());
                // reject entries that would be written outside the target directory
                String entryPath = file.getCanonicalPath();
                // The separator is appended so that a sibling directory sharing the prefix is
                // rejected: with target /data/out, /data/out2/x fails the startsWith check.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    Log.e(TAG, "zip entry outside target directory: " + zipFileName);
                    return false;
                }
                final File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    Log.e("Failed to ensure dir", dir.getAbsolutePath());
                    return false;
                }
                if (ze.isDirectory()) {
                    continue;
                }
                fileCount = fileCount+1;
                if (Math.abs(prev-(fileCount * 100) / total) > 10) {
                }
                FileOutputStream out = new FileOutputStream(file);
                // getSize() is -1 when the stream's local header carries no size, which gives a
                // 99-byte buffer that is still valid.
                BufferedOutputStream fout = new BufferedOutputStream(out,(int)ze.getSize()+100);
                try {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry per pass.
                    for (int c = zis.read(dataBytes, 0, BUFFER); c != -1; c = zis.read(dataBytes, 0, BUFFER)) {
                        fout.write(dataBytes, 0, c);
                    }
                }
                finally {
                    fout.close();
                    prev = (fileCount * 100) / total;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            deleteRecursive(zipFile);
            return false;
        }finally{
            try {
                if (zis != null) zis.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing zip input stream" + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Stores the file as "<iGameId>_v<iVersion>" in the base directory and reuses an existing copy
     * whose MD5 matches; otherwise it downloads from the URL in r.getResponse() and verifies the
     * hash again. Download progress fills 0 to 50 and flashing reports 50 to 100. Returns true
     * when the type-specific step was started, which for firmware and game is not yet completion.
     */
    public boolean downloadFileAndUpdate(DownloadResponse r) {
        int count;
        boolean success_flag = true;
        String hash_code;
        boolean hash_check = false;
        InputStream input = null;
        OutputStream output = null;
        try{
            File f = Environment.getExternalStorageDirectory();
            Log.e(TAG,"path to external storage directory is "+f.getAbsolutePath());
            File dir = properties.getBaseDIR();
            Log.e(TAG,"checking if the directory exists "+dir.getAbsolutePath());
            if(dir.exists() == false){
                Log.e(TAG,"creating directory "+dir.getAbsolutePath());
                dir.mkdir();
            }else{
                Log.e(TAG," directory exists "+dir.getAbsolutePath());
            }
            // Example: game id "12" with version "3" gives the file name "12_v3".
            String file_name = r.getiGameId()+"_v"+r.getiVersion();
            Log.e(TAG,"Bin file name: "+file_name);
            File bin_file = new File(dir, file_name);
            Log.e(TAG,"Bin file path: "+bin_file.getAbsolutePath());

            //check whether bin file exists in the file system
            if(bin_file.exists()){
                Log.e(TAG,"bin file exists on the filesystem,checking the hash");
                // checkHashMd5 returns null on any read failure, and the equals call below then
                // throws, which the catch block reports as a failure.
                hash_code = checkHashMd5(bin_file);
                Log.e(TAG,"Hash code (Received, File): "+r.getHash_code()+" : "+hash_code);

                if(!hash_code.equals(r.getHash_code())){
                    Log.e(TAG,"hash mismatch");
                    hash_check = false;
                }else{
                    Log.e(TAG,"file already downloaded");
                    hash_check = true;
                    callback.downloadStatus(totalUpdates, currentUpdate, 50);
                }
            }else{
                Log.e(TAG,"Bin file does not exist");
            }

            if(hash_check == false){
                callback.downloadStatus(totalUpdates, currentUpdate,0);
                Log.e(TAG, "starting with file download and writing to the file "+r.getResponse());
                // Opening the stream truncates any stale copy before the new bytes are written.
                output = new FileOutputStream(bin_file);
                URL url = new URL(r.getResponse());
                URLConnection connection = url.openConnection();
                connection.connect();
                input = new BufferedInputStream(url.openStream(), 8192);
                byte data[] = new byte[1024000];
                long total = 0;
                int prev = 0;

                while ((count = input.read(data, 0, 1024000)) != -1) {
                    total = total + count;
                    output.write(data, 0, count);
                    // Percentage of r.getSize(), reported at half scale whenever it moves more
                    // than 10 points from the last report. Example: with size 1,000,000, after
                    // 150,000 bytes the value is 15, so prev becomes 15 and 7 is sent.
                    if(Math.abs(prev-(total * 100) / r.getSize()) > 10) {
                        Log.e(TAG,"download progress is "+(total * 100) / r.getSize() +" %");
                        prev = (int)((total * 100) / r.getSize());
                        callback.downloadStatus(totalUpdates, currentUpdate, prev/2);
                    }
                }
                // The streams are closed before hashing so that every byte is on disk when the MD5
                // is computed.
                output.flush();
                output.close();
                input.close();

                //checking md5 of the downloaded file
                hash_code = checkHashMd5(bin_file);
                Log.e(TAG,"Hash code (Received, File): "+r.getHash_code()+" : "+hash_code);
                // On a mismatch the file is left on disk; the next run finds it, sees the mismatch
                // again and downloads afresh.
                if(!hash_code.equals(r.getHash_code())){
                    Log.e(TAG,"Hash mismatch! Exiting the process...");
                    callback.bootCallback(false);
                    return false;
                }
                callback.downloadStatus(totalUpdates,currentUpdate,50);
            }

            Log.e(TAG,"Record type: "+r.getType());
            // Saved for errorCallBack, which runs after the bootloader finishes and needs this
            // record and the file path.
            setRecord(r);
            setBinFilePath(bin_file.getAbsolutePath());
            Log.e(TAG,"Downloaded file size: "+bin_file.length());

            // Firmware and game files go to the bootloader, and their progress and outcome come
            // back through progressStatusCallBack and errorCallBack; the file length is passed as
            // an int.
            if(r.getType().equals("firmware")){
                Log.e(TAG,"Updating firmware..");
                if(bluetooth_flag == true) {
                    bootloaderLibrary.start_program_flash(bin_file.getAbsolutePath(), (int) bin_file.length(), getRobotName());
                }else{
                    bootloaderLibrary.start_program_flash(bin_file.getAbsolutePath(), (int) bin_file.length(), null);
                }
            }else if(r.getType().equals("game")){
                Log.e(TAG,"flashing images for "+r.getvName()+":"+r.getGameRangeMin()+":"+r.getvImage());
                if(bluetooth_flag == true) {
                    bootloaderLibrary.start_image_flash(bin_file.getAbsolutePath(), (int) bin_file.length(), getRobotName(),r.getGameRangeMin(),r.getvImage());
                }else{
                    bootloaderLibrary.start_image_flash(bin_file.getAbsolutePath(), (int) bin_file.length(), null,r.getGameRangeMin(),r.getvImage());
                }
            }else if(r.getType().equals("download")){
                final String downloadDirPath = r.getDescription();
                Log.e(TAG, "Description field: "+downloadDirPath);
                File downloadDir = properties.getBaseDIR();
                Log.e(TAG,"checking if the directory exists "+downloadDir.getAbsolutePath());
                if(downloadDir.exists() == false){
                    Log.e(TAG,"creating directory "+downloadDir.getAbsolutePath());
                    downloadDir.mkdir();
                }else{
                    Log.e(TAG," directory exists "+downloadDir.getAbsolutePath());
                }
                if(unzip(bin_file, downloadDir)){
                    Log.e(TAG,"Unzipped successfully!");
                    callback.downloadStatus(totalUpdates, currentUpdate, 100);
                    errorCallBack(true);
                }else {
                    Log.e(TAG, "Unzip failure!");
                    errorCallBack(false);
                }
            }else{
                callback.bootCallback(false);
                success_flag = false;
            }

        }catch (Exception e){
            e.printStackTrace();
            callback.bootCallback(false);
            Log.e(TAG,"Error: "+e.getMessage());
            success_flag = false;
        }finally{
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing download streams" + e.getMessage());
            }
        }
        return success_flag;
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex characters, or null if the digest, the file or a
     * read fails.
     */
    public  String checkHashMd5(File updateFile)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Exception while getting digest" + e.getMessage());
            return null;
        }

        InputStream is;
        try
        {
            is = new FileInputStream(updateFile);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Exception while getting FileInputStream" + e.getMessage());
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try
        {
            while ((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the number positive, so toString(16) has no minus sign, but leading
            // zero bytes are dropped. Example: a digest starting with 0x0a yields 31 characters
            // until it is padded.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            //filling 0s at the beginning
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        }
        catch (IOException e)
        {
            Log.e(TAG,"unable to process file for md5 "+e.getMessage());
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception on closing MD5 input stream" + e.getMessage());
                // a failed close discards the result
                return null;
            }
        }
    }


    @Override
    public void updateImagecallback() {

    }

    @Override
    public void updateProgramCallback() {

    }

    @Override
    public void progressStatusCallBack(int progress) {
        // Shifts the bootloader's progress by 50 so it follows the download's 0 to 50 share; a
        // progress of 40 is sent as 90.
        callback.downloadStatus(totalUpdates, currentUpdate,progress+50);
    }

    /**
     * On success, non-apk entries get their server record updated with the new versions, range and
     * image count, and the downloaded file is deleted only if that update succeeded; the result
     * goes to bootCallback. The record is read only when flag is true, so the failure path also
     * works before any download has set it.
     */
    @Override
    public void errorCallBack(boolean flag) {

        boolean status;
        DownloadResponse r = getRecord();

        if(flag == true){
            Log.e(TAG,"completed file download successfully");
            if (!"apk".equals(r.getType())){
                status = updateRecord(getNRobotName(), r.getiGameId(), r.getiVersion(), r.getVersion(), r.getGameRangeMin(), r.getvImage());
                if(status == true){
                    Log.e(TAG, "robot update successfully");
                    if (!"apk".equals(r.getType())){
                        Log.e(TAG, "Deleting files...");
                        String filePath = getBinFilePath();
                        Log.e(TAG, "File path: " +filePath);
                        File binFileOrDirectory = new File(filePath);
                        // A file whose record update failed stays on disk, so a later run can
                        // reuse it after the hash check instead of downloading it again.
                        deleteRecursive(binFileOrDirectory);
                    }
                }else{
                    Log.e(TAG, "error in updating record");
                }
                callback.bootCallback(status);
            }else{
                callback.bootCallback(true);
            }

        }else{
            Log.e(TAG,"error in updating the robot");
            callback.bootCallback(false);
        }
    }

    @Override
    public void connectSuccess() {

    }

}
