// Replacement for AndroidX core's FileProvider, whose published classes lack the member the app
// calls: it reads a provider's roots from its FILE_PROVIDER_PATHS meta-data, and serves the files
// under them read-only as content URIs of the form content://authority/rootName/path.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import paths.ProviderRoots;

public class FileProvider extends ContentProvider {
    private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

    /** The roots configured for the provider declared under authority. */
    public static ProviderRoots getPathStrategy(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider declared for " + authority);
        }
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, PATHS_META_DATA)) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing " + PATHS_META_DATA + " meta-data for " + authority);
            }
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // The app's paths name cache roots only.
                if ("cache-path".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    // Only cache-path tags become roots here; AndroidX's FileProvider also reads
                    // files-path, external-path and the other path tags.
                    roots.put(parser.getAttributeValue(null, "name"), new File(context.getCacheDir(), path == null ? "." : path).getCanonicalFile());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to read " + PATHS_META_DATA + " for " + authority, e);
        }
        return new ProviderRoots(authority, roots);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file the URI names for reading, refusing a root that is not configured and any path leaving its root. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ProviderRoots provider = getPathStrategy(getContext(), uri.getAuthority());
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : provider.roots.get(segments.get(0));
        if (root == null) {
            throw new FileNotFoundException("No configured root for " + uri);
        }
        File file;
        try {
            file = new File(root, String.join("/", segments.subList(1, segments.size()))).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve " + uri);
        }
        if (!ProviderRoots.isUnderRoot(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path leaves its root: " + uri);
        }
        // The mode argument is ignored and the file always opens read-only, whereas AndroidX's
        // FileProvider opens it in the mode asked.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns no cursor in this stub, unlike AndroidX, whose query answers display name and
        // size columns.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while AndroidX's FileProvider deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
