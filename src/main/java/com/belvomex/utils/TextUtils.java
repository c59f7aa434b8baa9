/*
 * Null-safe emptiness check: true for null or zero-length text, so whitespace-only text counts as
 * non-empty.
 */
package com.belvomex.utils;

public final class TextUtils {

	private TextUtils() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is a utility class. " +
				"Do not instantiate.");
	}

	public static boolean isEmpty(final CharSequence charSequence) {
		return charSequence == null || charSequence.length() == 0;
	}
}
