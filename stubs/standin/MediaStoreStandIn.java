/*
 * Unlike the platform's MediaStore, insert adds no row and returns the given uri with the file
 * path as a query parameter, and query always gives null.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MediaStore (authority "media"), which Robolectric lacks: an inserted
 * file is written under target/device-storage/RELATIVE_PATH/DISPLAY_NAME.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final File ROOT = new File("target/device-storage");

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(new File(ROOT, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        return uri.buildUpon().appendQueryParameter("file", file.getAbsolutePath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getQueryParameter("file")), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
