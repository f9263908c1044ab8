package com.jalvelio.disk.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * An interface which extends and replaces {@link Kernel32} in order to 
 * provide additional OS API support not provided by JNA or to enable any workarounds 
 * to existing JNA functionality. 
 *
 */
public interface Kernel32Ex extends Kernel32 {
	
	/**
	 * A DLL Win32 API Accessor
	 */
	public static final Kernel32Ex INSTANCE = Native.loadLibrary(
		"kernel32", 
		Kernel32Ex.class, 
		W32APIOptions.UNICODE_OPTIONS);
	
	/**
	 * Retrieves information about the file system and volume associated with the specified root directory.
	 * <p>
	 * An application should specify a <strong>&quot;\\?\Volume{GUID}\&quot;</strong> string as the root directory name in a call 
	 * to the <strong>GetVolumeInformation</strong> function.
	 * <p>
	 * If the returned file system is FAT, the <strong>maxComponentLen</strong> parameter returns 255, which includes the maximum
	 * subdirectory name <em>plus</em> its trailing null termination character.
	 * 
	 * @param rootPathName				The root of the file system. If this parameter is <code>null</code>, the root of
	 * 									the file system from which the application image was loaded is used.
	 * @param volumeNameBuffer			A buffer that receives the name of a specified volume. The maximum buffer size is
	 * 									MAX_PATH+1. If this parameter is <code>null</code>, the name is not returned.
	 * @param volumeNameSize			The length of a volume name buffer, in TCHARs. The maximum buffer size is MAX_PATH+1. 
	 * 									This parameter is ignored if the volume name buffer is <code>null</code>.
	 * @param serialNumber				A pointer to a variable that receives the volume serial number. This parameter can
	 * 									be <code>null</code> if the serial number is not required.
	 * @param maximumComponentLength	If this parameter is <code>null</code>, the maximum length is not returned.
	 * @param fileSystemFlags			A pointer to a variable that receives flags associated with the file system.
	 * @param fileSystemNameBuffer		A pointer to a buffer that receives the name of the file system, for example, the 
	 * 									FAT file system or the NTFS file system. The buffer size is specified by the value of 
	 * 									<strong>fileSystemNameSize</strong>. If this parameter is <code>null</code>, the name of the 
	 * 									file system is not returned.
	 * @param fileSystemNameSize		The length of the file system name buffer, in TCHARs. The maximum buffer size is MAX_PATH+1. 
	 * 									This parameter is ignored if the file system name buffer is <code>null</code>.
	 */
	public boolean GetVolumeInformation(
		String rootPathName,
		char[] volumeNameBuffer,
		int volumeNameSize,
		IntByReference serialNumber,
		IntByReference maximumComponentLength,
		IntByReference fileSystemFlags,
		char[] fileSystemNameBuffer,
		int fileSystemNameSize);
	
	/**
	 * Retrieves the name of a volume on a computer. 
	 * <p>
	 * Finds the first volume in the underlying operating system. Similar to the <b>FindFirstFile</b> routine.
	 * <p>
	 * The <b>FindFirstVolume</b> result <b>VolumeName</b> includes the <b>\\?\</b> global path prefix. 
	 * 
	 * @param volumeName			A pointer to the buffer to receive the volume name.
	 * @param volumeNameLength		The size of the <em>volumeName</em> buffer.
	 */
	public WinNT.HANDLE FindFirstVolume(
		char[] volumeName,
		int volumeNameLength);
	
	/**
	 * Continues a volume search started by a call to the <b>FindFirstVolume</b> routine.
	 * 
	 * @param findVolume			The opened handle from <b>FindFirstVolume</b>.
	 * @param volumeName			A pointer to the buffer to receive the volume name.
	 * @param volumeNameLength		The size of the <em>volumeName</em> buffer.
	 */
	public boolean FindNextVolume(
		WinNT.HANDLE findVolume,
		char[] volumeName,
		int volumeNameLength);
	
	/**
	 * Closes the specified volume search handle.
	 * <p>
	 * The <b>FindFirstVolume</b> or <b>FindNextVolume</b> function uses this handle to search the volume set for volume names.
	 * 
	 * @param findVolume			The opened handle from <b>FindFirstVolume</b> or <b>FindNextVolume</b>.
	 */
	public boolean FindVolumeClose(
		WinNT.HANDLE findVolume);
	
	/**
	 * Gets a list of the paths of all drives to which a volume is mounted.
	 * 
	 * @param volumeName			A pointer to a string that contains a volume name.
	 * 								You can obtain a volume name from the <b>FindFirstVolume</b> routine.
	 * @param pathNames				A pointer to a buffer that receives the drive paths names for the volume name.
	 */
	public boolean GetVolumePathNamesForVolumeName(
		String volumeName,
		char[] pathNames,
		int pathNamesLength,
		IntByReference returnLength);
	
