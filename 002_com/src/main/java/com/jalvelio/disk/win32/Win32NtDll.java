package com.jalvelio.disk.win32;

/**
 * Invokes ntdll win32 functions directly using JNI.
 * 
 *
 */
class Win32NtDll {
	private static final String ntDllName = "NtDll.dll";
	private static final long ntQueryInformationFileHandle;
	private static final long ntQueryDirectoryFileHandle;
	
	/**
	 * Static Constructor, load the library and init the NT call functions
	 */
	static {
		// Resolved once per class load. A missing library or entry point throws here and fails
		// class initialization, so no query method can run with an unresolved address.
		long handle = Win32Kernel.loadLibrary(ntDllName);
		ntQueryInformationFileHandle = Win32Kernel.getProcAddress(handle, "NtQueryInformationFile");
		ntQueryDirectoryFileHandle = Win32Kernel.getProcAddress(handle, "NtQueryDirectoryFile");
	}
	
	/**
     * NtQueryInformationFile
     * @param	hFile		the file handle
     * @param	fileInfoLevelId FILE_INFORMATION_CLASS
     * @param	data to read
     * @return				int result code. 0 = success
     */
	static int queryInformationFile(long hFile, int fileInfoLevelId, byte[] data) {
		// The entry-point address is passed with every call, and the native side calls through it.
		return NtQueryInformationFile(ntQueryInformationFileHandle, hFile, fileInfoLevelId, data);
	}
	
	private static native int NtQueryInformationFile(long handle, long hFile, int fileInfoLevelId, byte[] data);
	
	/**
     * NtQueryDirectoryFile
     * @param	hFile		the directory handle
     * @param	fileInfoLevelId FILE_INFORMATION_CLASS
     * @param	data to read
     * @return				int result code. 0 = success
     */
	static int queryDirectoryFile(long hFile, int fileInfoLevelId, byte[] data) {
		return NtQueryDirectoryFile(ntQueryDirectoryFileHandle, hFile, fileInfoLevelId, data);
	}
	
	private static native int NtQueryDirectoryFile(long handle, long hFile, int fileInfoLevelId, byte[] data);
}
