package com.jalvelio.host;

import com.google.common.base.Optional;
import com.google.common.io.BaseEncoding;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface HostInfoService {
	public String getName();
	public boolean canProvideService();
	
	/**
	 * Absent when CPUID data is unavailable; the minimal implementation is always absent.
	 */
	public Optional<CpuId> getCpuId (int type);
	/**
	 * Null when unknown.
	 */
	public Long getTotalMemoryInBytes ();
	
	public boolean allCharsInFileExclusionLegal (String fileExclusion);
	public boolean allCharsInFolderExclusionLegal (String folderExclusion);

	/**
	 * The hardware (MAC) addresses of the network interfaces, e.g. "00-1A-2B-3C-4D-5E", in the
	 * order the system lists them; loopback and virtual interfaces without one are left out.
	 */
	default List<String> getHardwareAddresses() {
		List<String> addresses = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					addresses.add(BaseEncoding.base16().withSeparator("-", 2).encode(mac));
				}
			}
		} catch (SocketException ex) {
			LoggerFactory.getLogger(HostInfoService.class).warn("could not list network interfaces", ex);
		}
		return addresses;
	}

	/**
	 * Whether both paths name the same file or folder: the same existing file, else the same
	 * normalized absolute path, compared without case where file names ignore it.
	 */
	default boolean isSamePath(String path, String otherPath) {
		Path left = Paths.get(path).toAbsolutePath().normalize();
		Path right = Paths.get(otherPath).toAbsolutePath().normalize();
		try {
			if (Files.exists(left) && Files.exists(right)) {
				return Files.isSameFile(left, right);
			}
		} catch (IOException ex) {
			LoggerFactory.getLogger(HostInfoService.class).debug("could not compare {} and {}", left, right, ex);
		}
		return SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC
				? left.toString().equalsIgnoreCase(right.toString())
				: left.equals(right);
	}
}
