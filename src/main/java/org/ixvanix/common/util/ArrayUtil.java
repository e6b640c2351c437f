/*
 * Tells whether an array is null or has no elements.
 */
package org.ixvanix.common.util;

public class ArrayUtil {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
