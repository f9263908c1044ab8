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
	private static final long ntQueryVolumeInformationFileHandle;
	private static final long ntCreateFileHandle;
	
	/**
	 * Static Constructor, load the library and init the NT call functions
	 */
	static {
		// Resolved once per class load. A missing library or entry point throws here and fails
		// class initialization, so no query method can run with an unresolved address.
		long handle = Win32Kernel.loadLibrary(ntDllName);
		ntQueryInformationFileHandle = Win32Kernel.getProcAddress(handle, "NtQueryInformationFile");
		ntQueryDirectoryFileHandle = Win32Kernel.getProcAddress(handle, "NtQueryDirectoryFile");
		ntQueryVolumeInformationFileHandle = Win32Kernel.getProcAddress(handle, "NtQueryVolumeInformationFile");
		ntCreateFileHandle = Win32Kernel.getProcAddress(handle, "NtCreateFile");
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

	/**
	 * The forms below fill data[offset, offset + length) and return the IO_STATUS_BLOCK: the
	 * NTSTATUS and the information value, for queries the number of bytes written.
	 */
	static Win32IoStatusBlock ntQueryInformationFile(long hFile, int fileInfoLevelId, byte[] data, int offset, int length) {
		long[] information = new long[1];
		int status = NtQueryInformationFile(ntQueryInformationFileHandle, hFile, fileInfoLevelId, data, offset, length, information);
		return new Win32IoStatusBlock(status, information[0]);
	}

	static Win32IoStatusBlock ntQueryDirectoryFile(long hFile, int fileInfoLevelId, byte[] data, int offset, int length) {
		long[] information = new long[1];
		int status = NtQueryDirectoryFile(ntQueryDirectoryFileHandle, hFile, fileInfoLevelId, data, offset, length, information);
		return new Win32IoStatusBlock(status, information[0]);
	}

	static Win32IoStatusBlock ntQueryVolumeInformationFile(long hFile, int fsInfoLevelId, byte[] data, int offset, int length) {
		long[] information = new long[1];
		int status = NtQueryVolumeInformationFile(ntQueryVolumeInformationFileHandle, hFile, fsInfoLevelId, data, offset, length, information);
		return new Win32IoStatusBlock(status, information[0]);
	}

	/**
	 * NtCreateFile relative to rootDirectory, the file named by its 64-bit file id
	 * (FILE_OPEN_BY_FILE_ID in createOptions). ioStatus receives the status and information.
	 */
	static NTSTATUS ntCreateFile(long[] fileHandle, int desiredAccess, long rootDirectory, long fileId, int[] ioStatus,
			int allocationSize, int fileAttributes, int shareAccess, int createDisposition, int createOptions) {
		return new NTSTATUS(NtCreateFile(ntCreateFileHandle, fileHandle, desiredAccess, rootDirectory, fileId, ioStatus,
				allocationSize, fileAttributes, shareAccess, createDisposition, createOptions));
	}

	/**
	 * NtCreateFile of a name relative to rootDirectory (0 for an absolute NT path).
	 */
	static NTSTATUS ntCreateFile(long[] fileHandle, int desiredAccess, long rootDirectory, String fileName, int[] ioStatus,
			int allocationSize, int fileAttributes, int shareAccess, int createDisposition, int createOptions) {
		return new NTSTATUS(NtCreateFile(ntCreateFileHandle, fileHandle, desiredAccess, rootDirectory, fileName, ioStatus,
				allocationSize, fileAttributes, shareAccess, createDisposition, createOptions));
	}

	private static native int NtQueryInformationFile(long handle, long hFile, int fileInfoLevelId, byte[] data, int offset, int length, long[] information);

	private static native int NtQueryDirectoryFile(long handle, long hFile, int fileInfoLevelId, byte[] data, int offset, int length, long[] information);

	private static native int NtQueryVolumeInformationFile(long handle, long hFile, int fsInfoLevelId, byte[] data, int offset, int length, long[] information);

	private static native int NtCreateFile(long handle, long[] fileHandle, int desiredAccess, long rootDirectory, long fileId, int[] ioStatus,
			int allocationSize, int fileAttributes, int shareAccess, int createDisposition, int createOptions);

	private static native int NtCreateFile(long handle, long[] fileHandle, int desiredAccess, long rootDirectory, String fileName, int[] ioStatus,
			int allocationSize, int fileAttributes, int shareAccess, int createDisposition, int createOptions);
}
