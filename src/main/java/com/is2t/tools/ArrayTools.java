package com.is2t.tools;

import java.lang.reflect.Array;

/**
 * Copies of arrays with one element more or less.
 */
public class ArrayTools {

	/**
	 * Returns a new array of the same component type with <code>o</code> appended.
	 */
	public static Object[] add(Object[] array, Object o) {
		int n = array.length;
		// Keeps the component type, so the result can be cast back, as in ScheduleContext's
		// Thread[].
		Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), n + 1);
		System.arraycopy(array, 0, result, 0, n);
		result[n] = o;
		return result;
	}

	/**
	 * Returns a new array of the same component type without the first occurrence of
	 * <code>o</code>, or <code>array</code> when it does not hold <code>o</code>.
	 */
	public static Object[] remove(Object[] array, Object o) {
		int n = array.length;
		for (int i = -1; ++i < n;) {
			// Identity, not equals: only the first occurrence of the same object is removed.
			if (array[i] == o) {
				Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), n - 1);
				System.arraycopy(array, 0, result, 0, i);
				System.arraycopy(array, i + 1, result, i, n - i - 1);
				return result;
			}
		}
		// The same array is returned, so callers can tell by identity that nothing was removed.
		return array;
	}
}
