/*
 * Stand-in for the Baidu location SDK (a device): one fix, read from the location setting
 * (system properties pcb.location.lat, pcb.location.lon, pcb.location.cityCode, pcb.location.city,
 * pcb.location.addr) at the moment it is reported.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String cityCode;
	private final String city;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String cityCode, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.cityCode = cityCode;
		this.city = city;
		this.addrStr = addrStr;
	}

	/**
	 * The fix the setting holds now, or null when pcb.location.lat / pcb.location.lon are unset or not
	 * numbers (the callers treat a null fix as "定位失败").
	 */
	static BDLocation fromSetting() {
		try {
			String lat = System.getProperty("pcb.location.lat");
			String lon = System.getProperty("pcb.location.lon");
			if (lat == null || lon == null) {
				return null;
			}
			// The city code, city and address come from the properties whether or not the option
			// asked for an address, while the real SDK fills them only after
			// setIsNeedAddress(true).
			return new BDLocation(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()),
					System.getProperty("pcb.location.cityCode"), System.getProperty("pcb.location.city"),
					System.getProperty("pcb.location.addr"));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}

	/** Accuracy in metres: the setting is an exact point. */
	public float getRadius() {
		return 0f;
	}
}
