/*
 * Gives each scan error type its own exception class. from builds an instance for a scan error,
 * and toExceptionClass returns the class for a type. Both send every type other than MissingEntry
 * and AccessDenied to Unspecified.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanError;

public abstract class ScanErrorException extends Exception
{
	/**
	 * Private constructors and private subclasses mean that outside code can get an instance only
	 * through from, and only as a ScanErrorException.
	 */
	private ScanErrorException()
	{
		super();
	}

	private static class MissingEntry extends ScanErrorException
	{
		private MissingEntry()
		{
			super();
		}
	}

	private static class AccessDenied extends ScanErrorException
	{
		private AccessDenied()
		{
			super();
		}
	}

	private static class Unspecified extends ScanErrorException
	{
		private Unspecified()
		{
			super();
		}
	}

	public static Exception from(ScanError error)
	{
		switch (error.getError())
		{
			case MissingEntry:
				return new MissingEntry();
			case AccessDenied:
				return new AccessDenied();
			default:
				return new Unspecified();
		}
	}

	public static Class<? extends ScanErrorException> toExceptionClass(ScanError.ErrorType type)
	{
		switch (type)
		{
			case MissingEntry:
				return MissingEntry.class;
			case AccessDenied:
				return AccessDenied.class;
			default:
				return Unspecified.class;
		}
	}
}
