package com.jalvelio.errors.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.disk.win32.NTSTATUS;
import com.sun.jna.platform.win32.Kernel32Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.text.MessageFormat;

/**
 * Utility to interpret common Win32 errors.
 *
 */
public class Win32Errors {
	
	/**
	 * Utility Constructor
	 */
	Win32Errors() {
		// The constructor throws, so even same-package code cannot create an instance. All members
		// are static.
		throw new IllegalStateException("static class should not be instantiated");
	}
	
	/*
	 * Translate WinError.h constants into a descriptive error message.
	 * @param strRes An instance of StringResource,
	 * @param errorCode the integer winerror code received from the JNI call
	 * @return a localized message for known codes, otherwise the system message from JNA
	 */
	private static String getErrorMessage(final StringResource strRes, final int errorCode) {
		// Cases are Win32 error codes mapped to localized resource keys. Any other code, including
		// unlisted ones, falls to the system message text for that code.
		switch(errorCode) {
		case 2:
			return strRes.getString("file.not.found");
		case 3:
			return strRes.getString("path.not.found");
		case 5:
			return strRes.getString("access.is.denied");
		case 32:
			return strRes.getString("the.process.cannot.access.the.file.because.it.is.being.used.by.another.process");
		case 33:
			return strRes.getString("the.process.cannot.access.the.file.because.another.process.has.locked.a.portion.of.the.file");
		case 55:
			return strRes.getString("the.specified.network.resource.or.device.is.no.longer.available");
		case 64:
			return strRes.getString("the.specified.network.name.is.no.longer.available");
		case 66:
			return strRes.getString("the.type.of.local.device.and.the.type.of.network.resource.do.not.match");
		case 67:
			return strRes.getString("the.network.name.cannot.be.found");
		case 80:
			return strRes.getString("file.already.exist");
		case 85:
			return strRes.getString("the.local.device.name.is.already.in.use");
		case 86:
			return strRes.getString("the.specified.network.password.is.not.correct");
		case 112:
			return strRes.getString("disk.full");
		case 123:
			return strRes.getString("the.filename.directory.name.or.volume.label.syntax.is.incorrect");
		case 170:
			return strRes.getString("the.requested.resource.is.in.use");
		case 487:
			return strRes.getString("attempt.to.access.invalid.address");
		case 1200:
			return strRes.getString("the.specified.device.name.is.invalid");
		case 1202:
			return strRes.getString("the.local.device.name.has.a.remembered.connection.to.another.network.resource");
		case 1203:
			return strRes.getString("no.network.provider.recognized.the.network.address");
		case 1204:
			return strRes.getString("the.specified.network.provider.name.is.invalid");
		case 1205:
			return strRes.getString("unable.to.open.the.network.connection.profile");
		case 1206:
			return strRes.getString("the.user.profile.is.in.an.incorrect.format");
		case 1222:
			return strRes.getString("the.network.is.not.present.or.not.started");
		case 1223:
			return strRes.getString("the.operation.was.canceled.by.the.user");
		case 1314:
			return strRes.getString("required.privilege.is.not.held.by.the.client");
		case 1326:
			return strRes.getString("unknown.user.name.or.bad.password");
		case 1392:
			return strRes.getString("the.file.or.directory.is.corrupted.and.unreadable");
		case 2202:
			return strRes.getString("the.specified.username.is.invalid");
		default:
			return Kernel32Util.formatMessageFromLastErrorCode(errorCode);
		}
	}
	
	/**
	 * Convert a winerror code to a message suitable for exception reporting.
	 * @param strRes An instance of StringResource,
	 * @param errorCode the integer winerror code received from the JNI call
	 * @return explanation of the winerror.
	 */
	public static String interpretIoError(final StringResource strRes, final int errorCode) {
		// Argument 0 is the numeric code and argument 1 the text. With a plain {0} in the pattern,
		// MessageFormat applies locale grouping, so 1392 can appear as "1,392".
		return MessageFormat.format(
			strRes.getString("error.code.0.message.1"),
			errorCode,
			getErrorMessage(strRes, errorCode));
	}
	
	/**
	 * Convert JNI winerror codes to Java Exceptions.
	 * @param strRes An instance of StringResource,
	 * @param method name of the Java calling method
	 * @param fileName filename
	 * @param errorCode from the JNI requester
	 * @return IOException based on the JNI winerror returned
	 */
	public static IOException interpretIoError(
			final StringResource strRes,
			final String method, final String fileName, final int errorCode) {
		// The message is built for every code before the exception type is chosen.
		final String errMsg = interpretIoError(strRes, errorCode);
		// Only these codes get a dedicated exception type. Codes 2 and 3 both yield
		// FileNotFoundException. For 5 and 80 the NIO exceptions get null file names, so the path
		// is not carried in those two.
		switch(errorCode) {
		case 2:
			return new FileNotFoundException(errMsg);
		case 3:
			return new FileNotFoundException(errMsg);
		case 5:
			return new AccessDeniedException(null, null, errMsg);
		case 32:
			return new SharingViolationException(errMsg, fileName);
		case 33:
			return new LockViolationException(errMsg, fileName);
		case 55:
			return new DeviceDoesNotExistException(errMsg, fileName);
		case 64:
			return new NetworkNameUnavailableException(errMsg, fileName);
		case 67:
			return new NetworkNameNotFoundException(errMsg, fileName);
		case 80:
			return new FileAlreadyExistsException(null, null, errMsg);
		case 112:
			return new DiskFullException(errMsg, fileName);
		case 123:
			return new InvalidNameException(errMsg, fileName);
		case 1314:
			return new RequiredPrivilegeNotHeldException(errMsg, fileName);
		case 1392:
			return new FileCorruptException(errMsg, fileName);
		// Codes such as 66, 85 or 1223 have localized text but still land here. Only this branch
		// puts the method name and path into the message.
		default:
			return new IOException(method + "; path=" + fileName + ", " + errMsg);
		}
	}

	/**
	 * Convert an NTSTATUS returned by an Nt* call to an exception.
	 * @param method description of the failed call
	 * @param fileName filename
	 * @param status the NTSTATUS returned
	 * @return IOException based on the NTSTATUS returned
	 */
	public static IOException interpretIoError(final String method, final String fileName, final NTSTATUS status) {
		final String errMsg = method + "; path=" + fileName + ", " + status;
		switch (status.getValue()) {
		case 0xC0000034: // STATUS_OBJECT_NAME_NOT_FOUND
		case 0xC000003A: // STATUS_OBJECT_PATH_NOT_FOUND
			return new FileNotFoundException(errMsg);
		case 0xC0000022: // STATUS_ACCESS_DENIED
			return new AccessDeniedException(fileName, null, errMsg);
		default:
			return new IOException(errMsg);
		}
	}
}
