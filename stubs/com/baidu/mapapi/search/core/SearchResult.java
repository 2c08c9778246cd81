/*
 * Stand-in for the Baidu map search SDK: what every search answer carries, its error state.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
	}

	public ERRORNO error = ERRORNO.NO_ERROR;

	protected SearchResult() {
	}
}
