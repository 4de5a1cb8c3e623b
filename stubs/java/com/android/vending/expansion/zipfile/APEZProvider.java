// Stand-in for Google's APK expansion zip library (not served here): a content provider that serves
// the entries of the expansion zip set by setAPKZipFile, content://<authority>/<entry>, as file
// descriptors (stored entries only, as on a device).
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

public abstract class APEZProvider extends ContentProvider {
	private static ZipResourceFile apkZipFile;

	public abstract String getAuthority();

	public static void setAPKZipFile(ZipResourceFile zipFile) {
		apkZipFile = zipFile;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getEncodedPath();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		AssetFileDescriptor afd = apkZipFile == null ? null : apkZipFile.getAssetFileDescriptor(path);
		if (afd == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return afd;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/asset";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
