/*
 * Read-only promotion entry with a title, a brief introduction and a link url.
 */
package com.teltedor.entity;

/**
 * 活动
 */
public class Promotion {

	private String title;
	/** 简介 */
	private String brief;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getBrief() {
		return brief;
	}

	public String getUrl() {
		return url;
	}
}
