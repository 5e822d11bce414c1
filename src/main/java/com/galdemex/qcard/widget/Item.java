/*
 * Holds one item's width, height, url, price, description and favourite count as public fields.
 */
package com.galdemex.qcard.widget;

public class Item {
	public int width;
	public int height;
	public String url;
	public String price;
	public String desc;
	public String favoriteNum;
}
