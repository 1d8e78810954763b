/*
 * Maps the active network's connection state and type to a small int code.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * -1 without a connected network, 1 on mobile data, 3 on Wi-Fi and 2 on any other network.
     */
    public static int getNetworkType(Context context) {
        // A missing service, no active network, or one not yet connected all give -1.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 3;
            default:
                return 2;
        }
    }
}
