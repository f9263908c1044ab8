package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.errors.win32.GetProcessAddressException;
import com.jalvelio.errors.win32.LibraryNotLoadedException;

/**
 * JNI layer over Win32 file, backup, encryption and device calls. The natives return an int status
 * and pass results back through one-element arrays, because Java cannot pass a pointer to a local.
 * Callers allocate each array and read index 0 afterwards. Handles travel as long so 64-bit values
 * fit. The Backup calls keep their native context in lpContext[0] between calls on one handle, so
 * the same array must be passed each time, and the Abort variants end the sequence. BackupSeek
 * takes the distance as one long instead of the low and high DWORD pair.
 */
public class Win32Kernel extends Win32Constants {
	/** Handle value indicating invalid/error. */
	static final long INVALID_HANDLE_VALUE = -1;

	static {
		// Every native method here binds to a5native, so it is loaded once at class
		// initialization, before any of them can run.
		NativeUtils.loadWindowsLibrary("a5native");
	}

	/**
	 * The module handle is returned from outval[0] only on ERROR_SUCCESS. Any other status becomes
	 * an unchecked LibraryNotLoadedException carrying the code, so there is no sentinel return to
	 * test.
	 */
	static long loadLibrary(final String libraryName) {
		final long[] outval = new long[1];
		final int rc = LoadLibrary(libraryName, outval);
		if (rc == ERROR_SUCCESS) {
			return outval[0];
		} else {
			throw new LibraryNotLoadedException("Could not load library '" + libraryName + "' error code: " + rc);
		}
	}

	/**
	 * Same contract as loadLibrary: the address comes from outval[0], and any other status throws
	 * with the procedure name and code.
	 */
	static long getProcAddress(final long librarHandle, final String procName) {
		final long[] outval = new long[1];
		final int rc = GetProcAddress(librarHandle, procName, outval);
		if (rc == ERROR_SUCCESS) {
			return outval[0];
		} else {
			throw new GetProcessAddressException("Could not get process address for '" + procName + "' error code: " + rc);
		}
	}

	// HMODULE WINAPI LoadLibrary(
	// _In_ LPCTSTR lpFileName
	// );
	private static native int LoadLibrary(String lpFileName, long[] outval);

	// FARPROC WINAPI GetProcAddress(
	// _In_ HMODULE hModule,
	// _In_ LPCSTR lpProcName
	// );
	private static native int GetProcAddress(long hModule, String lpProcName, long[] outval);

	// HANDLE WINAPI FindFirstFile(
	// _In_ LPCTSTR lpFileName,
	// _Out_ LPWIN32_FIND_DATA lpFindFileData
	// );
	private static native int FindFirstFile0(String lpFileName, int fInfoLevelId, int dwAdditionalFlags, long[] moutval, byte[] lpFindFileData);

	static int FindFirstFile(final String lpFileName, final int fInfoLevelId, final int dwAdditionalFlags, final long[] moutval, final byte[] lpFindFileData) {
		// The slot is seeded with INVALID_HANDLE_VALUE (-1) so a reused array never shows an older
		// handle. It reads -1 unless the native call stores a new one. moutval needs at least one
		// element, or this write fails before the native call.
		moutval[0] = INVALID_HANDLE_VALUE;
		return FindFirstFile0(lpFileName, fInfoLevelId, dwAdditionalFlags, moutval, lpFindFileData);
	}

	// BOOL WINAPI FindNextFile(
	// _In_ HANDLE hFindFile,
	// _Out_ LPWIN32_FIND_DATA lpFindFileData
	// );
	static native int FindNextFile(long hFindFile, byte[] lpFindFileData);

	// BOOL WINAPI FindClose(
	// _Inout_ HANDLE hFindFile
	// );
	static native int FindClose(long hFindFile);

	// BOOL WINAPI GetFileAttributesExW(
	// _In_ LPCWSTR lpFileName,
	// _In_ GET_FILEEX_INFO_LEVELS fInfoLevelId,
	// _Out_ LPVOID lpFileInformation
	// );
	static native int GetFileAttributesEx(String lpFileName, byte[] lpFileInformation);

	// BOOL GetFileSecurity(
	// _In_ LPCTSTR lpFileName,
	// _In_ SECURITY_INFORMATION RequestedInformation,
	// _Out_opt_ PSECURITY_DESCRIPTOR pSecurityDescriptor,
	// _In_ DWORD nLength,
	// _Out_ LPDWORD lpnLengthNeeded
	// );
	static native int GetFileSecurityLength(String lpFileName);
	static native int GetFileSecurity(String lpFileName, byte[] pSecurityDescriptor);

	// HANDLE WINAPI CreateFile(
	// _In_ LPCTSTR lpFileName,
	// _In_ DWORD dwDesiredAccess,
	// _In_ DWORD dwShareMode,
	// _In_ DWORD dwCreationDisposition,
	// _In_ DWORD dwFlagsAndAttributes,
	// );
	private static native int CreateFile0(String lpFileName, int dwDesiredAccess, int dwShareMode, int dwCreationDisposition, int dwFlagsAndAttributes, long[] moutval);

