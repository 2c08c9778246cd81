/*
 * Stand-in for the Baidu map SDK (a renderer): a point of interest tapped on the map. The stand-in map
 * draws none, so none is ever handed out.
 */
package com.baidu.mapapi.map;

public class MapPoi {

	MapPoi() {
	}
}
