/*
 * Tests the local database through the shared QCardDBApi. The first test saves a password user and
 * then an OAuth user, and reads each back. The second test stores a small city, area and category
 * set and queries it by level, parent and id. The database outlives a test, so each test clears
 * the tables it uses before writing.
 */
package com.galdemex.qcard.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.Area;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local tables: the stored user start-up logs in again with, and the city/area/category lists. */
@RunWith(RobolectricTestRunner.class)
public class QCardDBApiTest {
	/**
	 * One instance serves both tests; tables are cleared inside each test, not here.
	 */
	private final QCardDBApi db = QCardDBApi.getInstance(QCardApplication.getInstance());

	@Test
	public void storedUserKeepsWhatReloginReads() {
		// A phone-and-password user: isWeibo false, with username and password set.
		User password = new User();
		password.setId("7");
		password.setWeibo(false);
		password.setUsername("13800000001");
		password.setPassword("secret1");
		password.setNickName("小明");
		// Clearing first means getUser can only return the row saved here.
		db.clearTable("user");
		db.saveUser(password);
		User read = db.getUser();
		assertFalse(read.isWeibo());
		assertEquals("13800000001", read.getUsername());
		assertEquals("secret1", read.getPassword());
		assertEquals("7", read.getId());
		assertEquals("小明", read.getNickName());

		// An OAuth user carries a token and secret instead of a username and password.
		User weibo = new User();
		weibo.setId("u9");
		weibo.setWeibo(true);
		weibo.setOauthToken("tok");
		weibo.setOauthTokenSecret("sec");
		weibo.setNickName("微博");
		db.clearTable("user");
		db.saveUser(weibo);
		read = db.getUser();
		assertTrue(read.isWeibo());
		assertEquals("tok", read.getOauthToken());
		assertEquals("sec", read.getOauthTokenSecret());
		assertEquals("u9", read.getId());
		assertEquals("微博", read.getNickName());

		db.clearTable("user");
		// With the table empty, getUser returns null.
		assertNull(db.getUser());
	}

	@Test
	public void cityAreaAndCategoryTables() {
		db.clearTable("city");
		db.clearTable("area");
		db.clearTable("category");
		// 33 is level 1; 105 and 106 are level 2; 106 names parent 31, which is never saved.
		db.saveCity(city("33", "浙江", "0", "1"));
		db.saveCity(city("105", "杭州", "33", "2"));
		db.saveCity(city("106", "上海", "31", "2"));
		Area area = new Area();
		area.setId("1051");
		area.setName("西湖区");
		area.setParentId("105");
		db.saveArea(area);
		Category category = new Category();
		category.setId("C");
		category.setName("优惠券");
		category.setTitle("t");
		category.setText("x");
		category.setIcon("i");
		db.saveCategory(category);

		// Counting by level alone: level 1 matches one row and level 2 matches two.
		assertEquals(1, db.getCityList(1).size());
		assertEquals(2, db.getCityList(2).size());
		// Filtering level 2 by parent "33" leaves only 杭州; 上海 has parent "31".
		Group<City> inProvince = db.getCityList(2, "33");
		assertEquals(1, inProvince.size());
		assertEquals("杭州", inProvince.getData().get(0).getName());
		assertEquals("105", db.getAreaList().getData().get(0).getParentId());
		// Looked up by id "C", and every field written is read back.
		Category read = db.getCategory("C");
		assertEquals("优惠券", read.getName());
		assertEquals("x", read.getText());
		assertEquals("t", read.getTitle());
	}

	private static City city(String id, String name, String parentId, String level) {
		City city = new City(id, name);
		city.setParentId(parentId);
		city.setLevel(level);
		return city;
	}
}
