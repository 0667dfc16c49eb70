package ai.altevel.altevel_call_sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** The read-only part of the device's own providers that the tests play; each serves query itself. */
public abstract class DeviceProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are ignored: insert gives null, while delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
