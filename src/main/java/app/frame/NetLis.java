package app.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ext.frame.NotifyCenter;

/**
 * The connection's type, and, registered for the system's connectivity broadcast, the listener
 * that tells the "network_changed" observers (NotifyCenter) of each change: int[]{type before,
 * type now}, a type as getNetType answers it (0: no connection).
 */
public class NetLis extends BroadcastReceiver {

    private int lastType;

    /** A listener that starts from the context's connection as it is now. */
    public NetLis(Context context) {
        lastType = getNetType(context);
    }

    /**
     * 0 no connection, 1 Wi-Fi or another connection without traffic costs, 2 mobile data.
     */
    @SuppressWarnings("deprecation")
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = getNetType(context);
        if (type != lastType) {
            NotifyCenter.postNotification("network_changed", new int[]{lastType, type});
        }
        lastType = type;
    }
}
