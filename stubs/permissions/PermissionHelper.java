// Replacement for AndroidX core's permission helpers, which no registry here serves: only the
// members the app calls, handing on to the framework.
package permissions;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    /** 0 when the permission is granted to this process, else -1. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // API 23 and up only, unlike ActivityCompat.
        activity.requestPermissions(permissions, requestCode);
    }
}
