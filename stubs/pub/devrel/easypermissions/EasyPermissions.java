/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. EasyPermissions checks
 * permissions, asks for the missing ones (through the helper PermissionHelper, which shows the
 * rationale first when the system says to), and hands the answer to PermissionCallbacks:
 * onPermissionsGranted(requestCode, granted) and onPermissionsDenied(requestCode, denied).
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.helper.PermissionHelper;

public class EasyPermissions {

    private static final String TAG = "EasyPermissions";

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        /** Called with the permissions that were granted. */
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

        /** Called with the permissions that were denied. */
        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
    }

    /** True when every one of perms is granted (always below API 23, which has no runtime permissions). */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the request's permissions. When all are granted already, the host hears at once
     * that they are granted; otherwise the rationale is shown first if the system says to.
     */
    public static void requestPermissions(@NonNull PermissionRequest request) {
        PermissionHelper<?> helper = request.getHelper();
        if (hasPermissions(helper.getContext(), request.getPerms())) {
            notifyAlreadyHasPermissions(helper.getHost(), request.getRequestCode(), request.getPerms());
            return;
        }
        helper.requestPermissions(request.getRationale(), request.getPositiveButtonText(),
                request.getNegativeButtonText(), request.getTheme(), request.getRequestCode(), request.getPerms());
    }

    /**
     * Splits the system's answer into granted and denied permissions and hands each non-empty
     * list to every receiver that is a PermissionCallbacks.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults, @NonNull Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }
        for (Object object : receivers) {
            if (object instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) object).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) object).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * True when at least one of the denied permissions is denied for good: the system no longer
     * says to show a rationale for it.
     */
    public static boolean somePermissionPermanentlyDenied(@NonNull Activity host, @NonNull List<String> deniedPermissions) {
        return PermissionHelper.newInstance(host).somePermissionPermanentlyDenied(deniedPermissions);
    }

    private static void notifyAlreadyHasPermissions(Object host, int requestCode, String[] perms) {
        int[] grantResults = new int[perms.length];
        for (int i = 0; i < perms.length; i++) {
            grantResults[i] = PackageManager.PERMISSION_GRANTED;
        }
        onRequestPermissionsResult(requestCode, perms, grantResults, host);
    }
}