	static int CreateFile(final String lpFileName, final int dwDesiredAccess, final int dwShareMode, final int dwCreationDisposition, final int dwFlagsAndAttributes, final long[] moutval) {
		// This is the same seeding as FindFirstFile: a caller reusing moutval cannot mistake a
		// previous handle for one opened by this call.
		moutval[0] = INVALID_HANDLE_VALUE;
		return CreateFile0(lpFileName, dwDesiredAccess, dwShareMode, dwCreationDisposition, dwFlagsAndAttributes, moutval);
	}

	// BOOL WINAPI CreateDirectory(
	// _In_ LPCTSTR lpPathName,
	// _In_opt_ LPSECURITY_ATTRIBUTES lpSecurityAttributes
	// );
	static native int CreateDirectory(String lpPathName);

	// BOOL WINAPI ReadFile(
	// _Out_ HANDLE hFile,
	// _Out_ LPVOID lpBuffer,
	// _In_ DWORD nNumberOfBytesToRead,
	// _Out_opt_ LPDWORD lpNumberOfBytesRead,
	// _Inout_opt_ LPOVERLAPPED lpOverlapped
	// );
	static native int ReadFile(long hFile, byte[] lpBuffer, int nBufferOffset, int nNumberOfBytesToRead, int[] lpNumberOfBytesRead);

	// BOOL WINAPI WriteFile(
	// _In_ HANDLE hFile,
	// _In_ LPCVOID lpBuffer,
	// _In_ DWORD nNumberOfBytesToWrite,
	// _Out_opt_ LPDWORD lpNumberOfBytesWritten,
	// _Inout_opt_ LPOVERLAPPED lpOverlapped
	// );
	static native int WriteFile(long hFile, byte[] lpBuffer, int nBufferOffset, int nNumberOfBytesToWrite, int[] lpNumberOfBytesWritten);

	// DWORD WINAPI GetFileType(
	// _In_ HANDLE hFile
	// );
	static native int GetFileType(long hFile, int[] mretval);

	// BOOL WINAPI GetFileInformationByHandle(
	// _In_ HANDLE hFile,
	// _Out_ LPBY_HANDLE_FILE_INFORMATION lpFileInformation
	// );
	static native int GetFileInformationByHandle(long hFile, byte[] lpFileInformation);

	// BOOL WINAPI GetFileInformationByHandleEx(
	// _In_ HANDLE hFile,
	// _In_ FILE_INFO_BY_HANDLE_CLASS FileInformationClass,
	// _Out_ LPVOID lpFileInformation,
	// _In_ DWORD dwBufferSize
	// );
	static native int GetFileInformationByHandleEx(long hFile, int FileInformationClass, byte[] lpFileInformation);

	// BOOL WINAPI SetFileAttributes(
	// _In_ LPCTSTR lpFileName,
	// _In_ DWORD dwFileAttributes
	// );
	static native int SetFileAttributes(String lpFileName, int dwFileAttributes);

	// BOOL WINAPI SetFileInformationByHandle(
	// _In_ HANDLE hFile,
	// _In_ FILE_INFO_BY_HANDLE_CLASS FileInformationClass,
	// _In_ LPVOID lpFileInformation,
	// _In_ DWORD dwBufferSize
	// );
	static native int SetFileInformationByHandle(long hFile, int FileInformationClass, byte[] lpFileInformation);

	// BOOL WINAPI BackupRead(
	// _In_ HANDLE hFile,
	// _Out_ LPBYTE lpBuffer,
	// _In_ DWORD nNumberOfBytesToRead,
	// _Out_ LPDWORD lpNumberOfBytesRead,
	// _In_ BOOL bAbort,
	// _In_ BOOL bProcessSecurity,
	// _Inout_ LPVOID *lpContext
	// );
	static native int BackupRead(long hFile, byte[] lpBuffer, int nNumberOfBytesToRead, int bProcessSecurity, int[] lpNumberOfBytesRead, boolean bAbort, long[] lpContext);

	// BOOL WINAPI BackupRead(
	// _In_ HANDLE hFile,
	// _In_ BOOL bAbort,
	// _In_ BOOL bProcessSecurity,
	// _Inout_ LPVOID *lpContext
	// );
	static native int BackupReadAbort(long hFile, boolean bAbort, long[] lpContext);

	// BOOL WINAPI BackupSeek(
	// _In_ HANDLE hFile,
	// _In_ DWORD dwLowBytesToSeek,
	// _In_ DWORD dwHighBytesToSeek,
	// _Out_ LPDWORD lpdwLowByteSeeked,
	// _Out_ LPDWORD lpdwHighByteSeeked,
	// _Inout_ LPVOID *lpContext
	// );
	static native int BackupSeek(long hFile, long bytesToSeek, long[] lpdwLowByteSeeked, long[] lpContext);

	// BOOL WINAPI BackupWrite(
	// _In_ HANDLE hFile,
	// _In_ LPCBYTE lpBuffer,
	// _In_ DWORD nNumberOfBytesToWrite,
	// _Out_ LPDWORD lpNumberOfBytesWritten,
	// _In_ BOOL bAbort,
	// _In_ BOOL bProcessSecurity,
	// _Inout_ LPVOID *lpContext
	// );
	static native int BackupWrite(long hFile, byte[] lpBuffer, int nNumberOfBytesToWrite, int bProcessSecurity, int[] lpNumberOfBytesWritten, boolean bAbort, long[] lpContext);

