/*
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), whose one release on Maven Central
 * needs AndroidX, which isn't served there; built on ActivityCompat/ContextCompat. The library's
 * own helpers helper.BaseFrameworkPermissionsHelper and helper.BaseSupportPermissionsHelper are in
 * the app's tree; the stand-in supplies what they extend and show. A PermissionRequest is what
 * EasyPermissions.requestPermissions asks for: the permissions, the request code, and the rationale
 * dialog's text and theme. Builder: setRationale(String) sets the rationale, setTheme(int) the
 * dialog theme.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import java.util.Arrays;

import pub.devrel.easypermissions.helper.PermissionHelper;

public final class PermissionRequest {

    private final PermissionHelper<?> helper;
    private final String[] perms;
    private final int requestCode;
    private final String rationale;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final int theme;

    private PermissionRequest(PermissionHelper<?> helper, String[] perms, int requestCode, String rationale,
            String positiveButtonText, String negativeButtonText, int theme) {
        this.helper = helper;
        this.perms = perms.clone();
        this.requestCode = requestCode;
        this.rationale = rationale;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.theme = theme;
    }

    PermissionHelper<?> getHelper() {
        return helper;
    }

    String[] getPerms() {
        return perms.clone();
    }

    int getRequestCode() {
        return requestCode;
    }

    String getRationale() {
        return rationale;
    }

    String getPositiveButtonText() {
        return positiveButtonText;
    }

    String getNegativeButtonText() {
        return negativeButtonText;
    }

    int getTheme() {
        return theme;
    }

    @Override
    public String toString() {
        return "PermissionRequest{perms=" + Arrays.toString(perms) + ", requestCode=" + requestCode + "}";
    }

    public static final class Builder {

        private final PermissionHelper<?> helper;
        private final int requestCode;
        private final String[] perms;
        private String rationale = "";
        private int theme = -1;

        public Builder(@NonNull Activity activity, int requestCode, @NonNull String... perms) {
            this.helper = PermissionHelper.newInstance(activity);
            this.requestCode = requestCode;
            this.perms = perms;
        }

        /** The rationale shown before the system's request. */
        @NonNull
        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        /** The rationale dialog's theme. */
        @NonNull
        public Builder setTheme(@StyleRes int theme) {
            this.theme = theme;
            return this;
        }

        @NonNull
        public PermissionRequest build() {
            return new PermissionRequest(helper, perms, requestCode, rationale,
                    helper.getContext().getString(android.R.string.ok),
                    helper.getContext().getString(android.R.string.cancel), theme);
        }
    }
}
