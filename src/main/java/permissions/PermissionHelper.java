package permissions;

import android.content.Context;

import permissions.dispatcher.PermissionUtils;

/** Runtime permission checks, on PermissionsDispatcher's PermissionUtils. */
public class PermissionHelper {

    public static boolean hasPermissions(Context context, String... permissions) {
        return PermissionUtils.hasSelfPermissions(context, permissions);
    }

    /** True when every result of a request is a grant (an empty, cancelled request is not). */
    public static boolean verifyGrantResults(int... grantResults) {
        return PermissionUtils.verifyPermissions(grantResults);
    }
}
