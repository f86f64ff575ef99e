/*
 * Wraps the server's REST calls. init hands the host to ApiClient, and each request method builds
 * a Retrofit service proxy with ApiClient.createService and runs the request synchronously with
 * execute(), so it blocks the calling thread. The static synchronized methods share the APIS class
 * lock, so only one of them runs at a time and a slow request delays the rest. The two analytics
 * entry points start a new thread per event, which runs the matching synchronized worker. Failures
 * are caught and logged, and methods with results return null instead of throwing.
 */
package rendato.apis;

import com.boot.download.ApiClient;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class APIS {

    private static String TAG= APIS.class.getSimpleName();

    public static void init(String host) {
        ApiClient.setHost(host);
    }

    /**
     * This is an instance method, so synchronized locks this APIS object, not the class lock the
     * static methods share. The response is discarded, and any exception from creating or
     * executing the call propagates to the caller.
     */
    public synchronized void getAppConfiguration(String email, String key) throws Exception{
        mikoAPIInterface mService= ApiClient.createService(mikoAPIInterface.class);
        mService.appConfiguration(email, key).execute();
    }

    /**
     * Returns the parsed login body. It returns null when execute() throws, for example on a
     * network error, or when Retrofit gives no body, as it does for a non-2xx response.
     */
    public static  synchronized LoginResponseModel loginAPI(String email, String password,String key,String flag) {
        LoginResponseModel loginResponse=null;
        try {
            mikoAPIInterface mService = ApiClient.createService(mikoAPIInterface.class);
            Call<LoginResponseModel> call = mService.loginAPI(email, password,key,flag);
            Response<LoginResponseModel> response = call.execute();
            loginResponse = response.body();
        } catch (Exception e) {
            Log.e(TAG, "error in the login call");
            e.printStackTrace();
        }
        return loginResponse;
    }

    /*
     * Calls the parameter API for the given user and robot.
     * Returns the records, or null if the call failed or had no response body.
     */
    public static synchronized ArrayList<ParameterAPIResponse.Record> parameter_api(String username, String robot) {
        // Stays null unless a body arrives, and a body without a records key also yields null from
        // getRecords().
        ArrayList<ParameterAPIResponse.Record> records=null;
        try {
            ParameterAPI mService = ApiClient.createService(ParameterAPI.class);
            Call<ParameterAPIResponse> call = mService.get_parameter(username,robot);
            Log.e(TAG, "starting executing api parameter call for " + username + ":" + username + ":" + robot);
            Response<ParameterAPIResponse> response = call.execute();
            ParameterAPIResponse parameterResponse = response.body();
            if (parameterResponse != null) {
                Log.e(TAG, "found records");
                records=parameterResponse.getRecords();
            } else {
                Log.e(TAG, "error in call execution response is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error in executing the parameter api calll " + e.getMessage());
        }
        return records;
    }

    /*
     * This function is used to update the analytics API on the server,
     * Input parameters are username, game and event; the value sent is "1"
     *
     */
    public static synchronized void analytics_thread(String username,String game,String event) {
        try {
            AnalyticsAPI mService = ApiClient.createService(AnalyticsAPI.class);
            // The fourth argument is fixed at "0" here and in dynamic_analytics_thread, and only
            // the last argument differs between the two.
            Call<String> call = mService.analytics_api(username,game,event,"0","1");
            Log.e(TAG, "starting executing call for " + username + ":" + game + ":" + event);
            Response<String> response = call.execute();
            String body = response.body();
            Log.e(TAG, "Completed executing API analytics call " + body);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error in executing the api analytics calll " + e.getMessage());
        }
    }

    /**
     * Returns at once, and each call starts its own thread. Because the worker is static
     * synchronized, concurrent events still reach the server one at a time, in lock order, which
     * need not match call order.
     */
    public static void analytics_api(final String username, final String game, final String event) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                analytics_thread(username,game,event);
            }
        });
        mThread.start();
    }

    /*
     * This function is used to update the analytics API on the server,
     * Input parameters are username, game, event and its value
     *
     */
    public static synchronized void dynamic_analytics_thread(String username, String game, String event, String value) {
        try {
            AnalyticsAPI mService = ApiClient.createService(AnalyticsAPI.class);
            Call<String> call = mService.analytics_api(username,game,event,"0",value);
            Log.e(TAG, "starting executing call for " + username + ":" + game + ":" + event);
            Response<String> response = call.execute();
            String body = response.body();
            Log.e(TAG, "Completed executing API analytics call " + body);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error in executing the api analytics calll");
        }
    }

    /**
     * Same threading as analytics_api, but the caller supplies the value sent instead of the fixed
     * "1".
     */
    public static void dynamic_analytics_api(final String username, final String game, final String event, final String value) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                dynamic_analytics_thread(username,game,event,value);
            }
        });
        mThread.start();
    }
}
