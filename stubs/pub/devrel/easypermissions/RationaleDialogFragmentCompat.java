/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. RationaleDialogFragmentCompat
 * shows the rationale (see RationaleDialog) as a support-library DialogFragment;
 * pub.devrel.easypermissions.helper.BaseSupportPermissionsHelper makes and shows it.
 */
package pub.devrel.easypermissions;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class RationaleDialogFragmentCompat extends DialogFragment {

    public static RationaleDialogFragmentCompat newInstance(@NonNull String rationaleMsg, @NonNull String positiveButton, @NonNull String negativeButton,
            @StyleRes int theme, int requestCode, @NonNull String... permissions) {
        RationaleDialogFragmentCompat fragment = new RationaleDialogFragmentCompat();
        fragment.setArguments(RationaleDialog.arguments(positiveButton, negativeButton, rationaleMsg, theme,
                requestCode, permissions));
        return fragment;
    }

    /** Shows the dialog unless the activity's state is already saved. */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return RationaleDialog.create(getActivity(), getArguments());
    }
}
