package com.zenvavo.carmencita.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a bundled HTML page into a string.
 */
public class HtmlReader
{
	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String readStream(InputStream stream) throws IOException
	{
		try (InputStream input = stream)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;

			while ((length = input.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, length);
			}

			return bytes.toString(StandardCharsets.UTF_8.name());
		}
	}
}
