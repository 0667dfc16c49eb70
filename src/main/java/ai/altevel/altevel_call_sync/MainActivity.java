/*
 * Backs three method channels, named by the path fields, with helpers those handlers can call:
 * copying or hashing a content URI, reading document metadata, walking a chosen folder tree for
 * audio files, matching the call-log row nearest a timestamp, turning a contact name into a phone
 * number, and starting an APK install through a FileProvider content URI. Folder picks and
 * permission requests finish later: a sink stored in pendingFolderCallback or
 * pendingPermissionCallback is taken and cleared when the result with the matching request code
 * arrives. A single-thread executor and a main-looper handler are kept as shared fields.
 */
package ai.altevel.altevel_call_sync;

import channel.ResultSink;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.bridge.HexByteFormatter;
import app.bridge.MethodCallHandler;

import embedding.ComponentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import paths.ProviderRoots;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivity extends ComponentActivity {
   /**
    * Channel name for the folder-picker handler (kind 0 in configureFlutterEngine).
    */
   public final String safDir = "altevel/saf";
   public final String phoneDir = "altevel/phone";
   public final String updateDir = "altevel/update";
   /**
    * onActivityResult answers pendingFolderCallback only for this code and passes every other code
    * to the superclass.
    */
   public final int folderRequestCode = 4211;
   /**
    * onRequestPermissionsResult answers pendingPermissionCallback only for this code; any other
    * code goes to the superclass.
    */
   public final int permissionRequestCode = 4212;
   /**
    * One worker thread, so tasks submitted here run one at a time, in the order they were
    * submitted.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Posts work back to the main thread.
    */
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Read and set to null as soon as a folder result arrives, so each sink is answered at most
    * once.
    */
   public ResultSink pendingFolderCallback;
   public ResultSink pendingPermissionCallback;
   /**
    * Fallback test in collectAudioFiles, used when a document's MIME type does not start with
    * "audio/"; entries are lowercase without a dot.
    */
   public final Set<String> audioExtensions = ArraysKt.toSet(new String[]{"mp3", "m4a", "3gp", "3gpp", "amr", "wav", "ogg", "aac", "mp4", "opus"});

   /** The start: one handler per channel, kind 0 folders, 1 call log and contacts, 2 updates. */
   @Override
   public void configureFlutterEngine() {
      this.setMethodCallHandler(this.safDir, new MethodCallHandler(this, 0));
      this.setMethodCallHandler(this.phoneDir, new MethodCallHandler(this, 1));
      this.setMethodCallHandler(this.updateDir, new MethodCallHandler(this, 2));
   }

   public final String copyUriToCache(Uri sourceUri, String fileName) throws IOException {
      File cacheDir = new File(this.getCacheDir(), "callsync");
      if (!cacheDir.exists()) {
         cacheDir.mkdirs();
      }

      // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "call
      // rec#1.m4a" becomes "call_rec_1.m4a".
      Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
      Matcher matcher = pattern.matcher(fileName);
      String safeName = matcher.replaceAll("_");
      // The millisecond prefix keeps repeated copies of the same name from overwriting each other,
      // unless two copies start in the same millisecond.
      File targetFile = new File(cacheDir, System.currentTimeMillis() + "_" + safeName);
      InputStream input = this.getContentResolver().openInputStream(sourceUri);
      Throwable inputFailure = null;

      try {
         // openInputStream can return null, and a null stream is reported as
         // IllegalArgumentException.
         if (input == null) {
            throw new IllegalArgumentException("Cannot open " + sourceUri);
         }

         FileOutputStream output = new FileOutputStream(targetFile);
         Throwable outputFailure = null;

         try {
            // Copies in 128 KiB chunks.
            byte[] buffer = new byte[131072];

            while(true) {
               int bytesRead = input.read(buffer);
               // A count of zero or less ends the copy; read returns -1 at end of stream.
               if (bytesRead <= 0) {
                  output.flush();
                  break;
               }

               output.write(buffer, 0, bytesRead);
            }
         } catch (Throwable e) {
            outputFailure = e;
            throw e;
         } finally {
            // Closes the output even on failure; if a copy error is already pending, a close error
            // is attached to it rather than replacing it.
            CloseableKt.closeFinally(output, outputFailure);
         }
      } catch (Throwable e) {
         inputFailure = e;
         throw e;
      } finally {
         CloseableKt.closeFinally(input, inputFailure);
      }

      // The caller gets the absolute path of the new file in the app cache's "callsync" folder.
      return targetFile.getAbsolutePath();
   }

   /**
    * Throws IllegalArgumentException if the file is missing, cannot be canonicalised or lies under
    * no configured root; otherwise starts the package installer.
    */
   public final void installApk(File file) {
      if (!file.exists()) {
         throw new IllegalArgumentException("APK not found: " + file.getAbsolutePath());
      } else {
         // Loads the roots and authority configured for this app's "<package>.fileprovider"
         // authority.
         ProviderRoots provider = FileProvider.getPathStrategy(this, this.getPackageName() + ".fileprovider");
         String filePath;

         try {
            // The canonical path resolves symlinks and "..", so the root prefix checks below
            // compare real locations.
            filePath = file.getCanonicalPath();
         } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
         }

         // Pick the configured root with the longest path that contains the file.
         Map.Entry<String, File> foundInfo = null;
         for (Map.Entry<String, File> candidate : provider.roots.entrySet()) {
            String candidatePath = candidate.getValue().getPath();
            if (ProviderRoots.isUnderRoot(filePath, candidatePath)
                  && (foundInfo == null || candidatePath.length() > foundInfo.getValue().getPath().length())) {
               foundInfo = candidate;
            }
         }

         if (foundInfo == null) {
            throw new IllegalArgumentException(Intrinsics.stringPlus("Failed to find configured root that contains ", filePath));
         } else {
            String rootPath = foundInfo.getValue().getPath();
            String relativePath;
            // Drops the root and its separator, so root "/data/user/0/pkg/cache" and file
            // "/data/user/0/pkg/cache/update/app.apk" give "update/app.apk"; a root ending in "/"
            // needs no extra character skipped.
            if (rootPath.endsWith("/")) {
               relativePath = filePath.substring(rootPath.length());
            } else {
               relativePath = filePath.substring(rootPath.length() + 1);
            }

            // The root name is encoded whole, but the relative path keeps its slashes, giving a
            // path such as "cache/update/app.apk" under the provider authority.
            String encodedPath = Uri.encode(foundInfo.getKey()) + "/" + Uri.encode(relativePath, "/");
            Uri uri = (new Uri.Builder()).scheme("content").authority(provider.authority).encodedPath(encodedPath).build();
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open this content URI; NEW_TASK starts it in its
            // own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
         }
      }
   }

   /**
    * Returns the best-scoring call-log row in the window as number, name, type and date, or null
    * when no row has a number or the query yields no cursor.
    */
   public final Map<String, Object> queryCallLog(long phoneTimestampMs, long windowMs, String direction) throws IOException {
      // The window spans both sides, so timestamp 1,000,000 with window 60,000 searches 940,000
      // through 1,060,000 inclusive.
      long from = phoneTimestampMs - windowMs;
      long to = phoneTimestampMs + windowMs;
      String normalizedDirection;
      if (direction != null) {
         normalizedDirection = direction.toLowerCase(Locale.ROOT);
      } else {
         normalizedDirection = null;
      }

      // Case does not matter ("Inbound" works); null or any other value sets no type preference.
      Integer requiredCallType = Objects.equals(normalizedDirection, "inbound") ? Integer.valueOf(CallLog.Calls.INCOMING_TYPE) : (Objects.equals(normalizedDirection, "outbound") ? Integer.valueOf(CallLog.Calls.OUTGOING_TYPE) : null);
      String[] projection = new String[]{"number", "name", "type", "date"};
      // Rows come newest first, and since only a strictly lower score replaces the best, a tie
      // keeps the newer row.
      Cursor cursor = this.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, "date BETWEEN ? AND ?", new String[]{String.valueOf(from), String.valueOf(to)}, "date DESC");
      if (cursor == null) {
         return null;
      } else {
         Throwable failure = null;

         Map result;
         try {
            Cursor c = cursor;
            int numberIdx = c.getColumnIndex("number");
            int nameIdx = c.getColumnIndex("name");
            int typeIdx = c.getColumnIndex("type");
            int dateIdx = c.getColumnIndex("date");
            // Holds the lowest score found so far, not a raw time difference.
            long bestDelta = Long.MAX_VALUE;
            Map bestRow = null;

            while(c.moveToNext()) {
               String num = numberIdx >= 0 ? c.getString(numberIdx) : null;
               // Rows whose number is null or blank are skipped and can never be returned.
               if (num != null && !StringsKt.isBlank(num)) {
                  // A missing type column gives -1, which counts as the wrong direction whenever
                  // one is required; a missing date column gives 0.
                  int type = typeIdx >= 0 ? c.getInt(typeIdx) : -1;
                  long rowDate = dateIdx >= 0 ? c.getLong(dateIdx) : 0L;
                  long delta = Math.abs(rowDate - phoneTimestampMs);
                  // Calls in the wrong direction are penalised by the whole window.
                  long score = delta + (requiredCallType != null && type != requiredCallType.intValue() ? windowMs : 0L);
                  if (score < bestDelta) {
                     Pair[] entries = new Pair[]{new Pair("number", num), new Pair("name", nameIdx >= 0 ? c.getString(nameIdx) : null), new Pair("type", type), new Pair("date", rowDate)};
                     bestRow = MapsKt.mapOf(entries);
                     bestDelta = score;
                  }
               }
            }

            result = bestRow;
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(cursor, failure);
         }

         return result;
      }
   }

   /**
    * Returns the number and the caller's own contactName, or null when no contact, or more than
    * one, matches.
    */
   public final Map<String, String> lookupContactNumber(String contactName) throws IOException {
      // Both sides are trimmed and lowercased, so "  Ann Lee " matches the display name "ann lee"
      // exactly; partial names do not match.
      String normalized = StringsKt.trim(contactName).toString().toLowerCase(Locale.ROOT);
      ArrayList<Long> contactIds = new ArrayList<>();
      // No selection is passed, so every contact is read and compared in code.
      Cursor cursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, null, null, null);
      Map result;
      if (cursor != null) {
         Throwable failure = null;

         try {
            Cursor c = cursor;
            int idIdx = c.getColumnIndex("_id");
            int nameIdx = c.getColumnIndex("display_name");

            while(c.moveToNext()) {
               String display = nameIdx >= 0 ? c.getString(nameIdx) : null;
               if (display != null) {
                  String normalizedDisplay = StringsKt.trim(display).toString().toLowerCase(Locale.ROOT);
                  if (normalizedDisplay.equals(normalized) && idIdx >= 0) {
                     contactIds.add(Long.valueOf(c.getLong(idIdx)));
                  }
               }
            }
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(cursor, failure);
         }
      }

      // Only a single matching contact is resolved to a phone number.
      if (contactIds.size() == 1) {
         // Zero matches and duplicate display names both fall through to null.
         String contactId = String.valueOf(contactIds.get(0).longValue());
         // data1 is the phone number and data2 its type for this contact's phone rows.
         Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1", "data2"}, "contact_id=?", new String[]{contactId}, null);
         String fallback = null;
         String mobile = null;
         if (phones != null) {
            Throwable phonesFailure = null;

            try {
               Cursor p = phones;
               int phoneIdx = p.getColumnIndex("data1");
               int typeIdx = p.getColumnIndex("data2");

               while(p.moveToNext()) {
                  String pn = phoneIdx >= 0 ? p.getString(phoneIdx) : null;
                  if (pn != null && !StringsKt.isBlank(pn)) {
                     int type = typeIdx >= 0 ? p.getInt(typeIdx) : -1;
                     // Keeps the first non-blank number in case no mobile entry exists.
                     if (fallback == null) {
                        fallback = pn;
                     }

                     // Type 2 is a mobile number, which is preferred.
                     if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        mobile = pn;
                        break;
                     }
                  }
               }
            } catch (Throwable e) {
               phonesFailure = e;
               throw e;
            } finally {
               CloseableKt.closeFinally(phones, phonesFailure);
            }
         }

         // A mobile number wins; otherwise the first usable number; if neither exists the whole
         // result is null.
         String selected = mobile != null ? mobile : fallback;
         result = selected != null ? MapsKt.mapOf(new Pair[]{new Pair("number", selected), new Pair("name", contactName)}) : null;
      } else {
         result = null;
      }

      return result;
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode != this.folderRequestCode) {
         super.onActivityResult(requestCode, resultCode, data);
      } else {
         // The sink is taken and cleared before any branch, so a late or repeated result cannot
         // answer it twice.
         ResultSink callback = this.pendingFolderCallback;
         this.pendingFolderCallback = null;
         // Cancelling the picker, or a result without a URI, answers the sink with null rather
         // than an error.
         if (resultCode == RESULT_OK && (data != null ? data.getData() : null) != null) {
            Uri treeUri = data.getData();
            Objects.requireNonNull(treeUri);

            try {
               // Persisting read access keeps the tree usable after restarts; if that fails, the
               // caller gets "persist_failed" and nothing else.
               this.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
               if (callback != null) {
                  callback.error("persist_failed", "Could not persist folder permission: " + e.getMessage(), null);
               }

               return;
            }

            if (callback != null) {
               String rawId;
               try {
                  // If the tree id cannot be read, the URI's last path segment, or "" when there
                  // is none, stands in for it.
                  rawId = DocumentsContract.getTreeDocumentId(treeUri);
               } catch (Exception e) {
                  String lastSegment = treeUri.getLastPathSegment();
                  if (lastSegment == null) {
                     lastSegment = "";
                  }

                  rawId = lastSegment;
               }

               Objects.requireNonNull(rawId);
               // The label is the text after the last ':' of the id, so "primary:Recordings" gives
               // "Recordings"; an id without ':' is used whole.
               Pair[] entries = new Pair[]{new Pair("treeUri", treeUri.toString()), new Pair("label", StringsKt.substringAfterLast(rawId, ':', rawId))};
               callback.success(MapsKt.mapOf(entries));
            }

         } else {
            if (callback != null) {
               callback.success(null);
            }

         }
      }
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != this.permissionRequestCode) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } else {
         ResultSink callback = this.pendingPermissionCallback;
         this.pendingPermissionCallback = null;
         boolean granted = false;

         // One granted entry is enough to report true; an empty array, as when the request is
         // interrupted, reports false.
         for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
               granted = true;
               break;
            }
         }

         if (callback != null) {
            callback.success(granted);
         }
      }
   }

   /**
    * Streams the whole document in 64 KiB chunks, so large files are never held in memory.
    */
   public final String computeSha256(Uri uri) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      InputStream input = this.getContentResolver().openInputStream(uri);
      Throwable failure = null;

      try {
         if (input == null) {
            throw new IllegalArgumentException("Cannot open " + uri);
         }

         byte[] buffer = new byte[65536];

         while(true) {
            int bytesRead = input.read(buffer);
            if (bytesRead <= 0) {
               break;
            }

            digest.update(buffer, 0, bytesRead);
         }
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         CloseableKt.closeFinally(input, failure);
      }

      byte[] hash = digest.digest();
      // Joins the formatted bytes with no separator, prefix or suffix; the limit of -1 means no
      // truncation, so "..." is never added.
      return ArraysKt.joinToString(hash, "", "", "", -1, "...", new HexByteFormatter());
   }

   /**
    * Returns name, MIME type, size and last-modified for the first row, or null when the query
    * gives no cursor or no rows.
    */
   public final Map<String, Object> queryDocumentMetadata(Uri uri) throws IOException {
      String[] projection = new String[]{"_display_name", "mime_type", "_size", "last_modified"};
      Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
      if (cursor == null) {
         return null;
      } else {
         Throwable failure = null;

         Map result;
         try {
            Cursor c = cursor;
            if (!c.moveToFirst()) {
               // Returning here still runs the finally block, so the cursor is closed.
               return null;
            }

            // Columns are read by position in projection order; null size or date becomes 0.
            Pair[] entries = new Pair[]{new Pair("uri", uri.toString()), new Pair("name", c.getString(0)), new Pair("mimeType", c.getString(1)), new Pair("size", c.isNull(2) ? 0L : c.getLong(2)), new Pair("lastModified", c.isNull(3) ? 0L : c.getLong(3))};
            result = MapsKt.mapOf(entries);
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(cursor, failure);
         }

         return result;
      }
   }

   /**
    * Appends audio entries to the shared results list; each level of subfolder raises depth by one
    * from the value the caller starts with.
    */
   public final void collectAudioFiles(Uri treeUri, String parentId, ArrayList<Map<String, Object>> results, int depth) throws IOException {
      // Recursion stops below three levels of subfolders.
      if (depth <= 3) {
         // Builds the child listing URI under the granted tree, so every child and later document
         // URI stays within that grant.
         Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
         String[] projection = new String[]{"document_id", "_display_name", "mime_type", "_size", "last_modified"};
         ArrayList<String> subDirs = new ArrayList<>();
         Cursor cursor = this.getContentResolver().query(children, projection, null, null, null);
         if (cursor != null) {
            Throwable failure = null;

            try {
               Cursor c = cursor;

               while(true) {
                  if (!c.moveToNext()) {
                     break;
                  }

                  // Rows without an id or display name are skipped.
                  String docId = c.getString(0);
                  if (docId != null) {
                     String displayName = c.getString(1);
                     if (displayName != null) {
                        String mimeType = c.getString(2);
                        if (Objects.equals(mimeType, "vnd.android.document/directory")) {
                           // Folders are only collected here and walked after this cursor closes,
                           // so just one cursor is open at a time.
                           subDirs.add(docId);
                        } else {
                           boolean isAudio;
                           if (mimeType != null && mimeType.startsWith("audio/")) {
                              isAudio = true;
                           } else {
                              // A name without a dot gives "", which matches no extension, so such
                              // a file counts only with an audio MIME type.
                              String ext = StringsKt.substringAfterLast(displayName, '.', "").toLowerCase(Locale.ROOT);
                              isAudio = this.audioExtensions.contains(ext);
                           }

                           if (isAudio) {
                              // Builds the entry's URI under the tree so it can be opened later
                              // with the persisted tree permission.
                              String fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString();
                              Map fileEntry = MapsKt.mapOf(new Pair[]{new Pair("uri", fileUri), new Pair("name", displayName), new Pair("mimeType", mimeType), new Pair("size", c.isNull(3) ? 0L : c.getLong(3)), new Pair("lastModified", c.isNull(4) ? 0L : c.getLong(4))});
                              results.add(fileEntry);
                           }
                        }
                     }
                  }
               }
            } catch (Throwable e) {
               failure = e;
               throw e;
            } finally {
               CloseableKt.closeFinally(cursor, failure);
            }
         }

         Iterator<String> iterator = subDirs.iterator();

         while(iterator.hasNext()) {
            String subDirId = iterator.next();
            // Subfolders are walked in listing order, so their files come after this folder's own
            // files in results.
            this.collectAudioFiles(treeUri, subDirId, results, depth + 1);
         }
      }

   }

   public static final int $stable;

   static {
      $stable = 0;
   }
}
