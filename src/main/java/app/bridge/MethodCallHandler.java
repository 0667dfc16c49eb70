/*
 * Answers platform channel calls by method name, with the kind fixed at construction choosing one
 * method group. Cheap checks and argument validation run on the calling thread and answer result
 * at once. Hashing, listing, stat, copying, call log and contact lookups are handed to
 * activity.executor as task objects, which answer result later. pickFolder and requestPermissions
 * park result in a pending field on the activity, and while that field is non-null a second such
 * call fails with busy.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import ai.altevel.altevel_call_sync.MainActivity;

import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dispatch.CallHandler;

import invocation.MethodInvocation;

import permissions.PermissionHelper;

import channel.CopyToCacheTask;
import channel.ResultSink;

/**
 * Dispatches channel calls to the activity: kind 0 handles folder and file
 * access, kind 1 call log and contacts, any other kind APK installation.
 */
public final class MethodCallHandler implements CallHandler {

    /**
     * Never changed after construction, so one instance always serves the same method group.
     */
    public final int kind;

    public final MainActivity activity;

    public MethodCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodInvocation call, ResultSink result) {
        // Shared by hasPermission and the two permission checks; it starts false, so each reports
        // false unless a grant is found.
        boolean granted = false;
        // Every group first checks call with checkNotNullParameter and then reads call.method; a
        // null method or an unknown name answers notImplemented.
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    break;
                } else {
                    // Switches on String.hashCode and then confirms with equals, so a name that
                    // only shares a hash with a known method falls through to notImplemented.
                    switch (method.hashCode()) {
                        case -1803874158:
                            if (method.equals("copyToCache")) {
                                String uriStr = (String) call.argument("uri");
                                String fileName = (String) call.argument("fileName");
                                if (fileName == null) {
                                    fileName = "recording.bin";
                                }
                                if (uriStr != null) {
                                    // CopyToCacheTask gets the activity, the source uri string,
                                    // the target name (recording.bin when none is given) and
                                    // result, and answers result itself from the executor.
                                    activity.executor.execute(new CopyToCacheTask(activity, uriStr, fileName, result, 1));
                                    break;
                                } else {
                                    result.error("bad_args", "uri required", null);
                                    break;
                                }
                            }
                            result.notImplemented();
                            break;
                        case -1247490951:
                            if (method.equals("listFiles")) {
                                String treeUri = (String) call.argument("treeUri");
                                if (treeUri != null) {
                                    // Kind 1 of AsyncLookupTask walks the tree for audio files;
                                    // the list, or list_failed, comes back through the main
                                    // handler.
                                    activity.executor.execute(new AsyncLookupTask(activity, treeUri, result, 1));
                                    break;
                                } else {
                                    result.error("bad_args", "treeUri required", null);
                                    break;
                                }
                            }
                            result.notImplemented();
                            break;
                        case -1148253033:
                            if (method.equals("deleteCache")) {
                                // deleteCache always answers true, whether the path is null,
                                // missing, outside the cache, unresolvable or undeletable, so the
                                // caller cannot learn whether anything was removed.
                                String pathArg = (String) call.argument("path");
                                if (pathArg != null) {
                                    File f = new File(pathArg);
                                    if (f.exists()) {
                                        try {
                                            // getCanonicalPath resolves symbolic links as well as
                                            // dot segments before the prefix check.
                                            String filePath = f.getCanonicalPath();
                                            Intrinsics.checkNotNullExpressionValue(filePath, "getCanonicalPath(...)");
                                            // Example: with the cache at /c/cache, /c/cache/a.m4a
                                            // becomes /c/cache/a.m4a/ and matches the prefix
                                            // /c/cache/, while /c/cache_old/a.m4a becomes
                                            // /c/cache_old/a.m4a/ and does not.
                                            String cachePath = activity.getCacheDir().getCanonicalPath();
                                            Intrinsics.checkNotNullExpressionValue(cachePath, "getCanonicalPath(...)");
                                            // Deletes only when the canonical path is the cache
                                            // directory or lies inside it, so ".." segments and
                                            // sibling folders such as "cache_old" can't reach files
                                            // elsewhere in app storage.
                                            if ((filePath + File.separator).startsWith(cachePath + File.separator)) {
                                                // The cache directory itself also passes the check;
                                                // File.delete removes a directory only when it is
                                                // empty, and the boolean result is ignored.
                                                f.delete();
                                            }
                                        } catch (IOException e) {
                                            // A path that can't be resolved deletes nothing.
                                        }
                                    }
                                }
                                result.success(Boolean.TRUE);
                                break;
                            }
                            result.notImplemented();
                            break;
                        case -903629273:
                            if (method.equals("sha256")) {
                                String hashUri = (String) call.argument("uri");
                                if (hashUri != null) {
                                    // Kind 3 reaches the default branch of AsyncLookupTask, which
                                    // computes the SHA-256 and reports failures as hash_failed.
                                    activity.executor.execute(new AsyncLookupTask(activity, hashUri, result, 3));
                                    break;
                                } else {
                                    result.error("bad_args", "uri required", null);
                                    break;
                                }
                            }
                            result.notImplemented();
                            break;
                        case -639128266:
                            if (method.equals("releasePermission")) {
                                String releasedTreeUri = (String) call.argument("treeUri");
                                if (releasedTreeUri != null) {
                                    try {
                                        // Only the read grant is released, and any exception is
                                        // swallowed. The call answers true regardless, even for a
                                        // null treeUri.
                                        activity.getContentResolver().releasePersistableUriPermission(Uri.parse(releasedTreeUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } catch (Exception e) {
                                    }
                                }
                                result.success(Boolean.TRUE);
                                break;
                            }
                            result.notImplemented();
                            break;
                        case 3540564:
                            if (method.equals("stat")) {
                                String statUri = (String) call.argument("uri");
                                if (statUri != null) {
                                    // Kind 2 runs queryDocumentMetadata on the executor; its
                                    // failures come back as stat_failed.
                                    activity.executor.execute(new AsyncLookupTask(activity, statUri, result, 2));
                                    break;
                                } else {
                                    result.error("bad_args", "uri required", null);
                                    break;
                                }
                            }
                            result.notImplemented();
                            break;
                        case 171850761:
                            if (method.equals("hasPermission")) {
                                String checkedTreeUri = (String) call.argument("treeUri");
                                if (checkedTreeUri != null) {
                                    // Matches by exact string comparison of each persisted URI
                                    // with the argument, so a URI spelled differently, for example
                                    // with other encoding, is not found. Only a grant that
                                    // includes read counts, and an empty list skips the loop and
                                    // leaves granted false.
                                    List<UriPermission> perms = activity.getContentResolver().getPersistedUriPermissions();
                                    Intrinsics.checkNotNullExpressionValue(perms, "getPersistedUriPermissions(...)");
                                    if (!perms.isEmpty()) {
                                        Iterator<UriPermission> it = perms.iterator();
                                        while (true) {
                                            if (!it.hasNext()) {
                                                granted = false;
                                                break;
                                            } else {
                                                UriPermission p = it.next();
                                                if (Intrinsics.areEqual(p.getUri().toString(), checkedTreeUri) && p.isReadPermission()) {
                                                    granted = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    result.success(granted);
                                    break;
                                } else {
                                    // A missing treeUri answers false rather than bad_args.
                                    result.success(false);
                                    break;
                                }
                            } else {
                                result.notImplemented();
                                break;
                            }
                        case 1984179183:
                            if (method.equals("pickFolder")) {
                                // result is not answered here; it is parked in
                                // pendingFolderCallback, and while that is set, later pickFolder
                                // calls get busy instead of overwriting the first caller's sink.
                                if (activity.pendingFolderCallback != null) {
                                    result.error("busy", "A folder picker is already open", null);
                                    break;
                                } else {
                                    activity.pendingFolderCallback = result;
                                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    // The flags ask for a read grant that can be made persistable,
                                    // which is the kind of grant hasPermission and
                                    // releasePermission look for among persisted permissions.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    try {
                                        // startActivityForResult returns at once; the picker's
                                        // answer arrives later under folderRequestCode, so result
                                        // is settled outside this method.
                                        activity.startActivityForResult(intent, activity.folderRequestCode);
                                        break;
                                    } catch (Exception e) {
                                        // Clearing the pending sink on failure stops a missing
                                        // picker from leaving every later pickFolder stuck on
                                        // busy. The exception message goes into the no_picker
                                        // error text.
                                        activity.pendingFolderCallback = null;
                                        result.error("no_picker", "No document picker available: " + e.getMessage(), null);
                                        break;
                                    }
                                }
                            } else {
                                result.notImplemented();
                                break;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                break;
            case 1:
                Intrinsics.checkNotNullParameter(call, "call");
                if (call.method == null) {
                    result.notImplemented();
                    break;
                } else {
                    switch (call.method) {
                        case "hasCallLogPermission":
                            // Only reports the current grant; nothing is requested from the user
                            // here.
                            if (PermissionHelper.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                                granted = true;
                            }
                            result.success(granted);
                            break;
                        case "hasContactsPermission":
                            if (PermissionHelper.checkSelfPermission(activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                                granted = true;
                            }
                            result.success(granted);
                            break;
                        case "lookupCallLog":
                            // Both times arrive as any Number and are widened with longValue. A
                            // missing aroundMillis becomes 0 and a missing windowMillis becomes
                            // 300000 ms, which is five minutes.
                            Number aroundArg = (Number) call.argument("aroundMillis");
                            long aroundMs = (aroundArg == null ? 0 : aroundArg).longValue();
                            Number windowArg = (Number) call.argument("windowMillis");
                            long windowMs = (windowArg == null ? 300000 : windowArg).longValue();
                            String wantedDirection = (String) call.argument("direction");
                            // A zero or negative moment, including a missing one, answers null
                            // without touching the call log; a missing READ_CALL_LOG grant also
                            // answers null rather than an error.
                            if (aroundMs <= 0) {
                                result.success(null);
                                break;
                            } else if (PermissionHelper.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                                // The query runs on the executor with the window and direction
                                // passed unchanged, so a null direction reaches queryCallLog as
                                // null.
                                activity.executor.execute(new CallLogQueryTask(activity, aroundMs, windowMs, wantedDirection, result));
                                break;
                            } else {
                                result.success(null);
                                break;
                            }
                        case "lookupContactPhone":
                            String displayName = (String) call.argument("displayName");
                            String query;
                            if (displayName != null) {
                                // Trimming happens before the length check: " A " becomes "A",
                                // with length 1, and answers null, while "Al" is searched. A null
                                // name becomes empty and also answers null.
                                query = StringsKt.trim(displayName).toString();
                            } else {
                                query = null;
                            }
                            if (query == null) {
                                query = "";
                            }
                            if (query.length() < 2) {
                                result.success(null);
                                break;
                            } else if (PermissionHelper.checkSelfPermission(activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                                // Kind 0 runs lookupContactNumber with the trimmed name; its
                                // failures come back as contacts_failed.
                                activity.executor.execute(new AsyncLookupTask(activity, query, result, 0));
                                break;
                            } else {
                                // Without READ_CONTACTS the lookup answers null instead of an
                                // error.
                                result.success(null);
                                break;
                            }
                        case "requestPermissions":
                            // Both permissions are checked one by one, and only those not yet
                            // granted are requested; when both are held, the call answers true at
                            // once with no prompt.
                            String[] needed = {"android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS"};
                            ArrayList<String> missing = new ArrayList<>();
                            for (int i = 0; i < needed.length; i++) {
                                String permission = needed[i];
                                // If only contacts access is missing, missing holds just
                                // READ_CONTACTS and only that one is requested.
                                if (PermissionHelper.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(permission);
                                }
                            }
                            if (missing.isEmpty()) {
                                result.success(Boolean.TRUE);
                                break;
                            } else if (activity.pendingPermissionCallback != null) {
                                // A second request while one is pending is refused, so the first
                                // caller's parked sink is never overwritten.
                                result.error("busy", "A permission request is already open", null);
                                break;
                            } else {
                                // The sink is parked on the activity instead of being answered
                                // here; it stays pending until the permission outcome is handled.
                                activity.pendingPermissionCallback = result;
                                PermissionHelper.requestPermissions(activity, missing.toArray(new String[0]), activity.permissionRequestCode);
                                break;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(call, "call");
                if (call.method != null) {
                    switch (call.method.hashCode()) {
                        case -1703055564:
                            if (call.method.equals("openInstallSettings")) {
                                try {
                                    // The per-app unknown sources settings screen is opened only
                                    // from Android O; on older versions nothing opens and the call
                                    // still answers null.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                    result.success(null);
                                    break;
                                } catch (Exception e) {
                                    result.error("settings_failed", e.getMessage(), null);
                                    break;
                                }
                            } else {
                                result.notImplemented();
                                break;
                            }
                        case 277871612:
                            if (call.method.equals("canRequestInstall")) {
                                // canRequestPackageInstalls exists only from Android O, so older
                                // versions answer true without asking the package manager.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    result.success(activity.getPackageManager().canRequestPackageInstalls());
                                    break;
                                } else {
                                    result.success(Boolean.TRUE);
                                    break;
                                }
                            } else {
                                result.notImplemented();
                                break;
                            }
                        case 900412033:
                            if (call.method.equals("installApk")) {
                                String path = (String) call.argument("path");
                                // A null or all-whitespace path is rejected. Any other string is
                                // wrapped in a File without checking that it exists, and whatever
                                // installApk throws becomes install_failed.
                                if (path == null || StringsKt.isBlank(path)) {
                                    result.error("bad_args", "path required", null);
                                    break;
                                } else {
                                    try {
                                        activity.installApk(new File(path));
                                        result.success(null);
                                        break;
                                    } catch (Exception e) {
                                        result.error("install_failed", e.getMessage(), null);
                                        break;
                                    }
                                }
                            } else {
                                result.notImplemented();
                                break;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                } else {
                    result.notImplemented();
                    break;
                }
        }
    }
}
