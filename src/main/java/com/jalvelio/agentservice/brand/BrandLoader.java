/*
 * Shared helper that reads a brand properties file as UTF-8, with a caller-chosen policy for a
 * missing file.
 */
package com.jalvelio.agentservice.brand;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

public class BrandLoader
{
	protected enum NotFoundPolicy
	{
		IGNORE,
		FAIL
	}

	protected static Properties loadProperties(Path propsFile, NotFoundPolicy notFoundPolicy) throws IOException
	{
		Properties props = new Properties();
		try (Reader r = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8))
		{
			props.load(r);
		}
		catch (NoSuchFileException ex)
		{
			// Only a missing file is policy-controlled: IGNORE yields empty Properties, while
			// other I/O errors always propagate.
			if (notFoundPolicy == NotFoundPolicy.FAIL)
			{
				throw ex;
			}
		}
		return props;
	}
}
