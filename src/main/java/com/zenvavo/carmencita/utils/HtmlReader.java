package com.zenvavo.carmencita.utils;

import com.zenvavo.carmencita.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled HTML page into a string.
 */
public class HtmlReader
{
	/**
	 * Reads the stream to its end, as Utility.readAll does, and closes it.
	 */
	public static String readStream(InputStream stream) throws IOException
	{
		try (InputStream input = stream)
		{
			return new Utility().readAll(input);
		}
	}
}
