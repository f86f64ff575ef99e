/*
 * Measures download throughput, ping time and upload throughput against a server whose base
 * address comes from properties.getKey4(), and sends each result to APIS.dynamic_analytics_api.
 * get_speed reads the static URL fields that the constructor fills in, so an instance must be
 * created first, for example through getInstance; otherwise the URLs are empty strings. Download
 * speed is the summed Content-Length over total elapsed milliseconds, divided by 1024, and upload
 * speed is the posted bytes over the summed request time, divided by 1024. The download and upload
 * measurements return 0.0 on URL or I/O errors, and the ping returns -1.0 when it finds no time.
 */
package rendato.acattsandroidsdkdemo;

import android.app.Activity;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;

import rendato.apis.APIS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class GetInternetSpeed {
    static String TAG = GetInternetSpeed.class.getSimpleName();
    Activity act;
    mikoProperties properties = mikoProperties.getInstance(act);

    public static String ip = "";
    public static String upload_url = "";
    public static String download_url = "";
    /**
     * Shared instance created by the first getInstance() call and reused by later calls.
     */
    public static GetInternetSpeed gis = null;

    /**
     * Both URLs are built from properties.getKey4(). The static fields are rewritten each time an
     * instance is constructed.
     */
    public GetInternetSpeed() {
        // Static fields are overwritten on each construction, so the most recently built instance
        // decides the URLs that every static method uses.
        ip = properties.getKey4();
        upload_url = ip + "/speed_test/upload.php";
        download_url = ip +  "/speed_test/download/";
        Log.e(TAG, "The download url is " + download_url);
        Log.e(TAG, "The upload url is " + upload_url);
    }

    public static GetInternetSpeed getInstance() {

        if (gis == null) {
            gis = new GetInternetSpeed();
        }

        return gis;
    }

    /**
     * Returns at once; the three measurements run one after another on a single new thread, so
     * they do not overlap, and each result reaches only the log and the analytics call tagged with
     * username.
     */
    public static void get_speed(String username) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                double download_speed = get_download_speed(download_url);
                String download_speed_str = Double.toString(download_speed);
                Log.e(TAG, "the download speed is " + download_speed);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Download_Internet_Speed", download_speed_str);

                double ping_speed_val = executeCommand(ip);
                String ping_speed_val_str = Double.toString(ping_speed_val);
                Log.e(TAG, "The ping speed is " + ping_speed_val);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Ping_Speed", ping_speed_val_str);

                double upload_speed = get_upload_speed(upload_url);
                String upload_speed_str = Double.toString(upload_speed);
                Log.e(TAG,"The upload speed is " + upload_speed);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Upload_Internet_Speed", upload_speed_str);


            }
        }).start();

    }


    public static double get_download_speed(String fileURL) {
        int contentLength = 0;
        // The same image is fetched four times, and the bytes and time of all four fetches are
        // pooled.
        int url_times=4;
        try {

            String[] imgs = {
                    "random750x750.jpg",
            };

            ArrayList<String> urls = new ArrayList<>();

            for ( int i = 0; i<imgs.length; i++)
            {
                for ( int j = 0; j<url_times; j++)
                {
                    String url = fileURL.concat(imgs[i]);

                    urls.add(url);

                }
            }


            URL u;

            // The clock starts before the first connection, so connection setup, headers and any
            // non-OK replies all count toward the elapsed time.
            double start_time = System.currentTimeMillis();
            for ( int i = 0; i<urls.size(); i++)
            {
                u = new URL(urls.get(i));
                HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
                // Asks caches along the way not to serve a stored copy, so each fetch crosses the
                // network.
                httpConn.setRequestProperty("Cache-Control", "no-cache");

                int responseCode = httpConn.getResponseCode();
                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String fileName = "";
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    String contentType = httpConn.getContentType();
                    // getContentLength is -1 when the server sends no length, so such a response
                    // lowers the total instead of adding to it.
                    contentLength += httpConn.getContentLength();

                    if (disposition != null) {
                        // extracts file name from header field
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 10,
                                    disposition.length() - 1);
                        }
                    } else {
                        // extracts file name from URL
                        fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
                                fileURL.length());
                    }


                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();

                    // the whole body is read, so the timing covers its transfer
                    byte[] buffer = new byte[8192];
                    while (inputStream.read(buffer) != -1) {
                    }

                    // close input stream
                    inputStream.close();

                } else {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();
            }

            double end_time = System.currentTimeMillis();
            double time_diff = end_time - start_time;

            // For example, four 200000-byte responses in 2000 ms give 800000/2000 = 400 bytes per
            // ms, then 400/1024 ≈ 0.39. If everything finishes within one millisecond, time_diff
            // is 0 and the double division gives Infinity, or NaN when contentLength is also 0.
            double final_download_speed = (contentLength/time_diff);
            final_download_speed = final_download_speed/1024;

            return final_download_speed;

        } catch (MalformedURLException ex) {
            Log.e(TAG, "Malformed URl Exception" + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "IOException Exception" + ex.getMessage());
        }
        return 0.0d;
    }


    /**
     * Runs the system ping command once and parses the round-trip time in milliseconds from the
     * second line of its output.
     */
    private static double executeCommand(String host) {

        host = host.replace("http://", "");
        host = host.replace("https://", "");

        // Lines are joined with newlines after this two-space prefix, so splitting on newline
        // still puts the second output line at index 1.
        String pingResult = "  ";

        double ping_ms = -1.0;

        Runtime r = Runtime.getRuntime();

        try {

            Process p = r.exec(new String[]{ "ping", "-c 1", host });

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                pingResult += inputLine;
                pingResult += "\n";
            }
            in.close();

            Log.e(TAG, "The ping result is " + pingResult);

            String[] ping_line = pingResult.split("\n");
            Log.e(TAG, Arrays.toString(ping_line));
            // With fewer than two output lines, or no time= on the second line, ping_ms keeps its
            // -1.0.
            if ( ping_line.length > 1)

            {
                // For a line ending "time=12.3 ms", the text after time= is "12.3 ms", removing ms
                // leaves "12.3 ", and parseDouble ignores the trailing space, giving 12.3.
                String[] ms = ping_line[1].split("time=");
                if ( ms.length>1)
                {
                    ping_ms = Double.parseDouble(ms[1].replace("ms",""));
                }
                Log.e(TAG, "The ping milliseconds is " + Arrays.toString(ms) );
            }


        } catch (IOException e) {
            ping_ms = -1.0;

        }

        return ping_ms;
    }

    public static double get_upload_speed(String fileURL)
    {
            int contentLength = 0;
            try {
            // get_upload_data rounds down to whole 36-character blocks: 1048576/36 = 29127 blocks,
            // which is 1048572 characters.
            int upload_arr[] = { 1024*1024 }; // 1 MB


            ArrayList<String> urls_data = new ArrayList<>();

            for ( int i = 0; i<upload_arr.length; i++) {
                        String data = get_upload_data(upload_arr[i]);

                        // The POST body sent below is this whole string, the upload URL followed
                        // by ?content= and the data, while the request itself goes to fileURL.
                        String url_data = fileURL.concat("?content=").concat(data);
                        urls_data.add(url_data);
            }

            URL u;
            double total_time = 0;

            for ( int i = 0; i<urls_data.size(); i++) {
                u = new URL(fileURL);

                byte[] postData = urls_data.get(i).getBytes( StandardCharsets.UTF_8 );
                int    postDataLength = postData.length;
                // contentLength counts the body as UTF-8 bytes, so the URL prefix in the body is
                // included in the measured size.
                contentLength += postDataLength;


                HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
                // Opening the connection does not send anything yet, so this timer covers
                // connecting, writing the body and waiting for the reply.
                double start_time = System.currentTimeMillis();

                httpConn.setDoOutput( true );
                httpConn.setInstanceFollowRedirects( false );
                httpConn.setRequestMethod( "POST" );
                httpConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                httpConn.setRequestProperty( "charset", "utf-8");
                httpConn.setRequestProperty( "Content-Length", Integer.toString( postDataLength));
                httpConn.setUseCaches( false );

                try {
                    try (OutputStream out = httpConn.getOutputStream()) {
                        out.write(postData);
                    }


                    // Reading the status code waits for the server's response, so the measured
                    // time ends only after the server has answered.
                    int status = httpConn.getResponseCode();

                    double end_time = System.currentTimeMillis();
                    double time_diff = end_time - start_time;
                    total_time += time_diff;
                } finally {
                    httpConn.disconnect();
                }


            }

                    System.out.println("The time diff is " + total_time);
                    System.out.println("The content length = " + contentLength);




            // Bytes per millisecond divided by 1024; if total_time is 0, the double division gives
            // Infinity.
            double final_upload_speed = (contentLength*1.0/total_time); // milliseconds
            final_upload_speed = final_upload_speed/1024;

            return final_upload_speed;


        } catch (MalformedURLException ex) {
            Log.e(TAG, "MalformedURLException Exception" + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "IOException Exception" + ex.getMessage());
        }
        return 0.0d;

    }

    /**
     * Repeats the 36 characters 0-9 and A-Z length/36 times, so the result length is rounded down
     * to a multiple of 36, and any length below 36 gives an empty string.
     */
    public static String get_upload_data(int length)
    {
        int multiplier = length/36;
        String upload_data = "";
        String concat_chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for ( int i = 0; i<multiplier; i++)
        {
            upload_data = upload_data.concat(concat_chars);
        }
        return upload_data;
    }

}
