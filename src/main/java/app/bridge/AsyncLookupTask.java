/*
 * Carries one lookup request from the channel handler to a worker thread. The constructor captures
 * the activity, a string argument and the result sink, and run picks the activity method by kind.
 * Each outcome is wrapped in a small Runnable (MapResultTask, ListResultTask, StringResultTask or
 * ErrorResultTask) and posted to activity.mainHandler, so the sink is answered on that handler's
 * thread rather than the worker's. The kind passed to ErrorResultTask decides the error code the
 * caller sees.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import ai.altevel.altevel_call_sync.MainActivity;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.Map;

import channel.ListResultTask;
import channel.ResultSink;

/**
 * Runs one of the activity's lookups on a worker thread and posts the result
 * (or the failure) back through the activity's main-thread handler.
 */
public final class AsyncLookupTask implements Runnable {

    /**
     * Selects the lookup: 0 is a contact number by name, 1 an audio file listing under a tree URI,
     * 2 document metadata, and any other value the SHA-256 of a document. MethodCallHandler passes
     * 3 for the hash.
     */
    public final int kind;

    public final MainActivity activity;
    /**
     * A contact name for kind 0 and a URI string for every other kind.
     */
    public final String arg;
    public final ResultSink callback;

    public AsyncLookupTask(MainActivity activity, String arg, ResultSink callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg = arg;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ResultSink callback = this.callback;
        String arg = this.arg;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                try {
                    Map map = activity.lookupContactNumber(arg);
                    activity.mainHandler.post(new MapResultTask(callback, map, 1));
                } catch (Exception e) {
                    // Each catch pairs its lookup with an ErrorResultTask kind. Here 3 gives
                    // contacts_failed; below, the listing uses 2 (list_failed), stat uses 4
                    // (stat_failed) and the hash uses 1 (hash_failed).
                    activity.mainHandler.post(new ErrorResultTask(callback, e, 3));
                }
                break;
            case 1:
                try {
                    Uri uri = Uri.parse(arg);
                    Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                    ArrayList files = new ArrayList();
                    // getTreeDocumentId throws for a URI that is not a document tree, and the
                    // catch below turns that into list_failed.
                    String treeId = DocumentsContract.getTreeDocumentId(uri);
                    Intrinsics.checkNotNullExpressionValue(treeId, "getTreeDocumentId(...)");
                    // Fills files with the audio files under the tree, starting at depth 0.
                    activity.collectAudioFiles(uri, treeId, files, 0);
                    activity.mainHandler.post(new ListResultTask(8, callback, files));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorResultTask(callback, e, 2));
                }
                break;
            case 2:
                try {
                    Uri statUri = Uri.parse(arg);
                    Intrinsics.checkNotNullExpressionValue(statUri, "parse(...)");
                    Map meta = activity.queryDocumentMetadata(statUri);
                    activity.mainHandler.post(new MapResultTask(callback, meta, 2));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorResultTask(callback, e, 4));
                }
                break;
            default:
                try {
                    Uri hashUri = Uri.parse(arg);
                    Intrinsics.checkNotNullExpressionValue(hashUri, "parse(...)");
                    String hash = activity.computeSha256(hashUri);
                    activity.mainHandler.post(new StringResultTask(callback, hash, 0));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorResultTask(callback, e, 1));
                }
                break;
        }
    }
}
