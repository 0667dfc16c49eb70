/*
 * Starts the activity once and checks that each of the three channels answers a method through its
 * own handler. Grants and package-manager settings are made beforehand, so each expected value
 * comes from the app reading them. A known method sent on the wrong channel, an unknown method, or
 * an unknown channel name all answer not implemented.
 */
package ai.altevel.altevel_call_sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void eachChannelAnswersThroughItsOwnHandler() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Lets canRequestInstall answer true through the update channel.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // No permission was ever taken for this tree URI, so the answer is false.
        assertEquals("success: false", DartSide.send(activity, activity.safDir, "hasPermission", "treeUri", "content://x/tree/y").toString());
        assertEquals("success: true", DartSide.send(activity, activity.phoneDir, "hasCallLogPermission").toString());
        assertEquals("success: true", DartSide.send(activity, activity.updateDir, "canRequestInstall").toString());

        // A method is served only on its own channel; an unknown method or channel is not served.
        assertEquals("not implemented", DartSide.send(activity, activity.phoneDir, "canRequestInstall").toString());
        assertEquals("not implemented", DartSide.send(activity, activity.safDir, "unknown").toString());
        assertEquals("not implemented", DartSide.send(activity, "altevel/unknown", "hasPermission").toString());
    }
}
