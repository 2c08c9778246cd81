/*
 * Read-only page of results, holding the total count, page count, current page number and that
 * page's rows of type T.
 */
package com.teltedor.entity;

import java.util.List;

/**
 * 分页数据
 */
public class Page<T> {

	private int total;
	private int pageCount;
	private int pageNumber;
	private List<T> rows;

	public int getTotal() {
		return total;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public List<T> getRows() {
		return rows;
	}
}
