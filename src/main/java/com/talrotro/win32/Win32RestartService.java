package com.talrotro.win32;

import com.jalvelio.shared.app.ClientEdition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Preconditions;
import com.talrotro.restart.RestartPendingToken;
import com.talrotro.restart.RestartService;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Windows Native based implementation of restart service.
 * This implementation uses the InitiateShutdown Windows Native system API
 *
 */
@Primary
@Component
@Conditional(WindowsCondition.class)
public class Win32RestartService implements RestartService {

	/**
	 * Interface for the 32-bit InitiateShutdown Native system API
	 */
	interface Advapi32Ex extends Advapi32 {
		/**
		 * An interface field is initialized on first use of INSTANCE, so JNA loads Advapi32 on the
		 * first restart call, not when the bean is built. The int flags are compile-time constants
		 * and do not trigger it. DEFAULT_OPTIONS picks the W or A entry point and converts Strings
		 * to match.
		 */
		Advapi32Ex INSTANCE = Native.load("Advapi32", Advapi32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

		/**
		 * Use this flag to initiate a shutdown of the computer without warning all logged-on users. This flag will shut down the system even if there are processes hung on exit. Other running
		 * processes may be terminated abruptly, with loss of data. If you do not specify this flag, the system will notify users as much in advance as possible of the impending shutdown, so that
		 * the users have a chance to release their objects. This ensures that you can shut down the system with the least possible loss of objects. Observe these requirements:
		 *
		 * -If SHUTDOWN_FORCE_OTHERS is specified, SHUTDOWN_FORCE_SELF must be specified.
		 *
		 * - Any process with a handle to the computer can call the InitiateShutdown function with this flag set, unless that process has been granted the Shutdown privilege.
		 *
		 * The Local Security Settings snap-in (Secpol.msc) can be used to selectively enable and disable the privilege for users or groups on the computer.
		 */
		int SHUTDOWN_FORCE_OTHERS = 0x00000001;

		/**
		 * Use this flag to initiate a shutdown of the computer even if users are logged on. If you do not specify this flag, the system sends a warning message, using the value specified by
		 * dwGracePeriod or dwTimeout to tell users to log off (unless the system has already been shut down). This is done so users have a chance to exit programs gracefully.
		 *
		 * The Local Security Settings snap-in (Secpol.msc) can be used to selectively enable and disable the privilege for users or groups on the computer. If not specified, processes with a
		 * handle to the computer can receive end-session messages unless the process has been granted the Shutdown privilege.
		 */
		int SHUTDOWN_FORCE_SELF = 0x00000002;

		/**
		 * Use this flag to restart the computer after shutdown. If this value is not specified, the computer will be shut down, but not restarted.
		 */
		int SHUTDOWN_RESTART = 0x00000004;

		/**
		 * Use this flag to shut down the computer and to power it off if supported. If you do not specify this flag, the computer is shut down but not powered off.
		 *
		 * The SHUTDOWN_POWEROFF and SHUTDOWN_RESTART flags are mutually exclusive except when SHUTDOWN_HYBRID is specified.
		 */
		int SHUTDOWN_POWEROFF = 0x00000008;

		/**
		 * Use this flag to shut down the computer but not reboot it or power it off. If you do not specify this flag, the computer will reboot or power off. Selecting this flag stops the hard
		 * drive disk, but any devices that require power to continue functioning (such as LEDs that blink) are left on.
		 *
		 * Due to hardware limitations, systems with APM BIOS support cannot idle the CPUs when this flag is specified.
		 */
		int SHUTDOWN_NOREBOOT = 0x00000010;

		/**
		 * Use this flag to reexamine the override field. If it is non-zero, the system will always wait the timeout defined in dwTimeout.
		 */
		int SHUTDOWN_GRACE_OVERRIDE = 0x00000020;

		/**
		 * Use this flag to cause the computer to reinstall the operating system. The next time the system and the installation program are started, a phase of Setup is run that installs any
		 * pending critical operating system updates that have been applied to the source. Setup also monitors and coordinates the actions of additional installation programs that are started
		 * following this phase. Setup then installs a checkpoint into the boot configuration data. If the installation of the updates and the additional programs is interrupted for some reason
		 * (such as a new system shutdown or a hardware failure), the system is automatically rolled back to the previous installation checkpoint.
		 *
		 * When using this flag, both the SHUTDOWN_FORCE_SELF and SHUTDOWN_RESTART flags must also be specified. All WM_QUERYENDSESSION and WM_ENDSESSION messages must be answered with TRUE.
		 */
		int SHUTDOWN_INSTALL_UPDATES = 0x00000040;

		/**
		 * Use this flag to restart all registered applications after shutdown.
		 *
		 * If SHUTDOWN_RESTARTAPPS is specified, SHUTDOWN_RESTART must be specified. You cannot specify both SHUTDOWN_RESTARTAPPS and SHUTDOWN_INSTALL_UPDATES in the same call. If you do, an
		 * ERROR_INVALID_PARAMETER error is returned.
		 */
		int SHUTDOWN_RESTARTAPPS = 0x00000080;

		/**
		 * Use this flag to perform a hybrid shutdown, combining a hibernate shutdown with a full shutdown of the computer and a fast startup. The computer will be shut down and powered off and
		 * then restarted. The state of the computer is saved to hiberfil.sys. Upon startup, the system will load the saved computer state.
		 *
		 * Driver are notified when a hybrid shutdown occurs, by receiving an IRP_MN_QUERY_POWER IRP with a RequestType member of PowerActionHibernate and a SystemAction member of
		 * PowerActionHibernate.
		 */
		int SHUTDOWN_HYBRID = 0x00000200;

		/**
		 * Flags that specify the reason code from the InitiateSystemShutdownEx function for a planned shutdown.
		 */
		int SHTDN_REASON_FLAG_PLANNED = 0x80000000;
		int SHTDN_REASON_MAJOR_OTHER = 0x00000000;
		int SHTDN_REASON_MAJOR_APPLICATION = 0x00040000;
		int SHTDN_REASON_MINOR_OTHER = 0x00000000;
		int SHTDN_REASON_MINOR_INSTALLATION = 0x00000002;

		/**
		 * Returns the Win32 error code directly; 0 means success.
		 */
		WinDef.DWORD InitiateShutdown(String lpMachineName, String lpMessage, WinDef.DWORD dwGracePeriod, WinDef.DWORD dwShutdownFlags, WinDef.DWORD dwReason);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(Win32RestartService.class);

	/**
	 * Read under HKLM. Windows lists file renames deferred to the next boot in this multi-string
	 * value.
	 */
	private static final String PENDING_RESTART_KEY = "SYSTEM\\CurrentControlSet\\Control\\Session Manager";
	private static final String PENDING_FILE_RENAME_RENAME_VALUE = "PendingFileRenameOperations";
	private final Win32PrivilegesService privilegesService;
	private final WindowsRegistryService windowsRegistryService;
	private final RestartPendingToken token;

	/**
	 * Win32RestartService Constructor
	 *
	 * @param privilegesService      Win32 service for allowing/denying access to resources including restart
	 * @param windowsRegistryService Windows registry service for accessing the registry
	 * @param token                  Restart reboot token for determining if a restart is required
	 */
	@Autowired
	public Win32RestartService(final Win32PrivilegesService privilegesService, final WindowsRegistryService windowsRegistryService, final RestartPendingToken token) {
		this.privilegesService = privilegesService;
		this.windowsRegistryService = windowsRegistryService;
		this.token = token;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Restart the system with the delay in seconds as given. <br>
	 * This calls the Windows Native Api InitiateShutdown
	 *
	 * @param message               The message to be displayed to the user in the event that the system is shutting down.
	 * @param gracePeriodInSeconds  the time the user has before the system reboot happens
	 */
	@Override
	public void restart(final String message, final int gracePeriodInSeconds) {

		// Negative values fail with IllegalArgumentException before the privilege is acquired or
		// any native call is made.
		Preconditions.checkArgument(gracePeriodInSeconds >= 0, "negative grace period");

		LOGGER.debug("Initiating system reboot with grace period of {} seconds", gracePeriodInSeconds);

		// The shutdown privilege is held only inside the inner block and is released on leaving
		// it, whether the call returns or throws.
		try {
			// acquire the SeShutdownPrivilege privilege, which is a specialized privilege needed for the shutdown call
			try (Win32PrivilegesService.Privilege ignored = privilegesService.acquire("SeShutdownPrivilege")) {

				Advapi32Ex advapi32 = Advapi32Ex.INSTANCE;

				WinDef.DWORD timeout;
				WinDef.DWORD flags;
				WinDef.DWORD reason;

				// forced restart; with no grace period the override flag is set as well
				timeout = new WinDef.DWORD(gracePeriodInSeconds);
				// With a grace period of 0 the flags are 0x4 | 0x2 | 0x1 | 0x20 = 0x27; with any
				// positive period they are 0x07. FORCE_OTHERS is allowed only together with
				// FORCE_SELF, which is always set here.
				flags = new WinDef.DWORD(Advapi32Ex.SHUTDOWN_RESTART | Advapi32Ex.SHUTDOWN_FORCE_SELF | Advapi32Ex.SHUTDOWN_FORCE_OTHERS | (gracePeriodInSeconds == 0 ? Advapi32Ex.SHUTDOWN_GRACE_OVERRIDE : 0));
				// Only the planned flag is set; the major and minor reason parts stay zero.
				reason = new WinDef.DWORD(Advapi32Ex.SHTDN_REASON_FLAG_PLANNED);

				// call the Windows native System Restart method
				// NULL for lpMachineName means use local system
				// pass null or empty string for no message
				final WinDef.DWORD result = advapi32.InitiateShutdown(null, message, timeout, flags, reason);
				// A nonzero result is the Win32 error code and is thrown as Win32Exception. The
				// privilege is still released by the enclosing try-with-resources.
				if (result.intValue() != 0) {
					throw new Win32Exception(result.intValue());
				}
			}

		} catch (Win32UnhandledException ex) {
			// Rewrapped with the same error code, so privilege failures reach callers as the same
			// type as a failed InitiateShutdown.
			throw new Win32Exception(ex.getError());
		}

	}

	/**
	 * Reports only the token. The registry is read once, in checkRestartPending, so renames queued
	 * later are not seen unless something else sets the token.
	 */
	@Override
	public boolean isRestartPending() {
		return token.isRequired();
	}

	/**
	 * Runs once after injection. A restart is marked required only when some pending rename entry
	 * contains the ESE upgrade code. Other pending renames, or an absent value, leave the token as
	 * it is.
	 */
	@PostConstruct
	public void checkRestartPending() {
		if (windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, PENDING_RESTART_KEY, PENDING_FILE_RENAME_RENAME_VALUE)) {
			final String[] data = windowsRegistryService.getStringArray(WindowsRegistryRoot.HKLM, PENDING_RESTART_KEY, PENDING_FILE_RENAME_RENAME_VALUE);
			for (int i = 0; i < data.length; i++) {
				// Once isRequired reports true, the remaining entries are not matched, but the
				// loop still runs to the end.
				if (!token.isRequired() && data[i].contains(ClientEdition.ESE.getUpgradeCode())) {
					token.restartRequired();
				}
			}
		}
	}
}
