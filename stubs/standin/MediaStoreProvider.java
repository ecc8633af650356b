// Stand-in for the device's media store (authority "media"), which Robolectric lacks: it keeps the "_data"
// (file path) of each picture inserted and answers it for content://media/external/images/media/N.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final Uri IMAGES = Uri.parse("content://media/external/images/media");
	private final List<String> paths = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString("_data"));
		return ContentUris.withAppendedId(IMAGES, paths.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored here: the cursor always has just the
		// "_data" column, whereas Android's media store honours the projection.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
		int n = (int) ContentUris.parseId(uri);
		if (n >= 1 && n <= paths.size()) cursor.addRow(new Object[] {paths.get(n - 1)});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
