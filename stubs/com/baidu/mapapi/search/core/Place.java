/*
 * Stand-in for the Baidu map search SDK: a place its searches know. All of them are read once from
 * places.txt beside this class (name,city,latitude,longitude a line; # starts a comment).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Place {

	/** Two decimal numbers, as a reverse geocode names a point ("30.270000,120.150000"). */
	private static final Pattern POINT = Pattern.compile("(-?\\d+\\.\\d+)\\D+?(-?\\d+\\.\\d+)");
	private static List<Place> all;

	public final String name;
	public final String city;
	public final LatLng location;

	private Place(String name, String city, LatLng location) {
		this.name = name;
		this.city = city;
		this.location = location;
	}

	/** The places in the city (any city when none is given) whose name holds the keyword. */
	public static List<Place> named(String keyword, String city) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : all()) {
			if (p.name.contains(keyword) && inCity(p, city)) {
				found.add(p);
			}
		}
		return found;
	}

	/**
	 * The point of the place an address names (the longest name it holds, in the city), else the point
	 * its coordinates name, else null.
	 */
	public static LatLng find(String address, String city) {
		Place best = null;
		for (Place p : all()) {
			if (address.contains(p.name) && inCity(p, city) && (best == null || p.name.length() > best.name.length())) {
				best = p;
			}
		}
		if (best != null) {
			return best.location;
		}
		Matcher m = POINT.matcher(address);
		return m.find() ? new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))) : null;
	}

	private static boolean inCity(Place p, String city) {
		return city == null || city.isEmpty() || p.city.equals(city);
	}

	private static synchronized List<Place> all() {
		if (all == null) {
			all = new ArrayList<Place>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					Place.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.split(",");
					if (!line.startsWith("#") && f.length == 4) {
						all.add(new Place(f[0].trim(), f[1].trim(),
								new LatLng(Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()))));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read places.txt", e);
			}
		}
		return all;
	}
}
