/*
 * Serializable address picked by the user, holding city, city id, name and coordinates as integers
 * scaled by one million, so a latitude of 39.9 degrees is held as 39900000.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 选择的地址
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;
	private String city;
	private int cityId;
	private String name;
	/** 纬度×1e6 */
	private int lat;
	/** 经度×1e6 */
	private int lng;

	/**
	 * This class has setters for address and city but no getters for them.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLng() {
		return lng;
	}

	public void setLng(int lng) {
		this.lng = lng;
	}
}
