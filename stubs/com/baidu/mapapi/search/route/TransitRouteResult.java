/*
 * Stand-in for the Baidu map search SDK: the answer to a transit route request (never asked for).
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {

	/**
	 * Holds no route lines, unlike the SDK's class, which has getRouteLines.
	 */
	TransitRouteResult() {
	}
}
