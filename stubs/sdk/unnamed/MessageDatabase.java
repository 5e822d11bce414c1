/*
 * Stand-in for a class of the Gexin (Getui) push SDK, which cannot be had here (its obfuscated
 * classes are named here by what they do): keeps pushed messages in SQLite, table
 * "table_message" (key = message id, msgextra = the message's data), for
 * GexinMsgService.getIGexinMsg to read back.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabase extends SQLiteOpenHelper {
	public MessageDatabase(Context context) {
		super(context, "gexin_message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE table_message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " key TEXT UNIQUE, msgextra BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Keeps a pushed message's data under its message id, replacing an older copy. */
	public void saveMessage(String msgId, byte[] msgextra) {
		ContentValues values = new ContentValues();
		values.put("key", msgId);
		values.put("msgextra", msgextra);
		getWritableDatabase().insertWithOnConflict("table_message", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Rows of table whose columns keys[i] equal values[i]; columns null means all columns. keys
	 * are column names from the code, values are bound as parameters.
	 */
	public Cursor query(String table, String[] keys, String[] values, String[] columns,
			String orderBy) {
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				where.append(" AND ");
			}
			where.append(keys[i]).append(" = ?");
		}
		return getReadableDatabase().query(table, columns, where.toString(), values, null, null,
				orderBy);
	}
}
