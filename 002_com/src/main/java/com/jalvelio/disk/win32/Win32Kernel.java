package com.jalvelio.disk.win32;

import com.jalvelio.errors.win32.GetProcessAddressException;
import com.jalvelio.errors.win32.LibraryNotLoadedException;
import com.talrotro.common.win32.NativeWin32;

/**
 * Invokes kernel32 win32 functions directly using JNI.
 * 
 *
 */
class Win32Kernel extends Win32Constants {
	
	/**
	 * These fields hide the Win32Constants fields of the same name, so references in this class
	 * resolve here. Both copies must keep the same value.
	 */
	static final long INVALID_HANDLE_VALUE = -1L;
	static final int FIND_FIRST_EX_LARGE_FETCH = 2;
	
	/**
	 * Static Constructor, prep the JNI link library.
	 */
	static {
		// Runs once, on first use of the class, before any native method below is invoked.
		// Win32NtDll relies on this when it calls loadLibrary.
		NativeWin32.load();
	}
	
	/**
     * Load a Win32 library and return its handle.
     * @param	name	the library name
     * @return			the handle
     */
	static long loadLibrary(String name) {
        // A one-element array serves as the out-parameter that receives the module handle.
        long[] lpLibrary = new long[1];
        int result = LoadLibrary(name, lpLibrary);
        // A nonzero result is a Win32 error code. Slot 0 is read only on success.
        if (result == 0) {
            return lpLibrary[0];
        }
        // Failure is always reported by throwing, never by returning a sentinel handle.
        throw new LibraryNotLoadedException("Could not load library '" + name + "' error code: " + result);
    }
	
	/**
	 * Look up an exported function and return its address.
	 * @param	handle	the handle of Win32 library
	 * @param	name	the name of exported function
	 * @return			the address
	 */
	static long getProcAddress(long handle, String name) {
        // A one-element array receives the function address from the native side.
        long[] lpAddress = new long[1];
        int result = GetProcAddress(handle, name, lpAddress);
        if (result == 0) {
            return lpAddress[0];
        }
        // This throws instead of returning 0, so callers never hold an unresolved address.
        throw new GetProcessAddressException("Could not get process address for '" + name + "' error code: " + result);
    }
	
	/**
	 * Private, so callers go through loadLibrary, which turns the error code into an exception.
	 */
	private static native int LoadLibrary(String name, long[] lpLibrary);
	
	/**
	 * Private, so callers go through getProcAddress, which turns the error code into an exception.
	 */
	private static native int GetProcAddress(long hLibrary, String name, long[] lpAddress);
	
	/**
     * Finds the first file matching a search name.
     * @param	searchName		filename to find, may have a wildcard
     * @param	fileInfoLevelId	C_FINDEX_INFO_LEVELS
     * @param	searchOp		additional search flags
     * @param	fndHandle		returned find handle, a long array with one value.
     * @param	data			JNIFILEDATA struct. See nativewin32.h 
     * @return					int result code. 0 = success
     */
	private static native int FindFirstFile0(String searchName, int fileInfoLevelId, 
			int searchOp, long[] fndHandle, byte[] data);
	
	static int FindFirstFile(String searchName, int fileInfoLevelId, 
			int searchOp, long[] fndHandle, byte[] data) {
		// Preset so that, if the native call does not write the slot, the caller sees the invalid
		// marker rather than whatever the array held before.
		fndHandle[0] = INVALID_HANDLE_VALUE;
		return FindFirstFile0(searchName, fileInfoLevelId, searchOp, fndHandle, data);
	}
	
	/**
     * FindNextFileW
     * @param	hFind		the search handle
     * @param	data		JNIFILEDATA struct. See nativewin32.h 
     * @return				int result code. 0 = success
     */
	static native int FindNextFile(long hFind, byte[] data);
	
	/**
     * FindClose
     * @param	hFind		the search handle
     * @return				int result code. 0 = success
     */
	static native int FindClose(long hFind);
	
	/**
     * GetFileAttributesExW
     * @param	fileName		filename
     * @param	data			JNIFILEDATA struct. See nativewin32.h 
     * @return					int result code. 0 = success
     */
	static native int GetFileAttributesEx(String fileName, byte[] data);
	
	
	/**
     * GetFileSecurityW
     * @param	fileName		filename
     * @return					int buffer length needed to read security. 0 = failure
     */
	static native int GetFileSecurityLength(String fileName);
	
	/**
     * GetFileSecurityW
     * @param	fileName		filename
     * @param	data			buffer receiving the security data
     * @return					int result code
     */
	static native int GetFileSecurity(String fileName, byte[] data);
	
	/**
	 * Private. Callers use CreateFile, which presets the output handle first.
	 */
	private static native int CreateFile0(String fileName, int dwDesiredAccess, int dwShareMode,
			int dwCreationDisposition, int dwFlags, long[] hFile);
	
	/**
     * CreateFile
     * @param	fileName		filename
     * @param	dwDesiredAccess	The handle access level 
     * @param	dwShareMode		How the file or directory is shared
     * @param	dwCreationDisposition
     * @param	dwFlags			handle flags
     * @param	hFile			the output file handle, a long array with one value.
     * @return	int result code. 0 = success
     */
	static int CreateFile(String fileName, int dwDesiredAccess, int dwShareMode,
			int dwCreationDisposition, int dwFlags, long[] hFile) {
		// Same preset as in FindFirstFile. After a failed call, hFile[0] is INVALID_HANDLE_VALUE
		// unless the native side overwrote it.
		hFile[0] = INVALID_HANDLE_VALUE;
		return CreateFile0(fileName, dwDesiredAccess, dwShareMode,
				dwCreationDisposition, dwFlags, hFile);
	}
	
