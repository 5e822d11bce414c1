/*
 * SQLiteOpenHelper for qcard.db. On first creation it builds the area, city, category and user
 * tables from Table and Column definitions. When a device moves to the current version from an
 * older one, onUpgrade migrates the existing schema. Everything runs from the database open
 * triggered in Database's constructor.
 */
package com.galdemex.qcard.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdemex.qcard.db.Column.Type;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value makes the platform call onUpgrade with the stored version as oldVersion.
	 * Fresh installs get the full schema from onCreate instead, which already includes bind_weibo.
	 */
	public static final int VERSION = 2;
	public static final String DB_NAME = "qcard.db";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	public void addTable(Table table) {

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		initTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		if(newVersion > oldVersion){
			// case 1 has no break, so it falls through to default. A version-1 database gains the
			// bind_weibo column. Any other old version is left unchanged.
			switch(oldVersion){
				case 1 : 
					db.execSQL(" ALTER TABLE user ADD COLUMN  "+Column.BIND_WEIBO+" integer");
				default : 
					break;
			}
		}
	}

	private void initTable(SQLiteDatabase db) {
		String createString;
		// Each table gets the "_id" autoincrement primary key first, then its domain columns.
		// Table turns them into one CREATE TABLE statement, which is run immediately.
		Table area = new Table("area");
		area.addColumn(new IntegerColumn(Column.ID).setAutoIncrement(true)
				.setPrimaryKey(true));
		area.addColumn(new Column(Column.AREA_ID, Type.STRING)).addColumn(
				new Column(Column.AREA_NAME, Type.STRING)).addColumn(
				new Column(Column.AREA_PARENTID, Type.STRING));
		createString = area.getCreateString();
		db.execSQL(createString);

		Table city = new Table("city");
		city.addColumn(new IntegerColumn(Column.ID).setAutoIncrement(true)
				.setPrimaryKey(true));
		city.addColumn(new Column(Column.CITY_ID, Type.STRING)).addColumn(
				new Column(Column.CITY_NAME, Type.STRING)).addColumn(
				new Column(Column.CITY_PARENTID, Type.STRING)).addColumn(
				new Column(Column.CITY_LEVEL, Type.STRING));
		createString = city.getCreateString();
		db.execSQL(createString);
		
		Table category = new Table("category");
		category.addColumn(new IntegerColumn(Column.ID).setAutoIncrement(true)
				.setPrimaryKey(true));
		category.addColumn(new Column(Column.CATEGORY_ID, Type.STRING)).addColumn(
				new Column(Column.CATEGORY_NAME, Type.STRING)).addColumn(
				new Column(Column.CATEGORY_TITLE, Type.STRING)).addColumn(
				new Column(Column.CATEGORY_TEXT, Type.STRING)).addColumn(
				new Column(Column.CATEGORY_ICON, Type.STRING));
		createString = category.getCreateString();
		db.execSQL(createString);

		Table user = new Table("user");
		user.addColumn(new IntegerColumn(Column.ID).setAutoIncrement(true)
				.setPrimaryKey(true));
		// Only weibo and bind_weibo are integers. Everything else is text, including the domain id
		// and the password that QCardDBApi.saveUser writes.
		user.addColumn(new Column(Column.USER_ID, Type.STRING))
			.addColumn(new Column(Column.USER_WEIBO, Type.INTEGER))
			.addColumn(new Column(Column.BIND_WEIBO, Type.INTEGER))
			.addColumn(new Column(Column.USER_WEIBO_OAUTHTOKEN, Type.STRING))
			.addColumn(new Column(Column.USER_WEIBO_SECRET, Type.STRING))
			.addColumn(new Column(Column.USER_NAME, Type.STRING))
			.addColumn(new Column(Column.USER_USERNAME, Type.STRING))
			.addColumn(new Column(Column.USER_NICKNAME, Type.STRING))
			.addColumn(new Column(Column.USER_MOBILE, Type.STRING))
			.addColumn(new Column(Column.USER_PASSWORD, Type.STRING));
		createString = user.getCreateString();
		db.execSQL(createString);
	}
}
