/*
 * Generic reply envelope; T is fixed by the TypeToken used when the reply is parsed.
 */
package com.teltedor.entity;

/**
 * 请求结果，data 为具体数据
 */
public class JsonResult<T> extends BaseContentInfo {

	private T data;

	public T getData() {
		return data;
	}
}
