// Stands in for the device's SMS inbox (content://sms/inbox): a plain in-memory list of messages, newest
// first, with the address and body columns.
package com.prinenor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsInboxProvider extends ContentProvider {
	private final List<String[]> messages = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "address", "body" });
		for (int i = messages.size() - 1; i >= 0; i--) {
			cursor.addRow(new Object[] { i + 1, messages.get(i)[0], messages.get(i)[1] });
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		messages.add(new String[] { values.getAsString("address"), values.getAsString("body") });
		return Uri.withAppendedPath(uri, String.valueOf(messages.size()));
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/sms";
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
