/*
 * Posts one calibration record to the server from a worker thread: the constructor only copies its
 * arguments into fields, and run builds a single form-encoded body from them, sends it and reads
 * the reply. The record covers values at three levels suffixed 6, 9 and 12 (K factors, strides,
 * acceleration and rpm readings with saved and average variants), plus k5/k8/k12, their baselines,
 * a yn flag and a version. Reply lines are only logged, and errors are printed and swallowed, so
 * callers get no result back.
 */
package welrilio.com.vrfit.z.assistant.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 칼리브레이션 K, 보폭 전송용 쓰레드
 */
public class AccessServer_Upload_K extends Thread {

    private String version;
    private String baseLine5;
    private String baseLine8;
    private String baseLine12;
    private String yn;
    private String id;
    private String k5;
    private String k8;
    private String k12;
    /**
     * Float fields go out through getStrData(float) with three decimals; String fields are sent
     * verbatim, except avrAcc_* and avrRpm_*, which are parsed and reformatted.
     */
    private float k;
    private float k_6;
    private float k_9;
    private float k_12;
    private float stride_6;
    private float stride_9;
    private float stride_12;
    private String acc_6;
    private String acc_9;
    private String acc_12;
    private String accSaved_6;
    private String accSaved_9;
    private String accSaved_12;
    private String rpm_6;
    private String rpm_9;
    private String rpm_12;
    private String rpmSaved_6;
    private String rpmSaved_9;
    private String rpmSaved_12;
    /**
     * The avr fields must hold text that Double.parseDouble accepts; null or non-numeric input
     * throws while the body is being built, so the upload is abandoned before any request is sent.
     */
    private String avrAcc_6;
    private String avrAcc_9;
    private String avrAcc_12;
    private String avrRpm_6;
    private String avrRpm_9;
    private String avrRpm_12;

    public AccessServer_Upload_K(String id, float k, float k_6, float k_9, float k_12, float stride_6, float stride_9,
                                 float stride_12, String acc_6, String acc_9, String acc_12, String accSaved_6,
                                 String accSaved_9, String accSaved_12, String rpm_6, String rpm_9, String rpm_12,
                                 String rpmSaved_6, String rpmSaved_9, String rpmSaved_12, String avrAcc_6,
                                 String avrAcc_9, String avrAcc_12, String avrRpm_6, String avrRpm_9,
                                 String avrRpm_12, String k5, String k8, String k12,
                                 String baseLine5, String baseLine8, String baseLine12, String yn, String version) {
        this.id = id;
        this.k = k;
        this.k_6 = k_6;
        this.k_9 = k_9;
        this.k_12 = k_12;
        this.stride_6 = stride_6;
        this.stride_9 = stride_9;
        this.stride_12 = stride_12;
        this.acc_6 = acc_6;
        this.acc_9 = acc_9;
        this.acc_12 = acc_12;
        this.accSaved_6 = accSaved_6;
        this.accSaved_9 = accSaved_9;
        this.accSaved_12 = accSaved_12;
        this.rpm_6 = rpm_6;
        this.rpm_9 = rpm_9;
        this.rpm_12 = rpm_12;
        this.rpmSaved_6 = rpmSaved_6;
        this.rpmSaved_9 = rpmSaved_9;
        this.rpmSaved_12 = rpmSaved_12;
        this.avrAcc_6 = avrAcc_6;
        this.avrAcc_9 = avrAcc_9;
        this.avrAcc_12 = avrAcc_12;
        this.avrRpm_6 = avrRpm_6;
        this.avrRpm_9 = avrRpm_9;
        this.avrRpm_12 = avrRpm_12;
        this.k5 = k5;
        this.k8 = k8;
        this.k12 = k12;
        this.baseLine5 = baseLine5;
        this.baseLine8 = baseLine8;
        this.baseLine12 = baseLine12;
        this.yn = yn;
        this.version = version;
    }

    @Override
    public void run() {
        try {
            URL url = new URL("https://www.calibration.example:8743/vr_running/calibration_Save");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            String data = "id=" + id + "&k=" + getStrData(k) + "&k_6=" + getStrData(k_6) + "&k_9=" + getStrData(k_9)
                    + "&k_12=" + getStrData(k_12) + "&stride_6=" + getStrData(stride_6) + "&stride_9=" + getStrData(stride_9)
                    + "&stride_12=" + getStrData(stride_12) + "&acc_6=" + acc_6 + "&acc_9=" + acc_9
                    + "&acc_12=" + acc_12 + "&saved_acc_6=" + accSaved_6 + "&saved_acc_9=" + accSaved_9 + "&saved_acc_12=" + accSaved_12
                    + "&rpm_6=" + rpm_6 + "&rpm_9=" + rpm_9 + "&rpm_12=" + rpm_12
                    + "&saved_rpm_6=" + rpmSaved_6 + "&saved_rpm_9=" + rpmSaved_9 + "&saved_rpm_12=" + rpmSaved_12
                    + "&avr_acc_6=" + getStrData(avrAcc_6) + "&avr_acc_9=" + getStrData(avrAcc_9) + "&avr_acc_12=" + getStrData(avrAcc_12)
                    + "&avr_rpm_6=" + getStrData(avrRpm_6) + "&avr_rpm_9=" + getStrData(avrRpm_9) + "&avr_rpm_12=" + getStrData(avrRpm_12)
                    + "&k5=" + k5 + "&k8=" + k8 + "&k12=" + k12 + "&kb5=" + baseLine5 + "&kb8=" + baseLine8 + "&kb12=" + baseLine12
                    + "&yn=" + yn + "&version=" + version;
            // The full body, including every value, is written to the error log before it is sent.
            Log.e("sensorapp", "AccessServer_Upload_K data : " + data);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();

            // The reply is decoded as UTF-8, and reading it waits for the server's full response;
            // its content is only logged, never parsed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = null;

            while ((line = reader.readLine()) != null) {
                Log.e("sensorapp", "AccessServer_Upload_K line : " + line);
            }
            wr.close();
            reader.close();
            connection.disconnect();
        } catch (Exception e) {
            // Parse errors from getStrData(String) also end up here, as a NumberFormatException.
            e.printStackTrace();
        }
    }

    /**
     * 데이터를 소수점 3자리 문자열로 반환(float)
     */
    private String getStrData(float data) {
        // Always with a decimal point, whatever the device's locale: 1.5f becomes "1.500".
        return String.format(Locale.US, "%.3f", data);
    }

    /**
     * 데이터를 소수점 3자리 문자열로 반환(String)
     */
    private String getStrData(String data) {
        // Normalises a numeric string to three decimals: "2.4" becomes "2.400", and "1.23456"
        // becomes "1.235" through half-up rounding of the parsed value.
        return String.format(Locale.US, "%.3f", Double.parseDouble(data));
    }
}
