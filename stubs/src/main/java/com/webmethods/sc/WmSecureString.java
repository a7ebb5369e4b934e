/*
 * Stand-in for the password store library's type com.webmethods.sc.WmSecureString: a secret
 * held as characters rather than as a String.
 */
package com.webmethods.sc;

/**
 * A password or other secret, kept as a char array.
 */
public class WmSecureString {
	private final char[] chars;

	/** Holds the characters of this text. */
	public WmSecureString(String text) {
		this.chars = text.toCharArray();
	}

	/** @return a copy of the characters */
	public char[] getChars() {
		return chars.clone();
	}
}
