/*
 * Holds the numeric Win32 and NT constants that the package's JNI wrappers take as arguments or
 * compare results against; Win32Kernel inherits them by extending this class. Each value has to
 * equal the native definition, since it is passed straight through to the system call.
 */
package com.jalvelio.disk.win32;

/**
 * Integer constants used by Win32Kernel and Win32NtDll.
 * 
 */
class Win32Constants {
	
	static final int MAX_PATH = 260;
	
	/**
	 * Win32Kernel redeclares this field and FIND_FIRST_EX_LARGE_FETCH with the same values, hiding
	 * these, so both copies must stay equal.
	 */
	static final long INVALID_HANDLE_VALUE = -1L;
	
	static final int ERROR_SUCCESS = 0;
	/**
	 * FindNextFile reports this code when a search is exhausted, so callers treat it as normal
	 * loop termination rather than failure.
	 */
	static final int ERROR_NO_MORE_FILES = 18;
	static final int ERROR_CALL_NOT_IMPLEMENTED = 120;
	static final int ERROR_INSUFFICIENT_BUFFER = 122;
	
	static final int FIND_FIRST_EX_LARGE_FETCH = 2;
	
	static final int FileBasicInfo = 0;
	static final int FileDispositionInfo = 4;
	static final int FileAllocationInfo = 5;
	static final int FileEndOfFileInfo = 6;
	
	/**
	 * Creation dispositions for Win32Kernel.CreateFile; they are not interchangeable with the
	 * FILE_SUPERSEDE group below.
	 */
	static final int CREATE_NEW = 1;
	static final int CREATE_ALWAYS = 2;
	static final int OPEN_EXISTING = 3;
	static final int OPEN_ALWAYS = 4;
	static final int TRUNCATE_EXISTING = 5;
	
	static final int DELETE = 0x00010000;
	static final int READ_CONTROL = 0x00020000;
	static final int WRITE_DAC = 0x00040000;
	static final int WRITE_OWNER = 0x00080000;
	static final int SYNCHRONIZE = 0x00100000;
	
	/**
	 * Flag values for the dwFlags argument of OpenEncryptedFileRaw.
	 */
	static final int OPEN_FOR_EXPORT = 0x0;
	static final int CREATE_FOR_IMPORT = 0x1;
	static final int CREATE_FOR_DIR = 0x2;
	static final int OVERWRITE_HIDDEN = 0x4;
	
	static final int ACCESS_SYSTEM_SECURITY = 0x01000000;
	
	static final int FILE_APPEND_DATA = 4;
	static final int FILE_READ_ATTRIBUTES = 128;
	static final int FILE_WRITE_ATTRIBUTES = 256;
	static final int FILE_READ_EA = 8;
	/**
	 * 0x80000000 does not fit a positive int, so GENERIC_READ is negative in Java; combine it with
	 * bitwise OR only, never compare with less-than.
	 */
	static final int GENERIC_READ = 0x80000000;
	static final int GENERIC_WRITE = 0x40000000;
	static final int GENERIC_ALL = 0x10000000;
	
	static final int FILE_ATTRIBUTE_NORMAL = 128;
	static final int FILE_ATTRIBUTE_SYSTEM = 4;
	
	static final int FILE_READ_DATA = 1;
	static final int FILE_WRITE_DATA = 2;
	static final int FILE_WRITE_EA = 16;
	
	/**
	 * Both equal READ_CONTROL, so OR-ing them together adds no extra right.
	 */
	static final int STANDARD_RIGHTS_READ = 0x00020000;
	static final int STANDARD_RIGHTS_WRITE = 0x00020000;
	
	static final int FILE_SHARE_READ = 1;
	static final int FILE_SHARE_WRITE = 2;
	static final int FILE_SHARE_DELETE = 4;
	
	/**
	 * Dispositions for the createDisposition argument of Win32NtDll.ntCreateFile.
	 */
	static final int FILE_SUPERSEDE = 0;
	static final int FILE_OPEN = 1;
	static final int FILE_CREATE = 2;
	static final int FILE_OPEN_IF = 3;
	static final int FILE_OVERWRITE = 4;
	static final int FILE_OVERWRITE_IF = 5;
	
	static final int FILE_FLAG_OPEN_REPARSE_POINT = 0x00200000;
	static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000;
	static final int FILE_FLAG_NO_BUFFERING = 0x20000000;
	static final int FILE_FLAG_SEQUENTIAL_SCAN = 0x08000000;
	static final int FILE_DELETE_ON_CLOSE = 4096;
	static final int FILE_OPEN_BY_FILE_ID = 8192;
	
	static final int FILE_WRITE_THROUGH = 2;
	static final int FILE_SEQUENTIAL_ONLY = 4;
	static final int FILE_NO_INTERMEDIATE_BUFFERING = 8;
	static final int FILE_RANDOM_ACCESS = 2048;
	static final int FILE_SYNCHRONOUS_IO_ALERT = 16;
	static final int FILE_SYNCHRONOUS_IO_NONALERT = 32;
	
	static final int FILE_DIRECTORY_FILE = 0x00000001;
	static final int FILE_NON_DIRECTORY_FILE = 0x00000040;
	
	static final int FSCTL_CREATE_USN_JOURNAL = 590055;
	static final int FSCTL_ENUM_USN_DATA = 590003;
	static final int FSCTL_GET_NTFS_FILE_RECORD = 589928;
	static final int FSCTL_GET_NTFS_VOLUME_DATA = 589924;
	static final int FSCTL_QUERY_USN_JOURNAL = 590068;
	
	static final int FILE_GENERIC_READ = 0x00120089;
	/**
	 * Evaluates to 0x00020000|2|256|16|4|0x00100000 = 0x00120116.
	 */
	static final int FILE_GENERIC_WRITE = (STANDARD_RIGHTS_WRITE | FILE_WRITE_DATA | FILE_WRITE_ATTRIBUTES | FILE_WRITE_EA | FILE_APPEND_DATA | SYNCHRONIZE);
}
