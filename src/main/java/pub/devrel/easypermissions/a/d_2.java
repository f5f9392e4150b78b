package pub.devrel.easypermissions.a;

import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import pub.devrel.easypermissions.h;

public abstract class d_2<T> extends g<T> {

    private static final String a = "BSPermissionsHelper";

    public d_2(@NonNull T host) {
        super(host);
    }

    public abstract FragmentManager a();

    @Override
    public void a(@NonNull String rationale, @NonNull String positiveButton,
            @NonNull String negativeButton, @StyleRes int theme, int requestCode,
            @NonNull String... perms) {
        // The tag must match the one used when showing, below.
        FragmentManager fm = a();

        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragmentCompat");
        // If the compat rationale dialog is already showing, return, so it is not shown twice.
        if (fragment instanceof h) {
            Log.d(a, "Found existing fragment, not showing rationale.");
            return;
        }

        h
            .a(rationale, positiveButton, negativeButton, theme, requestCode,
                perms).a(fm, "RationaleDialogFragmentCompat");
    }
}
