/*
 * ActiveAndroid model that stores an insured person's name and ID card number as a row of the
 * InsuranceInfo table.
 */
package com.teltedor.db.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 保险人信息(姓名、身份证号)
 */
@Table(name = "InsuranceInfo")
public class InsuranceInfoTB extends Model {

	@Column(name = "name")
	public String name;

	@Column(name = "idCard")
	public String idCard;
}
