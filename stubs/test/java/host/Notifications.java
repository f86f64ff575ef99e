/*
 * STAND-IN for the companion app's notification provider (content://com.miko/notificationupdate):
 * the app puts its package, its label and the message in the query's projection; the provider
 * keeps each message, in order, as the notification it shows, and notes a query made on the main thread.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notifications extends ContentProvider {

    /** The messages shown, in order. */
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    /** Whether any query came on the main thread, which it would block. */
    public static volatile boolean queriedOnMainThread;

    /** Installs the provider on the phone, showing nothing yet. */
    public static void install() {
        shown.clear();
        queriedOnMainThread = false;
        Robolectric.setupContentProvider(Notifications.class, "com.miko");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        shown.add(projection[2]);
        queriedOnMainThread |= Looper.getMainLooper().isCurrentThread();
        // Every query gets a null cursor, so the app's ContentResolver.query receives null, never
        // rows.
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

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
