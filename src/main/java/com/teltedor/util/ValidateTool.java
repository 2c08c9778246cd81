package com.teltedor.util;

/**
 * 输入校验
 */
public class ValidateTool {

	/**
	 * 名称只能是数字，字母，中文
	 */
	public static boolean isUserNameRight(String name) {
		// The + needs at least one character, so null and empty names fail.
		return name != null && name.matches("[0-9a-zA-Z\\u4e00-\\u9fa5]+");
	}

	/**
	 * 留言只能是数字，字母，中文，空格及常用标点，可以为空
	 */
	public static boolean isInputLegitimate(String input) {
		// The * admits the empty string, and null passes as well. Whitespace, full-width and ASCII
		// punctuation and the hyphen are also allowed.
		return input == null
				|| input.matches("[0-9a-zA-Z\\u4e00-\\u9fa5\\s，。！？、；：“”‘’（）,.!?;:()\\-]*");
	}
}
