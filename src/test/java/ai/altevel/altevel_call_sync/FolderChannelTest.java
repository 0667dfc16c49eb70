/*
 * Drives the folder channel under Robolectric against a fake documents tree that Documents serves.
 * Each test rebuilds that tree and a fresh activity in start, then sends calls through DartSide,
 * which waits for the worker and the main looper so every reply is recorded before it is checked.
 * Calls that open the folder picker stay unanswered until the test feeds a result back to the
 * activity. Failures come back as error codes in the reply text rather than as exceptions.
 */
package ai.altevel.altevel_call_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderChannelTest {
    /**
     * Registered for Documents in start, so every URI built from this authority reaches that
     * provider.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String DIR = DocumentsContract.Document.MIME_TYPE_DIR;

    /** The phone's documents tree: id to {parent id, name, MIME type, content}. */
    public static class Documents extends DeviceProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The map keeps insertion
         * order, so rows come out in the order they were put.
         */
        static final Map<String, String[]> rows = new LinkedHashMap<>();
        /**
         * Same order as the columns array built in query; indexOf turns each projected column name
         * into its position there.
         */
        static final List<String> COLUMNS = List.of("document_id", "_display_name", "mime_type", "_size", "last_modified");

        static void put(String id, String parent, String mimeType, String content) {
            // The name is the text after the last slash. "primary:Rec/1/2/3/deep.AMR" gives
            // "deep.AMR", and "primary:Rec", which has no slash, keeps the whole id.
            rows.put(id, new String[]{parent, id.substring(id.lastIndexOf('/') + 1), mimeType, content});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            // A children URI lists the rows whose parent is the id; any other URI answers just the
            // one row keyed by that id.
            boolean children = uri.getPath().endsWith("/children");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<String, String[]> row : rows.entrySet()) {
                String[] d = row.getValue();
                if (children ? id.equals(d[0]) : id.equals(row.getKey())) {
                    // The size is the content's length, so a.mp3 with "abc" reports 3; every row
                    // reports last_modified 1000.
                    Object[] columns = {row.getKey(), d[1], d[2], (long) d[3].length(), 1000L};
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = columns[COLUMNS.indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id missing from rows throws FileNotFoundException, which the hash and copy tests
            // rely on when they use missing.
            String[] d = rows.get(DocumentsContract.getDocumentId(uri));
            if (d == null) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                // Each open writes the content to a fresh temp file and serves it read-only.
                File file = File.createTempFile("doc", null);
                Files.write(file.toPath(), d[3].getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    MainActivity activity;
    /**
     * song names a.mp3 inside the Rec tree; missing uses the same tree but an id that start never
     * puts.
     */
    final Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Rec");
    final String song = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Rec/a.mp3").toString();
    final String missing = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Rec/gone.mp3").toString();

    @Before
    public void start() {
        // Cleared first because rows is static and would otherwise carry rows over from the
        // previous test.
        Documents.rows.clear();
        Documents.put("primary:Rec", "", DIR, "");
        Documents.put("primary:Rec/a.mp3", "primary:Rec", "audio/mpeg", "abc");
        // b.m4a has a generic MIME type and deep.AMR has none, so only their extensions mark them
        // as audio. notes.txt is neither and is left out.
        Documents.put("primary:Rec/b.m4a", "primary:Rec", "application/octet-stream", "bb");
        Documents.put("primary:Rec/notes.txt", "primary:Rec", "text/plain", "no");
        Documents.put("primary:Rec/1", "primary:Rec", DIR, "");
        Documents.put("primary:Rec/1/2", "primary:Rec/1", DIR, "");
        Documents.put("primary:Rec/1/2/3", "primary:Rec/1/2", DIR, "");
        Documents.put("primary:Rec/1/2/3/deep.AMR", "primary:Rec/1/2/3", null, "d");
        Documents.put("primary:Rec/1/2/3/4", "primary:Rec/1/2/3", DIR, "");
        // deeper.wav sits four folders below Rec and is expected to stay out of the listing;
        // deep.AMR, three folders down, is included.
        Documents.put("primary:Rec/1/2/3/4/deeper.wav", "primary:Rec/1/2/3/4", "audio/wav", "e");
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    DartSide send(String method, Object... keyValues) throws Exception {
        return DartSide.send(activity, activity.safDir, method, keyValues);
    }

    @Test
    public void pickFolderPersistsTheChosenTreeUntilReleased() throws Exception {
        // The first call waits for the picker, so a second call made meanwhile is refused with
        // busy.
        DartSide picked = send("pickFolder");
        assertEquals("no reply yet", picked.toString());
        assertTrue(send("pickFolder").toString().startsWith("error: busy"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Runs the reply the activity posted after receiving the picker result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success: {treeUri=" + tree + ", label=Rec}", picked.toString());
        assertEquals("success: true", send("hasPermission", "treeUri", tree.toString()).toString());

        assertEquals("success: true", send("releasePermission", "treeUri", tree.toString()).toString());
        assertEquals("success: false", send("hasPermission", "treeUri", tree.toString()).toString());

        DartSide cancelled = send("pickFolder");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker answers null rather than an error.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("success: null", cancelled.toString());
    }

    @Test
    public void listFilesFindsAudioByTypeOrExtensionDownToThreeLevels() throws Exception {
        DartSide listed = send("listFiles", "treeUri", tree.toString());
        List<String> names = new ArrayList<>();
        for (Object entry : (List<?>) listed.value) {
            names.add((String) ((Map<?, ?>) entry).get("name"));
        }
        assertEquals(List.of("a.mp3", "b.m4a", "deep.AMR"), names);
        assertEquals("{uri=" + song + ", name=a.mp3, mimeType=audio/mpeg, size=3, lastModified=1000}",
                ((List<?>) listed.value).get(0).toString());

        // Without treeUri the call fails with bad_args before any listing starts.
        assertTrue(send("listFiles").toString().startsWith("error: bad_args"));
        // Removing the tree part turns song into a plain document URI, and listing it answers
        // list_failed.
        assertTrue(send("listFiles", "treeUri", song.replace("/tree/primary%3ARec", "")).toString().startsWith("error: list_failed"));
    }

    @Test
    public void statAnswersTheDocumentsMetadata() throws Exception {
        assertEquals("success: {uri=" + song + ", name=a.mp3, mimeType=audio/mpeg, size=3, lastModified=1000}",
                send("stat", "uri", song).toString());
    }

    @Test
    public void sha256HashesTheDocumentsBytes() throws Exception {
        // The expected digest is fixed, and song serves the content that start put for a.mp3.
        assertEquals("success: ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", send("sha256", "uri", song).toString());
        assertTrue(send("sha256", "uri", missing).toString().startsWith("error: hash_failed"));
    }

    @Test
    public void copyToCacheCopiesUnderASafeName() throws Exception {
        // The slash and the space in the requested name both become underscores, and the copy's
        // name carries a prefix ahead of them.
        DartSide copied = send("copyToCache", "uri", song, "fileName", "a/b c.mp3");
        File copy = new File((String) copied.value);
        assertEquals(new File(activity.getCacheDir(), "callsync"), copy.getParentFile());
        assertTrue(copy.getName().endsWith("_a_b_c.mp3"));
        assertEquals("abc", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // The provider's FileNotFoundException reaches CopyToCacheTask's catch and comes back as
        // copy_failed.
        assertTrue(send("copyToCache", "uri", missing).toString().startsWith("error: copy_failed"));
        assertTrue(send("copyToCache", "fileName", "x.mp3").toString().startsWith("error: bad_args"));
    }

    @Test
    public void deleteCacheDeletesOnlyInsideTheCache() throws Exception {
        File cached = new File(activity.getCacheDir(), "x.mp3");
        File kept = new File(activity.getFilesDir(), "x.mp3");
        assertTrue(cached.createNewFile() && kept.createNewFile());
        // deleteCache answers true both for the cached file and for the file it keeps, so only the
        // existence checks show what was removed.
        assertEquals("success: true", send("deleteCache", "path", cached.getAbsolutePath()).toString());
        assertEquals("success: true", send("deleteCache", "path", kept.getAbsolutePath()).toString());
        assertFalse(cached.exists());
        assertTrue(kept.exists());

        // cache_old shares the cache directory's name as a prefix, and cache/../x.mp3 resolves to
        // the cache's parent. Neither file is removed.
        File sibling = new File(activity.getCacheDir().getPath() + "_old", "x.mp3");
        File above = new File(activity.getCacheDir().getParentFile(), "x.mp3");
        assertTrue(sibling.getParentFile().mkdirs() && sibling.createNewFile() && above.createNewFile());
        assertEquals("success: true", send("deleteCache", "path", sibling.getAbsolutePath()).toString());
        assertEquals("success: true", send("deleteCache", "path", activity.getCacheDir() + "/../x.mp3").toString());
        assertTrue(sibling.exists() && above.exists());
    }
}
