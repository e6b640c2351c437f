/*
 * Tells whether a string is null or has no characters.
 */
package org.ixvanix.common.util;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
