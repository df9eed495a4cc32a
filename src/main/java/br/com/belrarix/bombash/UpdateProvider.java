package br.com.belrarix.bombash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public final boolean onCreate() { return true; }
    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Somente leitura.");
        File file = getUpdateFile(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public final String getType(Uri uri) { getUpdateFile(uri); return "application/vnd.android.package-archive"; }
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = getUpdateFile(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{"BelraRix.apk", file.length()});
        return cursor;
    }
    @Override public final Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public final int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    public final File getUpdateFile(Uri uri) {
        if (!"/update.apk".equals(uri.getPath())) throw new SecurityException("Arquivo não permitido.");
        return new File(getContext().getCacheDir(), "update.apk");
    }
}