	/**
	 * Finds the first NTFS volume mount point. This function requires that you specify a directory on the volume to search.
	 * <p>
	 * The <b>FindFirstVolumeMountPoint</b> function returns the first volume mount point on a volume in the form 
	 * of a relative junction point name.
	 * <p>
	 * Use the FindVolumeMountPointClose function to close the handle.
	 * <p>
	 * To search for additional volume mount points on the volume, call the FindNextVolumeMountPoint function.
	 * 
	 * @param rootPathName			The path to the root of the file system, starting with
	 * 								<strong>\\?\</strong>.
	 * @param volumeMountPoint		A pointer to the buffer that receives the relative junction point name of the first mounted
	 * 								folder found.
	 * @param volumeMountPointLength	The size of the receiving buffer, in TCHARs.
	 * @return						If the function succeeds, the return value is the search handle and the caller is responsible
	 * 								for closing this handle. If the function fails, the return value is an invalid handle. To get extended
	 * 								error information, call GetLastError.
	 */
	public WinNT.HANDLE FindFirstVolumeMountPoint(
		String rootPathName,
		char[] volumeMountPoint,
		int volumeMountPointLength);
	
	/**
	 * Continues a volume mount point search started by a call to the FindFirstVolumeMountPoint function.
	 * 
	 * @param findMountPoint		The search handle returned by a previous call to the FindFirstVolumeMountPoint function.
	 * @param volumeMountPoint		A pointer to the buffer that receives the relative junction point name found:
	 * 								eg: <strong>\Folder1\Folder2\</strong>
	 * @param volumeMountPointLength	The size of the receiving buffer, in <b>TCHARs</b>.
	 */
	public boolean FindNextVolumeMountPoint(
		WinNT.HANDLE findMountPoint,
		char[] volumeMountPoint,
		int volumeMountPointLength);
	
	/**
	 * Closes the specified volume mount point search handle.
	 * 
	 * @param findMountPoint		The search handle returned by a previous call to the FindFirstVolumeMountPoint function.
	 */
	public boolean FindVolumeMountPointClose(
		WinNT.HANDLE findMountPoint);
	
	/**
	 * Fills a buffer with strings that specify valid drives in the system.
	 * 
	 * @param bufferLength			The maximum number of <b>TCHARs</b> to be copied to the buffer, not including the terminating null
	 * 								character.
	 * @param buffer				A pointer to a buffer that receives a series of null-terminated strings, one for each valid drive
	 * 								in the system, ending with a second null character.
	 * @return						If the function succeeds, the return value is the length, in <b>TCHARs</b>, of the strings copied to the
	 * 								buffer, not including the terminating null character. If the function fails, the return 
	 * 								value is <b>zero</b>.
	 */
	public int GetLogicalDriveStrings(
		int bufferLength,
		char[] buffer);
	
	/**
	 * Retrieves the volume mount point where the specified path is mounted
	 * 
	 * @param fileName				The input path string, whose volume mount point is to be returned.
	 * @param volumePathName		A pointer to a buffer that receives the volume mount point.
	 * @param volumePathNameLength	The length of the buffer to receive the volume mount point.
	 * @return						<code>true</code> if the volume mount point was successfully retrieved.
	 */
	public boolean GetVolumePathName(
		String fileName,
		char[] volumePathName,
		int volumePathNameLength);
	
	/**
	 * Retrieves a volume <b>GUID</b> path for the volume that is associated with the specified volume mount
	 * point.
	 * 
	 * @param volumeMountPoint		The path string that contains the volume mount point to be queried.
	 * @param volumeName			A pointer to a buffer that receives the unique volume name: \\?\Volume\{GUID}\.
	 * @param volumeNameLength		The length of the buffer to receive the unique volume name, in <b>TCHARs</b>.
	 * @return						<code>true</code> if the volume <b>GUID</b> path for the volume was successfully retrieved.
	 */
	public boolean GetVolumeNameForVolumeMountPoint(
		String volumeMountPoint,
		char[] volumeName,
		int volumeNameLength);
	
	/**
	 * Retrieves a <b>NetBIOS</b> or <b>DNS</b> name associated with the local computer.
	 * 
	 * @param nameType				C_NET_COMPUTER_NAME_TYPE
	 * @param buffer				A pointer to a buffer that receives the null-terminated computer name.
	 * @param bufferSize			A pointer to a variable that specifies the size of the buffer, in <b>TCHARs</b>,
	 * 								including the terminating <b>null</b> character. On an insufficient buffer it receives
	 * 								the required size.
	 * @return						<code>true</code> if the computer name was returned.
	 */
	public boolean GetComputerNameEx(
		int nameType,
		char[] buffer,
		IntByReference bufferSize);
	
	/**
	 * Retrieves the current mapping for an <b>MS-DOS</b> device name.
	 * 
	 * @param deviceName			A <b>null</b>-terminated string that specifies the <b>MS-DOS</b> device name to query.
	 * 								The device name cannot have a trailing backslash; for example, use <strong>C:</strong>, not <strong>C:\</strong>.
	 * @param targetPath			A pointer to a buffer that will receive the result of the <b>QueryDosDevice</b> query.
	 * @param ucchMax				The maximum number of <b>TCHARs</b> that can be stored into the buffer pointed to by targetPath.
	 * @return						The number of <b>TCHARs</b> stored into the buffer, or zero on failure.
	 */
	public int QueryDosDevice(
		String deviceName,
		/* char* */char[] targetPath,
		int ucchMax);
}
