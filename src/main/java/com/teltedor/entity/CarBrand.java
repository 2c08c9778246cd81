/*
 * Car brand entry that holds only its name, with no setter.
 */
package com.teltedor.entity;

/**
 * 汽车品牌，名称只有一个字时为分组标题
 */
public class CarBrand {

	private String carBrandName;

	public String getCarBrandName() {
		return carBrandName;
	}
}
