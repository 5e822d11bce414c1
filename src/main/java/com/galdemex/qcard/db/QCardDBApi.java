/*
 * Process-wide singleton that turns City, Area, Category and User objects into ContentValues rows
 * and reads rows back into Group collections. It holds one Database opened when first constructed.
 * Each read looks up column indexes by name once, walks the cursor, and closes it before
 * returning. The user table is treated as holding a single row: updates carry no where clause and
 * so touch every row, and getUser reads only the first row.
 */
package com.galdemex.qcard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galdemex.qcard.domain.Area;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.util.Constants;

public class QCardDBApi {
	/**
	 * Created lazily by getInstance. The Context passed on the first call is kept for the
	 * instance's lifetime, and contexts passed later are ignored.
	 */
	private static QCardDBApi instance;

	private Database mDb;
	private Context mContext;

	public static QCardDBApi getInstance(Context context) {
		if (instance == null) {
			instance = new QCardDBApi(context);
		}
		return instance;
	}

	private QCardDBApi(Context context) {
		mDb = null;
		this.mContext = context;
		openDatabase();
	}

	/**
	 * If constructing Database throws, the exception is only printed and mDb stays null.
	 */
	private void openDatabase() {
		try {
			if (mDb == null) {
				mDb = new Database(mContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Database getDatabase() {
		return mDb;
	}

	public void clearTable(String tableName) {
		mDb.clearTable(tableName);
	}

	/**
	 * Inserts unconditionally. The schema puts no uniqueness constraint on "id", so saving the
	 * same city twice stores two rows. saveArea behaves the same way.
	 */
	public void saveCity(City city) {
		ContentValues values = new ContentValues();
		values.put(Column.CITY_ID, city.getId());
		values.put(Column.CITY_NAME, city.getName());
		values.put(Column.CITY_PARENTID, city.getParentId());
		values.put(Column.CITY_LEVEL, city.getLevel());
		mDb.insert("city", values);
	}

	public void saveArea(Area area) {
		ContentValues values = new ContentValues();
		values.put(Column.AREA_ID, area.getId());
		values.put(Column.AREA_NAME, area.getName());
		values.put(Column.AREA_PARENTID, area.getParentId());
		mDb.insert("area", values);
	}

	/**
	 * The level is stored and matched as text. For example, level 2 becomes the bound argument "2"
	 * for " level=? ".
	 */
	public Group<City> getCityList(int level) {
		Group<City> selectedGroup = new Group<City>();
		Cursor cursor = mDb.query("city", Column.CITY_LEVEL,level+"");
		int idColumn = cursor.getColumnIndex(Column.CITY_ID);
		int nameColumn = cursor.getColumnIndex(Column.CITY_NAME);
		int parentIdColumn = cursor.getColumnIndex(Column.CITY_PARENTID);
		while (cursor.moveToNext()) {
			City selected = new City();
			String id = cursor.getString(idColumn);
			selected.setId(id);
			String name = cursor.getString(nameColumn);
			selected.setName(name);
			String parendId = cursor.getString(parentIdColumn);
			selected.setParentId(parendId);
			// Level is copied from the argument rather than read from the row, since every
			// returned row matched it.
			selected.setLevel(level+"");
			selectedGroup.add(selected);
		}
		cursor.close();
		return selectedGroup;
	}

	public Group<Area> getAreaList() {
		Group<Area> selectedGroup = new Group<Area>();
		// No filter is applied, so every stored area is returned in cursor order.
		Cursor cursor = mDb.query("area");
		int idColumn = cursor.getColumnIndex(Column.AREA_ID);
		int nameColumn = cursor.getColumnIndex(Column.AREA_NAME);
		int parentIdColumn = cursor.getColumnIndex(Column.AREA_PARENTID);
		while (cursor.moveToNext()) {
			Area selected = new Area();
			String id = cursor.getString(idColumn);
			selected.setId(id);
			String name = cursor.getString(nameColumn);
			selected.setName(name);
			String parendId = cursor.getString(parentIdColumn);
			selected.setParentId(parendId);
			selectedGroup.add(selected);
		}
		cursor.close();
		return selectedGroup;
	}

	public Group<City> getCityList(int level, String parentId) {
		Group<City> selectedGroup = new Group<City>();
		// Both level and parent id are bound arguments. Only cities whose level and parent both
		// match are returned.
		Cursor cursor = mDb.query("city", null, Column.CITY_LEVEL+"=? and "+Column.CITY_PARENTID+"=? ", new String[]{level+"",parentId} );
		int idColumn = cursor.getColumnIndex(Column.CITY_ID);
		int nameColumn = cursor.getColumnIndex(Column.CITY_NAME);
		while (cursor.moveToNext()) {
			City selected = new City();
			String id = cursor.getString(idColumn);
			selected.setId(id);
			String name = cursor.getString(nameColumn);
			selected.setName(name);
			// parent_id is not read from the cursor; the argument is reused because the selection
			// guarantees it.
			selected.setParentId(parentId);
			selected.setLevel(level+"");
			selectedGroup.add(selected);
		}
		cursor.close();
		return selectedGroup;
	}
	
	public void saveCategory(Category category) {
		ContentValues values = new ContentValues();
		values.put(Column.CATEGORY_ID, category.getId());
		values.put(Column.CATEGORY_NAME, category.getName());
		values.put(Column.CATEGORY_ICON, category.getIcon());
		values.put(Column.CATEGORY_TEXT, category.getText());
		values.put(Column.CATEGORY_TITLE, category.getTitle());
		mDb.insert("category", values);
	}

	/**
	 * Returns every category. An empty table yields an empty Group.
	 */
	public Group<Category> getCategoryList() {
		Group<Category> categoryGroup = new Group<Category>();
		Cursor cursor = mDb.query("category");
		int idColumn = cursor.getColumnIndex(Column.CATEGORY_ID);
		int nameColumn = cursor.getColumnIndex(Column.CATEGORY_NAME);
		int iconColumn = cursor.getColumnIndex(Column.CATEGORY_ICON);
		int textColumn = cursor.getColumnIndex(Column.CATEGORY_TEXT);
		int titleColumn = cursor.getColumnIndex(Column.CATEGORY_TITLE);
		while (cursor.moveToNext()) {
			Category category = new Category();
			String id = cursor.getString(idColumn);
			category.setId(id);
			String name = cursor.getString(nameColumn);
			category.setName(name);
			String icon = cursor.getString(iconColumn);
			category.setIcon(icon);
			String text = cursor.getString(textColumn);
			category.setText(text);
			String title = cursor.getString(titleColumn);
			category.setTitle(title);
			categoryGroup.add(category);
		}
		cursor.close();
		return categoryGroup;
	}
	public Group<Category> getCollectionCategoryList() {
		Group<Category> categoryGroup = new Group<Category>();
		Cursor cursor = mDb.query("category");
		int idColumn = cursor.getColumnIndex(Column.CATEGORY_ID);
		int nameColumn = cursor.getColumnIndex(Column.CATEGORY_NAME);
		int iconColumn = cursor.getColumnIndex(Column.CATEGORY_ICON);
		int textColumn = cursor.getColumnIndex(Column.CATEGORY_TEXT);
		int titleColumn = cursor.getColumnIndex(Column.CATEGORY_TITLE);
		while (cursor.moveToNext()) {
			Category category = new Category();
			String id = cursor.getString(idColumn);
			category.setId(id);
			String name = cursor.getString(nameColumn);
			category.setName(name);
			String icon = cursor.getString(iconColumn);
			category.setIcon(icon);
			String text = cursor.getString(textColumn);
			category.setText(text);
			String title = cursor.getString(titleColumn);
			category.setTitle(title);
			// Filtering happens in Java after every row has been read. Only categories whose id
			// equals Constants.COUPON, FASHION or DISCOUNT are kept, in table order.
			if(Constants.COUPON.equals(category.getId())||Constants.FASHION.equals(category.getId())||Constants.DISCOUNT.equals(category.getId())){
				categoryGroup.add(category);
			}
		}
		cursor.close();
		return categoryGroup;
	}
	public Group<Category> getWelfareCategoryList() {
		Group<Category> categoryGroup = new Group<Category>();
		// The SQL excludes the category whose id is "T". Rows with a NULL id are excluded too,
		// because NULL != 'T' is not true in SQL.
		Cursor cursor = mDb.query("category",null,Column.CATEGORY_ID+"!=?",new String[]{"T"});
		int idColumn = cursor.getColumnIndex(Column.CATEGORY_ID);
		int nameColumn = cursor.getColumnIndex(Column.CATEGORY_NAME);
		int iconColumn = cursor.getColumnIndex(Column.CATEGORY_ICON);
		int textColumn = cursor.getColumnIndex(Column.CATEGORY_TEXT);
		int titleColumn = cursor.getColumnIndex(Column.CATEGORY_TITLE);
		// A synthetic first entry carries only the name "全部", with no id, icon, text or title. The
		// result therefore always has it at index 0 and is never empty.
		Category cate = new Category();
		cate.setName("全部");
		categoryGroup.add(cate);
		while (cursor.moveToNext()) {
			Category category = new Category();
			String id = cursor.getString(idColumn);
			category.setId(id);
			String name = cursor.getString(nameColumn);
			category.setName(name);
			String icon = cursor.getString(iconColumn);
			category.setIcon(icon);
			String text = cursor.getString(textColumn);
			category.setText(text);
			String title = cursor.getString(titleColumn);
			category.setTitle(title);
			categoryGroup.add(category);
			
		}
		cursor.close();
		return categoryGroup;
	}	

	/**
	 * Returns null when no row matches. If several rows share the id, only the first is used. The
	 * id is taken from the argument.
	 */
	public Category getCategory(String id) {
		Cursor cursor = mDb.query("category",Column.CATEGORY_ID,id);
		int nameColumn = cursor.getColumnIndex(Column.CATEGORY_NAME);
		int iconColumn = cursor.getColumnIndex(Column.CATEGORY_ICON);
		int textColumn = cursor.getColumnIndex(Column.CATEGORY_TEXT);
		int titleColumn = cursor.getColumnIndex(Column.CATEGORY_TITLE);
		Category category = null;
		 if(cursor.moveToNext()) {
			category = new Category();
			category.setId(id);
			String name = cursor.getString(nameColumn);
			category.setName(name);
			String icon = cursor.getString(iconColumn);
			category.setIcon(icon);
			String text = cursor.getString(textColumn);
			category.setText(text);
			String title = cursor.getString(titleColumn);
			category.setTitle(title);
		}
		cursor.close();
		return category;
	}
	
	public void saveUser(User user) {
		ContentValues values = new ContentValues();
		// Two row shapes are used. A plain account stores name, username, nickname and password
		// with weibo "0". A weibo account stores the token, secret and nickname with weibo "1".
		// Columns left out of a shape stay NULL.
		if(!user.isWeibo()){
			values.put(Column.USER_ID, user.getId());
			values.put(Column.USER_NAME, user.getName());
			values.put(Column.USER_WEIBO, "0");
			values.put(Column.USER_USERNAME, user.getUsername());
			values.put(Column.USER_NICKNAME, user.getNickName());
			values.put(Column.USER_PASSWORD, user.getPassword());
		}else{
			values.put(Column.USER_ID, user.getId());
			values.put(Column.USER_WEIBO, "1");
			values.put(Column.USER_WEIBO_OAUTHTOKEN, user.getOauthToken());
			values.put(Column.USER_WEIBO_SECRET, user.getOauthTokenSecret());
			values.put(Column.USER_NICKNAME, user.getNickName());
		}
		mDb.insert("user", values);
	}
	/**
	 * The email is written into the username column, the same column getUser reads back as the
	 * username.
	 */
	public void editUserEmail(String email){
		ContentValues values = new ContentValues();
		values.put(Column.USER_USERNAME, email);
		mDb.update("user", values, null, null);
	}
	/**
	 * Stores the mobile number and sets bind_weibo to 1 or 0 from the flag, on every user row.
	 */
	public void updateBasicInfo(boolean sina,String mobile){
		ContentValues values = new ContentValues();
		values.put(Column.USER_MOBILE, mobile);
		if(sina){
			values.put(Column.BIND_WEIBO, 1);
		}else{
			values.put(Column.BIND_WEIBO, 0);
		}
		mDb.update("user", values, null, null);
	}
	public void updatePassword(String passsword){
		ContentValues values = new ContentValues();
		values.put(Column.USER_PASSWORD, passsword);
		mDb.update("user", values, null, null);
	}
	/**
	 * Returns null when the table is empty. Only the first row is read. The weibo flag decides
	 * whether the token and secret or the username and password are filled in. The id and nickname
	 * are read in both cases.
	 */
	public User getUser() {
		Cursor cursor = mDb.query("user");
		int useridIndex = cursor.getColumnIndex(Column.USER_ID);
		int usernameIndex = cursor.getColumnIndex(Column.USER_USERNAME);
		int passwordIndex = cursor.getColumnIndex(Column.USER_PASSWORD);
		int nickIndex = cursor.getColumnIndex(Column.USER_NICKNAME);
		
		int oauthtokenIndex = cursor.getColumnIndex(Column.USER_WEIBO_OAUTHTOKEN);
		int secretIndex = cursor.getColumnIndex(Column.USER_WEIBO_SECRET);
		int weiboIndex = cursor.getColumnIndex(Column.USER_WEIBO);
		User user = null;
		if (cursor.moveToNext()) {
			int weibo = cursor.getInt(weiboIndex);
			user = new User();
			if(weibo==1){
				String oauthtoken = cursor.getString(oauthtokenIndex);
				String secret = cursor.getString(secretIndex);
				user.setOauthToken(oauthtoken);
				user.setOauthTokenSecret(secret);
				user.setWeibo(true);
			}else{
				user.setWeibo(false);
				String username = cursor.getString(usernameIndex);
				user.setUsername(username);
				String password = cursor.getString(passwordIndex);
				user.setPassword(password);
			}
			String userid = cursor.getString(useridIndex);
			user.setId(userid);
			String nick = cursor.getString(nickIndex);
			user.setNickName(nick);
		}
		cursor.close();
		return user;
	}


}
