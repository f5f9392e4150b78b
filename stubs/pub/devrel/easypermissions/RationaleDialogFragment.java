/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. RationaleDialogFragment shows
 * the rationale (see RationaleDialog) as a framework DialogFragment;
 * pub.devrel.easypermissions.helper.BaseFrameworkPermissionsHelper makes and shows it.
 */
package pub.devrel.easypermissions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

public class RationaleDialogFragment extends DialogFragment {

    public static RationaleDialogFragment newInstance(@NonNull String positiveButton, @NonNull String negativeButton,
            @NonNull String rationaleMsg, @StyleRes int theme, int requestCode, @NonNull String... permissions) {
        RationaleDialogFragment fragment = new RationaleDialogFragment();
        fragment.setArguments(RationaleDialog.arguments(positiveButton, negativeButton, rationaleMsg, theme,
                requestCode, permissions));
        return fragment;
    }

    /** Shows the dialog unless the activity's state is already saved. */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isStateSaved()) {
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
