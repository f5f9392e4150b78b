/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. RationaleDialog builds the
 * rationale dialog that RationaleDialogFragment and RationaleDialogFragmentCompat show: the
 * positive button asks the system for the permissions, the negative one tells the host (when it is
 * a PermissionCallbacks) that they were denied.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Arrays;

import pub.devrel.easypermissions.helper.PermissionHelper;

final class RationaleDialog {

    private static final String KEY_POSITIVE = "positiveButton";
    private static final String KEY_NEGATIVE = "negativeButton";
    private static final String KEY_RATIONALE = "rationaleMsg";
    private static final String KEY_THEME = "theme";
    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_PERMISSIONS = "permissions";

    private RationaleDialog() {
    }

    static Bundle arguments(String positiveButton, String negativeButton, String rationaleMsg, int theme,
            int requestCode, String[] permissions) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_POSITIVE, positiveButton);
        bundle.putString(KEY_NEGATIVE, negativeButton);
        bundle.putString(KEY_RATIONALE, rationaleMsg);
        bundle.putInt(KEY_THEME, theme);
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
        bundle.putStringArray(KEY_PERMISSIONS, permissions);
        return bundle;
    }

    static Dialog create(final Activity activity, Bundle args) {
        final int requestCode = args.getInt(KEY_REQUEST_CODE);
        final String[] permissions = args.getStringArray(KEY_PERMISSIONS);
        int theme = args.getInt(KEY_THEME);
        AlertDialog.Builder builder = theme > 0 ? new AlertDialog.Builder(activity, theme) : new AlertDialog.Builder(activity);
        return builder.setCancelable(false)
                .setMessage(args.getString(KEY_RATIONALE))
                .setPositiveButton(args.getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.newInstance(activity).directRequestPermissions(requestCode, permissions);
                    }
                })
                .setNegativeButton(args.getString(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity instanceof EasyPermissions.PermissionCallbacks) {
                            ((EasyPermissions.PermissionCallbacks) activity).onPermissionsDenied(requestCode, Arrays.asList(permissions));
                        }
                    }
                })
                .create();
    }
}
