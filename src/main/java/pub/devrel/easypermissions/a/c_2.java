package pub.devrel.easypermissions.a;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.Log;

import pub.devrel.easypermissions.RationaleDialogFragment;

public abstract class c_2<T> extends g<T> {

    private static final String a = "BFPermissionsHelper";

    public c_2(@NonNull T host) {
        super(host);
    }

    public abstract FragmentManager a();

    @Override
    public void a(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode,
            @NonNull String... perms) {
        // The tag must match the one used below. Otherwise the lookup cannot find an earlier
        // dialog.
        FragmentManager fm = a();

        // Check if fragment is already showing
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragment");
        // If a rationale dialog is already showing, return, so a second dialog is not stacked on
        // top.
        if (fragment instanceof RationaleDialogFragment) {
            Log.d(a, "Found existing fragment, not showing rationale.");
            return;
        }

        RationaleDialogFragment
            .a(positiveButton, negativeButton, rationale, theme, requestCode, perms)
            .a(fm, "RationaleDialogFragment");
    }
}
