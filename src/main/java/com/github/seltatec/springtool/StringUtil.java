/*
 * Gives true only for a non-null string holding a non-whitespace character.
 */
package com.github.seltatec.springtool;

import org.springframework.util.StringUtils;

public final class StringUtil {

	private StringUtil() {}

	public static boolean isNotBlank(String str) {
		return StringUtils.hasText(str);
	}

}
