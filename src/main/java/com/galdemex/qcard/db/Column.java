/*
 * Column-name constants shared by table creation in DatabaseHelper and by the reads and writes in
 * QCardDBApi, plus a small builder that renders one column definition for a CREATE TABLE
 * statement. The city, area, category and user "id" constants all name the same text column, which
 * holds the domain id. The separate ID constant names the autoincrement key that every table also
 * gets.
 */
package com.galdemex.qcard.db;

public class Column {
	public static final String CITY_ID = "id";
	public static final String CITY_NAME = "name";
	public static final String CITY_PARENTID = "parent_id";
	public static final String CITY_LEVEL = "level";
	
	public static final String AREA_ID = "id";
	public static final String AREA_NAME = "name";
	public static final String AREA_PARENTID = "parent_id";
	
	public static final String CATEGORY_ID = "id";
	public static final String CATEGORY_NAME = "name";
	public static final String CATEGORY_ICON = "icon";
	public static final String CATEGORY_TEXT = "text_";
	public static final String CATEGORY_TITLE = "title";
	
	public static final String USER_ID = "id";
	public static final String USER_NAME = "name";
	public static final String USER_USERNAME = "username";
	public static final String USER_PASSWORD = "password";
	public static final String USER_NICKNAME = "nickname";
	public static final String USER_GENDER = "gender";
	public static final String USER_EMAIL = "email";
	public static final String USER_ADDRESS = "address";
	public static final String USER_PHONE = "phone";
	public static final String USER_MOBILE = "mobile";
	public static final String USER_BIRTHDAY = "birthday";
	public static final String USER_PHOTO = "photo";
	public static final String USER_BUILDING = "building";
	public static final String USER_FAVORITE = "favorite";
	public static final String USER_INTRODUCTION = "introduction";
	public static final String USER_FOLLOWNUM="followNum";
	public static final String USER_FANSNUM="fansNum";
	public static final String USER_WEIBONUM="weiboNum";
	public static final String USER_PROFESSION="profession";
	public static final String USER_PHOTOSOURCE="photoSource";
	public static final String BIND_WEIBO = "bind_weibo";
	public static final String USER_WEIBO = "weibo";
	public static final String USER_WEIBO_OAUTHTOKEN = "weibo_token";
	public static final String USER_WEIBO_SECRET = "weibo_secret";
	
	/**
	 * Surrogate key column that DatabaseHelper adds to every table as an autoincrement integer
	 * primary key. It is distinct from the "id" columns, which hold domain ids as text.
	 */
	public static final String ID = "_id";
	
	/**
	 * Maps each kind to the SQLite type name that getCreateString writes verbatim after the column
	 * name.
	 */
	public static enum Type
	{
		INTEGER("integer"),
		STRING("text"),
		FLOAT("real");
		
		private String typeStrng;
		
		Type(String typeString)
		{
			this.typeStrng = typeString;
		}
	}
	
	private String name;
	private Type type;
	/**
	 * With these defaults a plain column renders as just "name type", with no constraints.
	 */
	private boolean nullable = true;
	private boolean primaryKey = false;
	
	public Column(String name,Type type)
	{
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Constraints are appended in a fixed order, not-null first. For example, new Column("name",
	 * Type.STRING).setNullable(false).setPrimaryKey(true) yields "name text not null primary key".
	 */
	public String getCreateString()
	{
		String createText = name + " " + type.typeStrng;
		if(!nullable)
		{
			createText += " not null";
		}
		if(primaryKey)
			createText += " primary key";
		return createText;
	}
	
	public String getName()
	{
		return this.name;
	}
	/**
	 * Both setters return this so definitions can be chained inline, as DatabaseHelper does when
	 * adding columns.
	 */
	public Column setNullable(boolean nullable) {
		this.nullable = nullable;
		return this;
	}
	public Column setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
		return this;
	}
}
