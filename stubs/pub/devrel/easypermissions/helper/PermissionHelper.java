/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. PermissionHelper is the helper
 * for one host: it asks the system for permissions, or shows the rationale first (the abstract
 * showRequestPermissionRationale(...), which BaseFrameworkPermissionsHelper and
 * BaseSupportPermissionsHelper implement with a dialog fragment).
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentActivity;

import java.util.List;

public abstract class PermissionHelper<T> {

    private final T host;

    public PermissionHelper(@NonNull T host) {
        this.host = host;
    }

    /** The helper for an activity: support-library dialogs for a FragmentActivity, framework ones otherwise. */
    @NonNull
    public static PermissionHelper<? extends Activity> newInstance(@NonNull Activity host) {
        if (host instanceof FragmentActivity) {
            return new SupportActivityPermissionHelper((FragmentActivity) host);
        }
        return new ActivityPermissionHelper(host);
    }

    @NonNull
    public T getHost() {
        return host;
    }

    public abstract Context getContext();

    /** Asks the system for perms, without a rationale. */
    public abstract void directRequestPermissions(int requestCode, @NonNull String... perms);

    public abstract boolean shouldShowRequestPermissionRationale(@NonNull String perm);

    /** Shows the rationale; its positive button asks the system for perms. */
    public abstract void showRequestPermissionRationale(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode, @NonNull String... perms);

    /** Shows the rationale first when the system says to for any of perms, else asks at once. */
    public void requestPermissions(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode, @NonNull String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            if (shouldShowRequestPermissionRationale(perm)) {
                showRationale = true;
                break;
            }
        }
        if (showRationale) {
            showRequestPermissionRationale(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            directRequestPermissions(requestCode, perms);
        }
    }

    /** True when the system no longer says to show a rationale for one of perms. */
    public boolean somePermissionPermanentlyDenied(@NonNull List<String> perms) {
        for (String perm : perms) {
            if (!shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
