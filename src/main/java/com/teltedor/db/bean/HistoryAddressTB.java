/*
 * ActiveAndroid model that maps one saved search address to a row of the HistoryAddress table.
 */
package com.teltedor.db.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 历史搜索地址
 */
@Table(name = "HistoryAddress")
public class HistoryAddressTB extends Model {

	@Column(name = "address")
	public String address;
}
