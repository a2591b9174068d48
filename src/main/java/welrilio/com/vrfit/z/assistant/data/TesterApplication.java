package welrilio.com.vrfit.z.assistant.data;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import welrilio.com.vrfit.z.assistant.activity.MainActivity;

/**
 * Keeps the stored stride-test values (K and the K_* values) across starts, and answers the
 * network and display questions of the activity and its dialogs.
 */
public class TesterApplication extends Application {

    private SharedPreferences getPrefs() {
        // One private file holds K as an int and the K_* values as floats; a key must keep one
        // type, since reading an int entry as a float throws ClassCastException.
        return getSharedPreferences("tester", Context.MODE_PRIVATE);
    }

    /**
     * True when a network is connected; otherwise the activity is told through checkNetwork.
     */
    public boolean wifiDataConnect(MainActivity activity) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, hence the check.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        // The activity is told before false is returned, so the caller need not report it again.
        activity.checkNetwork();
        return false;
    }

    /**
     * Only reads the dialog's display width in pixels; nothing is set.
     */
    public int setDeviceDisplayWidth(Dialog dialog) {
        return dialog.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int setDeviceDisplayHeight(Dialog dialog) {
        return dialog.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The stored K, or 0 when no stride test has been stored.
     */
    public int getK() {
        return getPrefs().getInt("K", 0);
    }

    public void setK(int k) {
        // apply writes to disk later, but a getK straight after already sees the new value.
        getPrefs().edit().putInt("K", k).apply();
    }

    public float getAppData(String key) {
        // A stored 0 cannot be told apart from a missing key.
        return getPrefs().getFloat(key, 0f);
    }

    public void setAppData(String key, float value) {
        getPrefs().edit().putFloat(key, value).apply();
    }
}