	/**
     * WriteFile
     * @param	hFile	the output file handle
     * @param	data	output data
     * @param	offset	output offset
     * @param	length	output length
     * @param	outLength	output length
     * @return	int result code. 0 = success
     */
	static native int WriteFile(long hFile, byte[] data, int offset, int length, int[] outLength);
	
	/**
     * GetFileInformationByHandle
     * @param	hFile		the file handle
     * @param	data		JNIFILEDATA struct. See nativewin32.h 
     * @return				int result code. 0 = success
     */
	static native int GetFileInformationByHandle(long hFile, byte[] data);
	
	/**
     * GetFileInformationByHandleEx
     * @param	hFile		the file handle
     * @param	fileInfoLevelId C_FILE_INFO_BY_HANDLE_CLASS
     * @param	data		JNIFILEDATA struct. See nativewin32.h 
     * @return				int result code. 0 = success
     */
	static native int GetFileInformationByHandleEx(long hFile, int fileInfoLevelId, byte[] data);
	
	/**
     * SetFileAttributesW
     * @param	lpFileName		filename
     * @param	dwFileAttributes	the file attributes
     * @return					int result code. 0 = success
     */
	static native int SetFileAttributes(String lpFileName, int dwFileAttributes);
	
	/**
     * SetFileInformationByHandle
     * @param	hFile		the file handle
     * @param	fileInfoLevelId C_FILE_INFO_BY_HANDLE_CLASS
     * @param	data		JNIFILEDATA struct. See nativewin32.h 
     * @return				int result code. 0 = success
     */
	static native int SetFileInformationByHandle(long hFile, int fileInfoLevelId, byte[] data);
	
	/**
     * BackupRead
     * @param	hFile		the file handle
     * @param	data		buffer receiving the data
     * @param	offset		output offset
     * @param	length	output length
     * @param	outLength	output length
     * @param	slow		fast=false, slow=true
     * @param	context		operation content
     * @return				int result code. 0 = success
     */
	static native int BackupRead(long hFile, byte[] data, int offset, int length, 
			int[] outLength, boolean slow, long[] context);
	
	/**
     * BackupReadAbort
     * @param	hFile		the file handle
     * @param	slow		fast=false, slow=true
     * @param	context		operation content
     * @return				int result code. 0 = success
     */
	static native int BackupReadAbort(long hFile, boolean slow, long[] context);
	
	/**
     * BackupSeek
     * @param	hFile		the file handle
     * @param	offset		output offset
     * @param	seekBack	the asked for seeked
     * @param	context	operation content
     * @return				int result code. 0 = success
     */
	static native int BackupSeek(long hFile, long offset, long[] seekBack, long[] context);
	
	
	/**
     * BackupWrite
     * @param	hFile		the file handle
     * @param	data		input data
     * @param	offset		input offset
     * @param	length		input length
     * @param	outLength	output length
     * @param	slow		fast=false, slow=true
     * @param	context		operation content
     * @return				int result code. 0 = success
     */
	static native int BackupWrite(long hFile, byte[] data, int offset, int length, 
			int[] outLength, boolean slow, long[] context);
	
	/**
     * BackupWriteAbort
     * @param	hFile		the file handle
     * @param	slow		fast=false, slow=true
     * @param	context		operation content
     * @return				int result code. 0 = success
     */
	static native int BackupWriteAbort(long hFile, boolean slow, long[] context);
	
	/**
     * CloseHandle
     * @param	hFile		the closing file handle
     * @return				int result code. 0 = success
     */
	static native int CloseHandle(long hFile);
	
	/**
     * SetFilePointerEx
     * @param	hFile		the file handle
     * @param	distance	new distance
     * @param	dwMoveMethod	disposition
     * @return				int result code. 0 = success
     */
	static native int SetFilePointerEx(long hFile, long distance, int dwMoveMethod);
	
	/**
     * InitializeEncryptedFileSupport
     * @param	callbackClass		the callback java class
     * @param	callbackMethodName	callback java method
     * @param	callbackMethodSignature	callback java method signature
     * @param	context				the encrypted file context
     * @return						int result code. 0 = success
     */
	static native int InitializeEncryptedFileSupport(
			Class callbackClass, 
			String callbackMethodName, 
			String callbackMethodSignature,
			/* PVOID* */long[] context);
	
	/**
     * OpenEncryptedFileRaw
     * @param	lpFileName		filename
     * @param	dwFlags			operation flags
     * @param	context			the encrypted file context
     * @param	callbackContext	the encrypted callback context
     * @param	lpContext		the operation context
     * @return	int result code. 0 = success
     */
	static native int OpenEncryptedFileRaw(String lpFileName, int dwFlags, long context,
			Object callbackContext, long[] lpContext);
	
	/**
     * ReadEncryptedFileRaw
     * @param	context	operation content
     * @return				int result code. 0 = success
     */
	static native int ReadEncryptedFileRaw(long context);
	
	/**
     * CloseEncryptedFileRaw
     * @param	context	operation content
     * @return				int result code. 0 = success
     */
	static native int CloseEncryptedFileRaw(long context);
	
	/**
     * ShutdownEncryptedFileSupport
     * @param	context	operation content
     * @return	int result code. 0 = success
     */
	static native int ShutdownEncryptedFileSupport(long context);
}
