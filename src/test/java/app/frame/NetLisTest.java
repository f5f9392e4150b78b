/*
 * Checks how NetLis.getNetType maps the active network reported by Robolectric's
 * ConnectivityManager shadow: 0 with none, 1 for Wi-Fi and 2 for mobile data.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetLisTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("deprecation")
    public void netTypeIsZeroWithoutConnectionOneOnWifiTwoOnMobileData() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all, the case that the 0 result stands for.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, NetLis.getNetType(context));
        // A connected, available Wi-Fi network; the subtype 0 plays no part in the expected
        // result.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, NetLis.getNetType(context));
        // The same connected state with the mobile type, which moves the result from 1 to 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, NetLis.getNetType(context));
    }
}
