/*
 * Shows the compat rationale dialog through the support FragmentManager that a subclass supplies,
 * at most one at a time.
 */
package pub.devrel.easypermissions.helper;

import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

public abstract class BaseSupportPermissionsHelper<T> extends PermissionHelper<T> {

    private static final String TAG = "BSPermissionsHelper";

    public BaseSupportPermissionsHelper(@NonNull T host) {
        super(host);
    }

    /**
     * Subclasses give the manager that the dialog is looked up in and added to.
     */
    public abstract FragmentManager getSupportFragmentManager();

    @Override
    public void showRequestPermissionRationale(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode,
            @NonNull String... perms) {
        // The tag must match the one used when showing, below.
        FragmentManager fm = getSupportFragmentManager();

        // Finds only a fragment currently added under this tag.
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragmentCompat");
        // If the compat rationale dialog is already showing, return, so it is not shown twice.
        if (fragment instanceof RationaleDialogFragmentCompat) {
            Log.d(TAG, "Found existing fragment, not showing rationale.");
            return;
        }

        // Shown under the same tag that the lookup checks, so a repeat call while the dialog is
        // attached returns early.
        RationaleDialogFragmentCompat
            .newInstance(rationale, positiveButton, negativeButton, theme, requestCode,
                perms).showAllowingStateLoss(fm, "RationaleDialogFragmentCompat");
    }
}
