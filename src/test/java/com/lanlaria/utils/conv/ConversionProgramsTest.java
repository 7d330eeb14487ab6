/*
 * Runs Example.main with System.out captured and looks for its result lines. It then derives a
 * password the way the server's stored SafePwd is handled. Finally it checks that two ConvPassword
 * objects built from that password convert a Password, and a plain String, there and back.
 */
package com.lanlaria.utils.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.utils.conv.converters.ConvPassword;
import com.lanlaria.utils.security.Password;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The conversions the Example and TestConvPassword programs run.
 */
public class ConversionProgramsTest
{
	/**
	 * The algorithm and the provider's class name are passed as strings to both SafeKeyManager and
	 * ConvPassword.
	 */
	private static final String ALGORITHM = "PBEWithSHAAndTwofish-CBC";
	private static final String PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	@Test
	public void exampleConvertsPlainValues()
	{
		// System.out is restored in finally, so a failure inside Example cannot leave later output
		// going into the buffer.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches the buffer before the checks run.
		System.setOut(new PrintStream(out, true));
		try
		{
			Example.main(new String[0]);
		}
		finally
		{
			System.setOut(saved);
		}
		String text = out.toString();
		assertTrue(text, text.contains("returned: java.lang.Boolean: true"));
		assertTrue(text, text.contains("returned: java.lang.Integer: -98"));
		assertTrue(text, text.contains("returned: java.lang.String: hello, world!"));
		assertTrue(text, text.contains("NOT CONVERTABLE: \"forty-two\" not convertable to Integer!"));
	}

	@Test
	public void passwordConverterUsesTheStoredSafePassword() throws Exception
	{
		// SafePwd as the server stores it, then the steps TestConvPassword and its workers take.
		String safePwd = new SafeKeyManager(256, ALGORITHM, PROVIDER).encrypt("system-pwd", "pass123");
		String pwd = new SafeKeyManager(256, ALGORITHM, PROVIDER).decrypt(safePwd, "pass123");
		// send and recv are separate objects built from the same password, like the two ends of a
		// transfer.
		ConvPassword send = new ConvPassword(pwd, 256, ALGORITHM, PROVIDER);
		ConvPassword recv = new ConvPassword(pwd, 256, ALGORITHM, PROVIDER);

		assertEquals("db-pwd", recv.convert(send.convert(new Password("db-pwd"), ""), ""));
		assertEquals("clear", recv.convert(send.convert((Object) "clear", ""), ""));
	}
}