	// BOOL WINAPI BackupWrite(
	// _In_ HANDLE hFile,
	// _In_ BOOL bAbort,
	// _In_ BOOL bProcessSecurity,
	// _Inout_ LPVOID *lpContext
	// );
	static native int BackupWriteAbort(long hFile, boolean bAbort, long[] lpContext);

	// BOOL WINAPI CloseHandle(
	// _In_ HANDLE hObject
	// );
	static native int CloseHandle(long hObject);

	// BOOL WINAPI SetFilePointerEx(
	// _Inout_ HANDLE hFile,
	// _In_ LARGE_INTEGER DistanceToMove,
	// _Out_opt_ PLARGE_INTEGER lpNewFilePointer,
	// _In_ DWORD dwMoveMethod
	// );
	static native int SetFilePointerEx(long hFile, long lDistanceToMove, int dwMoveMethod);

	// BOOL WINAPI FlushFileBuffers(
	// _In_ HANDLE hFile
	// );
	static native int FlushFileBuffers(long hFile);

	// BOOL WINAPI EmptyWorkingSet(
	// __in HANDLE hProcess
	// );
	static native int EmptyWorkingSet(long hProcess);

	// DWORD WINAPI InitializeEncryptedFileSupport (
	// __in WordReadPluginFunction pfReadPlugin,
	// __in LPCTSTR lpClientName,
	// __out PVOID * pvContext
	// );
	static native int InitializeEncryptedFileSupport(Class c, String methodName, String clientName, long[] pContext);

	// DWORD WINAPI OpenEncryptedFileRaw ( __in LPCTSTR lpFileName, __in ULONG ulFlags, __inout PVOID pvContext);
	static native int OpenEncryptedFileRaw(String fileName, int flags, long context, Object callback, long[] pHandle);

	// DWORD WINAPI ReadEncryptedFileRaw ( __in PFE_EXPORT_FUNC pfExportCallback, __in PVOID pvCallbackContext, __in PVOID pvContext);
	static native int ReadEncryptedFileRaw(long pContext);

	// VOID WINAPI CloseEncryptedFileRaw (__in PVOID pvContext);
	static native int CloseEncryptedFileRaw(long pContext);

	// VOID WINAPI ShutdownEncryptedFileSupport (__in PVOID pvContext);
	static native int ShutdownEncryptedFileSupport(long context);

	// BOOL WINAPI DeviceIoControl(
	// _In_ HANDLE hDevice,
	// _In_ DWORD dwIoControlCode,
	// _In_opt_ LPVOID lpInBuffer,
	// _In_ DWORD nInBufferSize,
	// _Out_opt_ LPVOID lpOutBuffer,
	// _In_ DWORD nOutBufferSize,
	// _Out_opt_ LPDWORD lpBytesReturned
	// );
	static native int DeviceIoControl(long hHandle, int ioCtrlCode, byte[] inBuffer, int inBufferSize, byte[] outBuffer, int outBufferSize, int[] bytesReturned);

	/**
	 * Passed as dwAdditionalFlags to FindFirstFile; it must equal the Win32 flag of the same name.
	 */
	static final int FIND_FIRST_EX_LARGE_FETCH = 2;

	/**
	 * Control codes go unchanged to DeviceIoControl as ioCtrlCode, so each must match the Windows
	 * value bit for bit.
	 */
	static final int FSCTL_SET_SPARSE = 0x900C4;

	static final int FSCTL_SET_ZERO_DATA = 0x980C8;

	/**
	 * CTL_CODE packs (device << 16) | (access << 14) | (function << 2) | method. With
	 * FILE_DEVICE_FILE_SYSTEM = 9 and zero access and method bits: 9 << 16 = 0x90000 and 41 << 2 =
	 * 0xA4, giving 0x900A4. Functions 42 and 43 give 0x900A8 and 0x900AC.
	 */
	static final int FSCTL_SET_REPARSE_POINT = 0x900A4; // #define FSCTL_SET_REPARSE_POINT CTL_CODE(FILE_DEVICE_FILE_SYSTEM, 41, METHOD_BUFFERED, FILE_SPECIAL_ACCESS)
	static final int FSCTL_GET_REPARSE_POINT = 0x900A8; // #define FSCTL_GET_REPARSE_POINT CTL_CODE(FILE_DEVICE_FILE_SYSTEM, 42, METHOD_BUFFERED, FILE_ANY_ACCESS)
	static final int FSCTL_DELETE_REPARSE_POINT = 0x900AC; // #define FSCTL_DELETE_REPARSE_POINT CTL_CODE(FILE_DEVICE_FILE_SYSTEM, 43, METHOD_BUFFERED, FILE_SPECIAL_ACCESS)

	static final int IOCTL_DISK_GET_DRIVE_LAYOUT_EX = 0x70050;

	static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x2D1400;

}
