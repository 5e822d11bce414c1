/*
 * Bean for a position and its city. Latitude and longitude are kept as strings, so no parsing or
 * rounding happens here.
 */
package com.galdemex.qcard.domain;

/**
 * A position from the Baidu location service and the city it lies in.
 */
public class BaiduLocation extends BasicType {
	private static final long serialVersionUID = 1L;
	/**
	 * lat and lng are stored exactly as received; callers must parse them to get numbers.
	 */
	private String lat;
	private String lng;
	private String city;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

}
