/*
 * Drives the update channel under Robolectric: whether installs may be requested, opening this
 * package's install-sources settings screen, and handing an APK to the installer. The APK test
 * reads the started intent's content URI back through the content resolver, so the FileProvider
 * stub's root resolution and read-only open are exercised along with the activity. A path outside
 * the cache, a missing file, and a blank path each end in an error reply.
 */
package ai.altevel.altevel_call_sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    DartSide send(String method, Object... keyValues) throws Exception {
        return DartSide.send(activity, activity.updateDir, method, keyValues);
    }

    @Test
    public void canRequestInstallAsksThePackageManager() throws Exception {
        // The answer follows whatever the package manager's shadow is set to at each call.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success: true", send("canRequestInstall").toString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("success: false", send("canRequestInstall").toString());
    }

    @Test
    public void openInstallSettingsOpensThisPackagesScreen() throws Exception {
        assertEquals("success: null", send("openInstallSettings").toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals(Uri.parse("package:ai.altevel.altevel_call_sync"), started.getData());
        // The settings screen must start with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installApkHandsTheInstallerAReadableContentUri() throws Exception {
        // The space in the name is kept so the test can check that it is encoded in the content
        // URI.
        File apk = new File(activity.getCacheDir(), "updates/app v2.apk");
        assertTrue(apk.getParentFile().mkdirs());
        byte[] bytes = {80, 75, 3, 4, 42};
        Files.write(apk.toPath(), bytes);

        assertEquals("success: null", send("installApk", "path", apk.getPath()).toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The flags must be exactly the read grant plus a new task, with no others set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // The cache root appears as "cache", followed by the path below the cache directory, with
        // the space encoded as %20.
        assertEquals("content://ai.altevel.altevel_call_sync.fileprovider/cache/updates/app%20v2.apk", started.getData().toString());
        try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
            // Reading through the resolver proves the URI resolves back to the same file and
            // bytes.
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File outside = new File(activity.getFilesDir(), "app.apk");
        Files.write(outside.toPath(), bytes);
        // A file under the files directory has no configured root, and a missing cache file fails
        // too; both answer install_failed, while a blank path is refused earlier with bad_args.
        assertTrue(send("installApk", "path", outside.getPath()).toString().startsWith("error: install_failed"));
        assertTrue(send("installApk", "path", new File(activity.getCacheDir(), "gone.apk").getPath()).toString().startsWith("error: install_failed"));
        assertTrue(send("installApk", "path", " ").toString().startsWith("error: bad_args"));
    }
}
