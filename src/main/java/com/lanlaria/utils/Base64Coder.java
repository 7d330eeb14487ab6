package com.lanlaria.utils;

/**
 * Base64 encoding as callers expect it: encode gives one line, decode gives bytes and
 * skips line breaks and other white space. The codec itself is Base64Utils.
 */
public class Base64Coder
{
	/**
	 * Encodes bytes as one line of Base64.
	 * @param data the bytes.
	 * @return the Base64 text.
	 */
	public static String encode(byte[] data)
	{
		return Base64Utils.encode(data);
	}

	/**
	 * Decodes Base64 text, ignoring white space.
	 * @param b64 the Base64 text.
	 * @return the bytes.
	 */
	public static byte[] decode(String b64)
	{
		return Base64Utils.decodeToByteArray(b64.replaceAll("\\s", ""));
	}
}
