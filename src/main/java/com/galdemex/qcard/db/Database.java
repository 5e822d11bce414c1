/*
 * Thin wrapper that opens one writable SQLite handle through DatabaseHelper when constructed and
 * passes queries, inserts, updates and deletes straight to it. Callers own every returned Cursor
 * and must close it. After close() the methods still act on the same, now closed, handle.
 */
package com.galdemex.qcard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
	private Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public Database(Context context) {
		mDbHelper = null;
		this.mContext = context;
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mContext);
		}
		// Opening a writable database runs DatabaseHelper.onCreate on first use, or onUpgrade when
		// the stored version is older.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		try {
			if (mDb.isOpen())
				mDb.close();
			mDbHelper = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * columnName is pasted into the selection, while value is bound as an argument, and the last
	 * parameter becomes the ORDER BY clause. For example, query("city", "level", "1") selects all
	 * columns where " level=? " with the argument {"1"}.
	 */
	public Cursor query(String tableName,String columnName,String value,String sql)
	{
		return mDb.query(tableName, null, " " + columnName + "=? ", new String[]{value}, null, null, sql);
	}
	public Cursor query(String tableName,String columnName,String value) {
		return mDb.query(tableName, null, " " + columnName + "=? ", new String[]{value}, null, null, null);
	}

	public Cursor query(String tableName) {
		return mDb.query(tableName, null, null, null, null, null, null);
	}
	public Cursor rawQuery(String sql, String[] args)
	{
		return mDb.rawQuery(sql, args);
	}
	public Cursor query(String tableName,String[] columns,String selection,String[] selectionArgs)
	{
		return mDb.query(tableName, columns, selection, selectionArgs, null, null, null);
	}

	public long insert(String tableName, ContentValues values) {
		return mDb.insert(tableName, null, values);
	}

	public long update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		return mDb.update(tableName, values, whereClause, whereArgs);
	}

	public void delete(String tableName, String whereClause, String[] whereArgs) {

		mDb.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * A null where clause deletes every row but keeps the table.
	 */
	public void clearTable(String tableName) {
		mDb.delete(tableName, null, null);
	}
}
