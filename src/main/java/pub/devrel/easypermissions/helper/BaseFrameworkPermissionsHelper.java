/*
 * Shows the permission rationale dialog through a framework FragmentManager that the subclass
 * supplies. The dialog is looked up by its tag first, so a dialog that is already showing is not
 * stacked with a second one. Otherwise a RationaleDialogFragment is made from the texts, theme,
 * request code and permissions, and shown under that same tag.
 */
package pub.devrel.easypermissions.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.Log;

import pub.devrel.easypermissions.RationaleDialogFragment;

public abstract class BaseFrameworkPermissionsHelper<T> extends PermissionHelper<T> {

    private static final String TAG = "BFPermissionsHelper";

    public BaseFrameworkPermissionsHelper(@NonNull T host) {
        super(host);
    }

    /**
     * Each host type supplies the manager used for lookup and display.
     */
    public abstract FragmentManager getFragmentManager();

    @Override
    public void showRequestPermissionRationale(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode,
            @NonNull String... perms) {
        FragmentManager fm = getFragmentManager();

        // Check if fragment is already showing
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragment");
        // A null result also fails instanceof, so only an existing dialog stops a new one.
        if (fragment instanceof RationaleDialogFragment) {
            Log.d(TAG, "Found existing fragment, not showing rationale.");
            return;
        }

        // The tag given here must match the lookup tag above for the duplicate check to work.
        RationaleDialogFragment
            .newInstance(positiveButton, negativeButton, rationale, theme, requestCode, perms)
            .showAllowingStateLoss(fm, "RationaleDialogFragment");
    }
}
