package com.jalrevan.pxsmsunlock2;

import android.util.Base64;

/**
 * Base64 of the extension ids, handed on to the platform's codec.
 */
public class Pxsmsunlock_base64 {
	/**
	 * Flags go straight to the platform codec, which throws IllegalArgumentException on malformed
	 * input.
	 */
	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
