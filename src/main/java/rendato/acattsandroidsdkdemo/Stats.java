/*
 * Polls a robot for its status on a repeating timer and turns the text reply into charger,
 * battery, motor-runtime and temperature readings. startEnquiry builds a fixed 100-byte query,
 * stores it in statsData and starts the timer. Each tick posts work to the Handler's thread, where
 * the query is passed to AndroidUnityInterface.getEvent and, every STATS_UPLOAD_TIME ticks, the
 * latest readings are uploaded through Retrofit. Replies arrive through updateParams, which parses
 * fields at fixed character offsets and sends charger and low-battery events back through the same
 * interface. startEnquiry must run before updateParams or any tick, since both use uinterface, and
 * setActivity must run before an upload checks the network.
 */
package rendato.acattsandroidsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.boot.download.ApiClient;
import com.boot.download.StatsUpdate;
import com.boot.download.StatsUpdateResponse;
import com.rendato.arya.comm.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Stats
{
    private static String TAG = "STATS";

    /**
     * Offsets index into the reply starting at its "STAT" marker, and each field is read as
     * decimal digits of the given length.
     */
    private final int charger_info_offset = 59;
    private final int charger_info_len = 1;

    private final int batt_info_offset = 5;
    private final int batt_info_len = 3;

    private final int batt_level_low_info_offset = 61;
    private final int batt_level_low_info_len = 1;

    // Motor Run Times
    private final int motor_iruntime_info_offset = 37;
    private final int motor_uruntime_info_offset = 43;
    private final int motor_runtime_info_len = 5;

    // Temperature of the robot
    private final int temp_offset = 56;
    private final int temp_info_len = 2;

    private final int DEFAULT_STATS_ENQUIRY_PERIOD = 10;
    private final int LOW_BATTERY_THRESHOLD = 360;
    /**
     * Minimum reply length. The furthest field read, the low-battery flag, ends at index 62, so 63
     * characters cover every offset.
     */
    private final int STATS_QUERY_LENGTH = 63;
    /**
     * Divisors that map the raw level above LOW_BATTERY_THRESHOLD to a percentage, with a wider
     * span while charging than while discharging.
     */
    private final double CHARGER_CONNECT_BATTERY_RANGE = 52.0;
    private final double CHARGER_DISCONNECT_BATTERY_RANGE = 40.0;

    String robot_name = "";

    boolean params_not_updated = true;
    boolean trigger_stats = false;
    int battery_level_low_int = 0;

    boolean ack_flag = false;


    int stats_send_count = 0;

    int battLevel = 0;
    int currentBattLevel = 0;
    int battLevelPercent = 0;

    int iMotorRunTime = 0;
    int uMotorRunTime = 0;

    boolean chargerStatus = false;
    boolean battLevelNotInitialized = true;
    boolean low_battery_flag = false;
    boolean statsInitFlag = true;
    int chargerStatusInt = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs Stats. Tick work runs there rather than on the Timer thread.
     */
    final Handler handler = new Handler();
    Timer timer;
    

    byte [] statsByteData;

    Activity act;

    int botTemp;
    AndroidUnityInterface uinterface=null;

    AndroidUnityData statsData = new AndroidUnityData();

    
    public Stats()
    {}

    public void setActivity(Activity a)
    {
        act = a;
    }

    public void setBotName(String name)
    {
        robot_name = name;
    }
    
    public void startEnquiry()
    {
        //re-initializing the instance of Android to Unity Interface
        Log.e("zz", "Start Enquiry");
        // Must be set before the timer starts, since each tick and updateParams call through
        // uinterface.
        uinterface = AndroidUnityInterface.getInstance();

        /*
         * Setting the code and byte data of the stats query
         */
        statsData.setCode(AndroidUnityInterface.ROBOT_STATS);

        Log.e("zz", "generate stats query bt msg");
        generateStatsQueryByteMsg();
        statsData.setBdata(statsByteData);



        Log.e(TAG, "Starting enquiry of stats inside STATS");

        // The default period is 10 seconds, and the first tick fires with no delay.
        reScheduleTimer(DEFAULT_STATS_ENQUIRY_PERIOD);


    }

    public void stopEnquiry()
    {
        // Timer.cancel can be called more than once, but timer is not cleared. A stopped enquiry
        // stays stopped until reScheduleTimer makes a new Timer.
        if(timer != null)
        {
            Log.e(TAG, "Ceasing the stats enquiry process...");
            timer.cancel();
        }
    }

    public boolean getChargerStatus()
    {
        return chargerStatus;
    }
    
    
    public void updateParams(String dataString)
    {
        stats_send_count = 0;
        ack_flag = false;
        String reply;
        Log.e(TAG, "Stats string: " + dataString);
        /*
         * Stats query successfully executed
         */

        // a reply without STAT is taken as a short one
        reply = dataString.indexOf("STAT") < 0 ? "" : dataString.substring(dataString.indexOf("STAT"),dataString.length());

        // A short or unmarked reply stops polling and sets the percentage to -1, which
        // generateBattString then reports. The fields below are parsed with Integer.parseInt,
        // which throws NumberFormatException if a slot holds non-digits.
        if(reply.length() < STATS_QUERY_LENGTH) {
            Log.e(TAG, "Error in data! Ceasing stats enquiry...");
            stopEnquiry();
            battLevelPercent = -1;
        }
        else
        {
            chargerStatusInt =  Integer.parseInt(reply.substring(charger_info_offset, charger_info_offset + charger_info_len));      // Charger status
            // The charger event is sent on every reply that reports a connected charger, not only
            // when the state changes from disconnected.
            if (chargerStatusInt != 0)
            {
                chargerStatus = true;
                //triggering the charger plugged in event
                uinterface.sendEvent(uinterface.MOTION_PLAY, "CPL=1", false);
                uinterface.two_wheel_flag = false;
            }
            else
                chargerStatus = false;
            Log.e(TAG, "Charger status: " + chargerStatus);

            battLevel = Integer.parseInt(reply.substring(batt_info_offset, batt_info_offset + batt_info_len)); // Battery level
            Log.e(TAG,"Raw battery level: " + battLevel);

            // The first reading seeds the smoothed level so the comparisons below have a starting
            // value.
            if(battLevelNotInitialized) {
                battLevelNotInitialized = false;
                currentBattLevel = battLevel;
            }
            // A rising reading is accepted only while charging or when the level is below 300, and
            // a falling reading only while not charging. For example, with the charger off and
            // currentBattLevel at 390, a reading of 395 is ignored and a reading of 385 is taken.
            if(battLevel >= currentBattLevel)
            {
                if (chargerStatus || currentBattLevel < 300) {
                    currentBattLevel = battLevel;
                }
            }
            else
            {
                if(!chargerStatus)
                    currentBattLevel = battLevel;
            }

            Log.e(TAG,"Battery Level = " + currentBattLevel);

            if(chargerStatus) {
                // Example: charging at 386 gives (386-360)/52*100 = 50, and discharging at 380
                // gives (380-360)/40*100 = 50. Values outside the span are clamped to 0..100
                // below.
                battLevelPercent =(int) (((currentBattLevel-LOW_BATTERY_THRESHOLD) / CHARGER_CONNECT_BATTERY_RANGE)*100.0);
            }
            else {
                battLevelPercent =(int) (((currentBattLevel-LOW_BATTERY_THRESHOLD) / CHARGER_DISCONNECT_BATTERY_RANGE)*100.0);
            }

            if(battLevelPercent > 100)
                battLevelPercent = 100;
            else if(battLevelPercent < 0)
                battLevelPercent = 0;
            battery_level_low_int = Integer.parseInt(reply.substring(batt_level_low_info_offset, batt_level_low_info_offset+batt_level_low_info_len));

            // low_battery_flag latches, so the low-battery event fires once per discharge. It is
            // cleared, along with a false BATTERY_LEVEL event, only when a later reply shows the
            // charger connected.
            if(chargerStatus == false && battery_level_low_int == 1 && low_battery_flag == false)
            {
                low_battery_flag = true;
                uinterface.sendEvent(uinterface.MOTION_PLAY, "CPL=1", false);
                uinterface.two_wheel_flag = false;
                battLevelLowTriggerCallBack(true);
            }
            if(chargerStatus == true && low_battery_flag == true)
            {
                low_battery_flag = false;
                battLevelLowTriggerCallBack(false);

            }

            Log.e(TAG,"Battery Level Percentage: " + battLevelPercent);

            iMotorRunTime = Integer.parseInt(reply.substring(motor_iruntime_info_offset, motor_iruntime_info_offset + motor_runtime_info_len)); // Motor intentional runtime
            uMotorRunTime = Integer.parseInt(reply.substring(motor_uruntime_info_offset, motor_uruntime_info_offset + motor_runtime_info_len)); // Motor unintentional runtime
            Log.e(TAG, "Motor intentional and unintentional runtimes: " + iMotorRunTime + " : " + uMotorRunTime);

            // Temperature
            botTemp = Integer.parseInt(reply.substring(temp_offset, temp_offset + temp_info_len));

            Log.e(TAG, "Bot temperature (in Celsius): " + botTemp);
        }
    }

    public String generateBattString()
    {
        return Integer.toString(battLevelPercent);
    }
    
    /**
     * Duration is in seconds. A new Timer is made on each call, after the previous one is
     * cancelled; a TimerTask can be scheduled only once, so each Timer runs doAsynchronousTask
     * through a fresh TimerTask.
     */
    public void reScheduleTimer(int duration)
    {
        Log.e("zz", "reschedule Timer");
        stopEnquiry();
        timer = new Timer();
        if(timer != null) {
            Log.e(TAG, "Timer event created!");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doAsynchronousTask.run();
                }
            }, 0, duration*1000);
        }
    }

    TimerTask doAsynchronousTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        // time starts at 1 and is incremented before the checks, so the first
                        // upload runs on the 89th tick. At the default 10-second period that is
                        // about 890 seconds in, and uploads repeat every 90 ticks after that.
                        time++;
                        if( statsInitFlag )
                        {
                            Log.e(TAG, "Starting stats enquiry in 1 second...");
                            // Sleeping here blocks the Handler's thread for one second before the
                            // first query is sent.
                            Thread.sleep(1000);
                            statsInitFlag = false;
                            trigger_stats = true;
                        }
                        // Stays false after triggerStats(false) until triggerStats(true) sets
                        // statsInitFlag again and a tick passes through the block above.
                        if( trigger_stats == true )
                        {
                            Log.e(TAG, "Timer STATS event "+time);
                            uinterface.getEvent(statsData);
                        }
                        if(time%STATS_UPLOAD_TIME == 0){
                            // upload stats every STATS_UPLOAD_TIME timer ticks
                            Log.e("STATS_UPLOAD","update Stats being called");
                            updateStats();
                        }
                    } catch (Exception e) {
                        // Any exception in a tick is logged and swallowed here, so it does not
                        // propagate out of the posted Runnable.
                        Log.e(TAG, "Error in stats tick: " + e);
                    }
                }
            });
        }
    };
    
    public void generateStatsQueryByteMsg()
    {
        String batt_msg = "GETST";
        // getBytes uses the platform default charset. "GETST" gives 5 bytes, so indices 5 through
        // 99 are padded.
        byte [] byte_msg_bytes = batt_msg.getBytes();
        byte [] byte_msg_100 = new byte[100];

        System.arraycopy(byte_msg_bytes, 0, byte_msg_100, 0, byte_msg_bytes.length);

        // pad the query with 'X' up to 100 bytes
        for(int i = byte_msg_bytes.length; i < 100; i++)
            byte_msg_100[i] = 88;

        statsByteData = byte_msg_100;
    }
    
    /**
     * Passing true makes the next tick wait a second and then enable querying. Passing false stops
     * querying without stopping the timer, so uploads continue on their tick schedule.
     */
    public void triggerStats(boolean flag)
    {
        if(flag)
            statsInitFlag=true;
        else
        {
            trigger_stats=false;
            statsInitFlag = false;
        }
    }


    int time = 1;
    int STATS_UPLOAD_TIME = 90;
    public void battLevelLowTriggerCallBack( boolean flag )
    {
        uinterface.sendEvent(uinterface.BATTERY_LEVEL, "Battery level", flag);
    }

    public boolean haveNetworkConnection() {
        Log.e(TAG, "Checking for network connection...");
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        // act must be set through setActivity first. Returns true if any network whose type name
        // is WIFI or MOBILE reports that it is connected; other network types are ignored.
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

    private static String UPDATE_SUCCESS_STATUS = "success";
    boolean success_flag;


    /**
     * Retrofit's enqueue returns before the request completes, so the callbacks set success_flag
     * (true for a "success" reply) only after this method has returned. The loop repeats only when
     * an exception is thrown, and after three of those it returns false; otherwise it returns the
     * flag as it stands on the first pass.
     */
    public boolean updateStats()
    {
        int retry=3;
        while (retry>0) {
        success_flag = false;
        StatsUpdate stats_update = ApiClient.createService(StatsUpdate.class);
        Log.e("zz", robot_name+":"+Integer.toString(iMotorRunTime)+": "+Integer.toString(battLevel)+":"+Integer.toString(botTemp));
        // Sends the raw battLevel reading, not currentBattLevel or the percentage, together with
        // iMotorRunTime and the temperature from the last parsed reply.
        Call<StatsUpdateResponse> call1 = stats_update.update(robot_name,Integer.toString(iMotorRunTime),Integer.toString(battLevel),Integer.toString(botTemp),"1","0","0","0","0" );
            try {
                    if (haveNetworkConnection()) {
                        Log.e(TAG, "starting executing call");
                    call1.enqueue(new Callback<StatsUpdateResponse>() {
                        @Override
                        public void onResponse(Call<StatsUpdateResponse> call, Response<StatsUpdateResponse> response) {
                            StatsUpdateResponse body = response.body();
                            Log.e("zz", "Update Stats Status :" + (body == null ? response.code() : body.getStatus()));
                            setSuccessFlag(body != null && UPDATE_SUCCESS_STATUS.equals(body.getStatus()));
                        }

                        @Override
                        public void onFailure(Call<StatsUpdateResponse> call, Throwable t) {
                            Log.e("zz", "Update Stats Error :" + t.getMessage());
                            setSuccessFlag(false);
                            }
                        });
                    }
                else
                    success_flag=false;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG,"Error in executing api call");
                    // Only an exception from the network check or from enqueue uses up a retry. A
                    // failed or unsuccessful response does not.
                    retry--;
                    continue;
                }


        return success_flag;
        }
        success_flag=false;
        return success_flag;
    }

    public void setSuccessFlag(boolean flag)
    {
        success_flag = flag;
    }






}
