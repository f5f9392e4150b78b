/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. ActivityPermissionHelper is
 * PermissionHelper for a plain Activity: the in-tree BaseFrameworkPermissionsHelper shows its
 * rationale with the framework fragment manager.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

class ActivityPermissionHelper extends BaseFrameworkPermissionsHelper<Activity> {

    ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().getFragmentManager();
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
