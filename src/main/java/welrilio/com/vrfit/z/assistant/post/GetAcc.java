/*
 * Runs a POST that sends a device uu_id to the server and reports the reply back to MainActivity.
 * Nothing is sent unless TesterApplication.wifiDataConnect returns true for the activity. Each
 * response line is parsed as JSON: result "S" triggers connectSensor, and any other result passes
 * the reason string to rcvserverResult. Any exception, such as a failed connection, a timeout or
 * malformed JSON, reports "service_err_000" instead.
 */
package welrilio.com.vrfit.z.assistant.post;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.data.TesterApplication;

import org.json.JSONObject;

public class GetAcc extends Thread {

    private String uuid;
    private MainActivity mActivity;
    private TesterApplication mAppData;

    public GetAcc(MainActivity activity, String uuid, TesterApplication app){
        this.uuid = uuid;
        this.mActivity = activity;
        this.mAppData = app;
    }

    @Override
    public void run() {
        try {
            if (mAppData.wifiDataConnect(mActivity)) {
                URL url = new URL("https://www.calibration.example:6443/setting/get_Calibration");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // Timeouts are in milliseconds: 15 s to connect and 10 s per read; exceeding
                // either throws into the catch below.
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);

                // Form-encoded body; uuid is inserted as given, without URL encoding.
                String data = "uu_id=" + uuid + "&id=sensorapp";
                Log.e("sensorapp", "getAcc data params: " + data);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = null;

                while ((line = reader.readLine()) != null) {
                    Log.e("sensorapp", "line : " + line);
                    // Each line must be a complete JSON object with a result key, or parsing and
                    // getString throw and the error path runs.
                    final JSONObject json = new JSONObject(line);
                    String result = json.getString("result");
                    if (result.equals("S")) {
                        mActivity.connectSensor();
                    } else {
                        mActivity.rcvserverResult(json.getString("reason"));
                    }
                }

                wr.close();
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.rcvserverResult("service_err_000");
        }
    }
}
