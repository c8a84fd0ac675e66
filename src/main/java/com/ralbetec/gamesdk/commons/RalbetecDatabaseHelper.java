/*
 * Caches localized strings in a SQLite file, lang.db, with one table per language named
 * string_<language> and rows keyed by Android string resource id. insert maps each StringRes name
 * to an R.string field by a case-insensitive name match, then stores its text under that field's
 * int id. getString reads the text for an id back and falls back to the app's own resource when no
 * row exists. onOpen creates the current language's table when it is missing, so several languages
 * can share one database file.
 */
package com.ralbetec.gamesdk.commons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.model.StringRes;

import java.lang.reflect.Field;
import java.util.List;

public class RalbetecDatabaseHelper extends SQLiteOpenHelper {

	static final int DB_VERSION = 1;
	public static final String STRING_REF = "string_ref";
	public static final String STRING_TEXT = "string_text";
	public static final String _ID = "_id";
	private String createTableString;
	private String tableName;
	private static final String TAG = "DBHelper";
	private static final String DB_NAME = "lang.db";

	public RalbetecDatabaseHelper(Context context, String language) {
		super(context, DB_NAME, null, DB_VERSION);
		// For example, language "en" gives table string_en; createTableString is kept so that both
		// onCreate and onOpen can create this table.
		tableName = "string_" + language;
		createTableString = "create table " + tableName + " (" + _ID + " integer primary key, " + STRING_REF
				+ " text," + STRING_TEXT + " text);";
	}

	/**
	 * Returns true only when the COUNT(*) query finds at least one row, so an existing but empty
	 * table also yields false.
	 */
	public boolean isTableExists(String table) {
		boolean isExists = false;
		SQLiteDatabase db = getWritableDatabase();
		if (table != null && db != null) {
			if (db.isOpen()) {
				Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(0);
					cursor.close();
					if (count > 0)
						isExists = true;
				}

			}
		}
		return isExists;
	}

	/**
	 * Entries whose name matches no R.string field are skipped. A repeated name keeps its last
	 * value, because CONFLICT_REPLACE overwrites the row with the same _id. Reflection exceptions
	 * propagate to the caller.
	 */
	public void insert(Context context, List<StringRes> strings) throws IllegalArgumentException, IllegalAccessException {
		SQLiteDatabase db = getWritableDatabase();
		int length = strings.size();

		// match each string name against the R.string fields to find its resource id
		Class<?> res = R.string.class;
		Field[] fields = res.getFields();
		int id = 0;
		int arrayLength = fields.length;
		for (int i = 0; i < length; i++) {
			StringRes string = strings.get(i);
			String name = string.getName();
			for (int j = 0; j < arrayLength; j++) {
				Field field = fields[j];
				String fieldName = field.getName();
				if (fieldName.equalsIgnoreCase(name)) {
					id = field.getInt(null);
					ContentValues values = new ContentValues();
					values.put(_ID, id);
					values.put(STRING_TEXT, string.getValue());
					values.put(STRING_REF, string.getName());
					db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		}
	}

	/**
	 * When no row matches id, the text comes from context.getString(id), so id must be a valid
	 * string resource even if it was never cached.
	 */
	public String getString(Context context, int id) {
		String result;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(true, tableName, new String[] { STRING_TEXT }, _ID + " = " + id, null, null, null,
				null, null);
		if (!cursor.moveToFirst()) {
			result = context.getString(id);
		} else {
			int index = cursor.getColumnIndex(STRING_TEXT);
			result = cursor.getString(index);
			cursor.close();
		}
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableString);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// onCreate runs once per database, so another language's table is created here
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { tableName });
		if (cursor.getCount() == 0) {
			db.execSQL(createTableString);
		}
		cursor.close();
	}

	/**
	 * Only logs the version change; existing tables and rows are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database... [" + oldVersion + "]->[" + newVersion + "]");

	}
}
