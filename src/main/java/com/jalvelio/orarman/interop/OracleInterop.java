package com.jalvelio.orarman.interop;

import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Stack;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class which goal is to provide functions to search for and connect to the Oracle server installation.
 * <br>
 * A database connection can be initiated by a call to getConnection(), or the parent oracle folder can be determined by a call to findOracleHome().
 */
public class OracleInterop {

	private static final Logger LOGGER = LoggerFactory.getLogger(OracleInterop.class);

	private static final WindowsRegistryRoot REGISTRY_ROOT = WindowsRegistryRoot.HKLM;

	private static final String REGISTRY_PATH = "SOFTWARE\\Oracle";

	private static final String LINUX_ENV_FILE = "/etc/environment";

	/**
	 * Appended to the username, so "sys" is sent as "sys as sysdba" and the session opens with the
	 * SYSDBA privilege.
	 */
	public static final String AS_SYSDBA = " as sysdba";

	/**
	 * The URL shape follows the connect id type, and every connection is made as SYSDBA.
	 */
	public static TnsConnection getConnection(TnsConnectionInfo connectionInfo) throws SQLException {
		NetAuthCredentials creds = connectionInfo.getNetAuthCredentials();
		NetConnectId netConnectId = creds.getNetConnectId();
		String connectionString = String.format(netConnectId.getType().getJdbcConnectFormat(), connectionInfo.getHost(),
				connectionInfo.getPort(), netConnectId.getName());

		// A failed connect throws SQLException here, and no TnsConnection is created.
		Connection jdbcConnection = DriverManager.getConnection(connectionString, creds.getUsername() + AS_SYSDBA, creds.getPassword());

		TnsConnection tnsConnection = new TnsConnection(jdbcConnection);

		return tnsConnection;
	}

	/**
	 * Find the ORACLE_HOME variable in the environment.
	 * <p>
	 * Note: currently it returns an empty string if not found.
	 *
	 * @return currently an empty string if the environment variable cannot be found.
	 */
	public String findOracleHome() {
		return findEnv("ORACLE_HOME");
	}

	/**
	 * Find the Instance Identifier environment variable.
	 *
	 * @return the environ variable result
	 */
	public static String findOracleSid() {
		return findEnv("ORACLE_SID");
	}

	private static String findEnv(String key) {
		// The process environment wins; the platform lookup runs only when the variable is unset
		// or empty.
		String result = System.getenv(key);
		if (result == null || result.isEmpty()) {
			result = findEnvPlatformSpecific(key);
		}

		return result;
	}

	/**
	 * @param key
	 *            variable name.
	 * @return the value or an empty string if the environment variable is not found.
	 */
	private static String findEnvPlatformSpecific(String key) {

		// Windows searches the registry and Linux reads /etc/environment; any other platform gets
		// "".
		if (Platform.isWindows()) {
			return findEnvInRegistry(key);
		} else if (Platform.isLinux()) {
			return findEnvInEtcEnv(key);
		} else
			return "";
	}

	private static String findEnvInRegistry(String valueName) {
		WindowsRegistryService registryService = new WindowsRegistryService();
		try {
			// Perform iterative DFS along tree in registry.
			Stack<String> stack = new Stack<>();
			stack.push(REGISTRY_PATH);
			while (!stack.isEmpty()) {
				String currentPath = stack.pop();
				if (registryService.valueExists(REGISTRY_ROOT, currentPath, valueName)) {
					return registryService.getStringValue(WindowsRegistryRoot.HKLM, currentPath, valueName);
				}
				else if (registryService.keyExists(WindowsRegistryRoot.HKLM, currentPath)) {
					for (String s : registryService.getKeys(WindowsRegistryRoot.HKLM, currentPath)) {
						stack.push(currentPath + "\\" + s);
					}
				}
			}
			return "";
		}
		catch (Exception e) {
			LOGGER.error(String.format("Error searching registry for %s", valueName), e);
		}
		return "";
	}

	private static String findEnvInEtcEnv(String variable) {
		StringBuilder result = new StringBuilder();
		try (Stream<String> stream = Files.lines(Paths.get(LINUX_ENV_FILE))) {

			// The first line starting with KEY= (or "export KEY=", which pam_env also reads) is
			// used. The value is the text between the first and second '=', so
			// ORACLE_HOME=/u01/app gives "/u01/app", and surrounding
			// quotes are kept. A line "ORACLE_HOME=" has no second part, and the caught exception
			// leaves "".
			stream.filter(line -> line.trim().replaceFirst("^export\\s+", "").startsWith(variable + "="))
					.findFirst()
					.ifPresent(line -> result.append(line.split("=")[1]));
		}
		catch (IOException | ArrayIndexOutOfBoundsException e) {
			LOGGER.error("Error searching for {} in {}.", variable, LINUX_ENV_FILE, e);
		}
		return result.toString();
	}

	public boolean potentiallyInstalled() {
		// On Linux this is always true; elsewhere it needs a non-empty ORACLE_HOME.
		return Platform.isLinux() || !Strings.isNullOrEmpty(findOracleHome());
	}
}
