package com.draterio.apputils.providers.dataprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObjectManager;

/**
 * Opens the app's database from the definition that onProviderStart() gives. The app declares its
 * subclass in the manifest under the authority getAuthority() names; DbHelper reaches the database
 * through it. The provider's own query, insert, update and delete are not served.
 */
public abstract class DataProvider extends ContentProvider {

	public abstract IDbObjectManager onProviderStart();

	public static String getAuthority(Context context) {
		return context.getPackageName() + ".dataprovider";
	}

	@Override
	public boolean onCreate() {
		DbHelper.open(getContext(), onProviderStart());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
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
