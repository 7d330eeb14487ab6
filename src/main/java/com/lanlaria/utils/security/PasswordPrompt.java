package com.lanlaria.utils.security;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks for a password on the console.
 */
public class PasswordPrompt
{
	/**
	 * Prints the prompt and reads a password, without echo where a console exists.
	 * @param prompt the text shown.
	 * @return the password, or null if none could be read.
	 */
	public static String readPassword(String prompt)
	{
		Console console = System.console();
		if (console != null)
		{
			char[] pwd = console.readPassword("%s", prompt);
			return pwd == null ? null : new String(pwd);
		}
		System.out.print(prompt);
		try
		{
			return new BufferedReader(new InputStreamReader(System.in)).readLine();
		}
		catch (IOException ex)
		{
			return null;
		}
	}
}
