package com.lanlaria.utils.security;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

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
			// Read byte by byte, so that nothing after this line is taken from the caller's input
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = System.in.read()) != -1 && c != '\n')
				line.write(c);
			if (c == -1 && line.size() == 0)
				return null;
			String s = line.toString();
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}
		catch (IOException ex)
		{
			return null;
		}
	}
}
