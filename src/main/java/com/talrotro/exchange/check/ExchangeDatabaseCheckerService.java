/*
 * Finds the install path in the Windows registry, loads two native libraries from its Bin folder
 * plus a JNI library from the working directory, and then hands out checker instances. initialise
 * must run before createChecker. It records whether the install was found and, once loading
 * succeeds, caches the path and a checker factory so later initialise calls only log.
 * createChecker fails with IllegalStateException before initialise, and with
 * ExchangeNotInstalledException when the registry value was absent.
 */
package com.talrotro.exchange.check;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeDatabaseCheckerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeDatabaseCheckerService.class);

	static final String SYSTEM_CONTROL_SET001_CONTROL_SESSION_MANAGER_ENVIRONMENT = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
	static final String EXCHANGE_INSTALL_PATH = "ExchangeInstallPath";

	private final StringResource strRes;
	private final SystemLoaderService systemLoaderService;
	private final WindowsRegistryService windowsRegistryService;
	private ExchangeDatabaseCheckerFactory checkerFactory;
	/**
	 * Null until initialise runs, and true as soon as the registry value exists, even if library
	 * loading then fails.
	 */
	private Boolean installed;
	/**
	 * Set only after every library has loaded, so it both marks a finished load and short-circuits
	 * later initialise calls.
	 */
	private Optional<String> libraryPath = Optional.empty();

	public ExchangeDatabaseCheckerService(StringResource strRes, SystemLoaderService systemLoaderService, WindowsRegistryService windowsRegistryService) {
		this.strRes = strRes;
		this.systemLoaderService = systemLoaderService;
		this.windowsRegistryService = windowsRegistryService;
	}

	private void logInstallationPath(String exchangeInstallPath) {
		LOGGER.info(MessageFormat.format(strRes.getString("exchange.install.path.found.at.0"), exchangeInstallPath));
	}

	private ExchangeDatabaseCheckerFactory loadCheckLibrary(String exchangeInstallPath) throws ExchangeCheckerException {
		loadEseDll(exchangeInstallPath);
		loadChksgfilesDll(exchangeInstallPath);
		loadJniDll();
		return new ExchangeDatabaseCheckerFactory();
	}

	private void loadEseDll(String exchangeInstallPath) throws ExchangeCheckerException {
		// Plain concatenation with no separator, so the registry value must end with a backslash:
		// C:\App\ gives C:\App\Bin\ese.dll.
		String exchangeEseDllPath = exchangeInstallPath + "Bin\\ese.dll";
		try {
			systemLoaderService.load(exchangeEseDllPath);
			LOGGER.debug("Exchange ese dll loaded successfully");
		} catch (Throwable ex) {
			throw new ExchangeCheckerLibraryLoadException(strRes, exchangeEseDllPath, ex);
		}
	}

	private void loadChksgfilesDll(String exchangeInstallPath) throws ExchangeCheckerException {
		String exchangeCheckDllPath = exchangeInstallPath + "Bin\\chksgfiles.dll";
		try {
			systemLoaderService.load(exchangeCheckDllPath);
			LOGGER.debug("Exchange check dll loaded successfully");
		} catch (Throwable ex) {
			throw new ExchangeCheckerLibraryLoadException(strRes, exchangeCheckDllPath, ex);
		}
	}

	private void loadJniDll() throws ExchangeCheckerException {
		String exchangeJniDllPath = "a5exchange-win32-x64.dll";
		try {
			// Resolved against the current working directory, so the process must start from the
			// folder holding this library.
			systemLoaderService.load(Paths.get(exchangeJniDllPath).toAbsolutePath().toString());
			LOGGER.debug("Exchange jni dll loaded successfully");
		} catch (Throwable ex) {
			throw new ExchangeCheckerLibraryLoadException(strRes, exchangeJniDllPath, ex);
		}
	}

	public void initialise() throws ExchangeCheckerException {
		if (libraryPath.isPresent()) {
			logInstallationPath(libraryPath.get());
		} else {
			// A missing value marks the install absent without error. libraryPath stays empty, so
			// a later initialise checks the registry again.
			if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, SYSTEM_CONTROL_SET001_CONTROL_SESSION_MANAGER_ENVIRONMENT, EXCHANGE_INSTALL_PATH)) {
				installed = false;
			} else {
				installed = true;
				String exchangeInstallPath = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, SYSTEM_CONTROL_SET001_CONTROL_SESSION_MANAGER_ENVIRONMENT, EXCHANGE_INSTALL_PATH);
				logInstallationPath(exchangeInstallPath);
				this.checkerFactory = loadCheckLibrary(exchangeInstallPath);
				libraryPath = Optional.of(exchangeInstallPath);
			}
		}
	}

	public ExchangeDatabaseChecker createChecker() {
		Preconditions.checkState(installed != null, "ExchangeDatabaseCheckerService needs to be initialised");
		if (!installed) {
			throw new ExchangeNotInstalledException(strRes);
		} else {
			// Catches the case where installed was set true but library loading threw, leaving no
			// factory.
			Preconditions.checkState(libraryPath.isPresent(), "ExchangeDatabaseCheckerService needs to be initialised");
			return checkerFactory.create();
		}
	}

}
