/*
 * Stand-in for EasyPermissions 1.x (pub.devrel.easypermissions), which no registry serves, built on
 * ActivityCompat/ContextCompat. The library's own helpers pub.devrel.easypermissions.a.c_2 and d_2
 * are in the app's tree; the stand-in supplies what they extend and show. SupportActivityPermissionHelper is g for a FragmentActivity: the in-tree d_2
 * shows its rationale with the support fragment manager.
 */
package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

class SupportActivityPermissionHelper extends d_2<FragmentActivity> {

    SupportActivityPermissionHelper(FragmentActivity host) {
        super(host);
    }

    @Override
    public FragmentManager a() {
        return getHost().getSupportFragmentManager();
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public void directRequestPermissions(int requestCode, @NonNull String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }
}
