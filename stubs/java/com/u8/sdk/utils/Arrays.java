/* Stand-in for the U8 SDK framework (not on any registry): array helpers. */
package com.u8.sdk.utils;

public class Arrays {
	public static <T> boolean contain(T[] array, T item) {
		for (T t : array) {
			if (t == null ? item == null : t.equals(item)) {
				return true;
			}
		}
		return false;
	}
}
