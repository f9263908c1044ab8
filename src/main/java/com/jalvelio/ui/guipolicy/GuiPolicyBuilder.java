/*
 * Collects switches, a logger and the allowed file permissions in a builder, and build copies the
 * switches into a GuiPolicy. The policy answers each permission check in implies. Anything that is
 * not a FilePermission passes. A file permission is checked against the added permissions, may be
 * logged as allowed, denied or done on the event dispatch thread, and passes unless failing denied
 * access is on. Logging goes through log, which drops events that contain a suppressed path part,
 * and repeats of the same text within the suppression window, before handing the rest to the
 * logger.
 */
package com.jalvelio.ui.guipolicy;

import com.google.common.collect.ImmutableList;

import java.io.FilePermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Builds the development policy that watches file access: every permission other than file
 * access is granted; file access outside the listed permissions is logged as denied, and refused
 * only when failing is switched on. File access on the event dispatch thread is logged too.
 */
final class GuiPolicyBuilder {

	private boolean failDeniedAccess;
	private boolean logDeniedAccess;
	private boolean logAllowedAccess;
	private boolean logEdtIO;
	/**
	 * Defaults are all switches false, a logger that drops events and no duplicate suppression
	 * (null), so a bare build logs nothing and refuses nothing.
	 */
	private Consumer<String> logger = event -> { };
	private TemporalAmount duplicateSuppression;
	private final List<String> suppressedPathParts = new ArrayList<>();
	private final Permissions permissions = new Permissions();

	private GuiPolicyBuilder() {
	}

	static GuiPolicyBuilder newBuilder() {
		return new GuiPolicyBuilder();
	}

	GuiPolicyBuilder failDeniedAccess(boolean failDeniedAccess) {
		this.failDeniedAccess = failDeniedAccess;
		return this;
	}

	GuiPolicyBuilder logDeniedAccess(boolean logDeniedAccess) {
		this.logDeniedAccess = logDeniedAccess;
		return this;
	}

	GuiPolicyBuilder logAllowedAccess(boolean logAllowedAccess) {
		this.logAllowedAccess = logAllowedAccess;
		return this;
	}

	GuiPolicyBuilder logEdtIO(boolean logEdtIO) {
		this.logEdtIO = logEdtIO;
		return this;
	}

	GuiPolicyBuilder setLogger(Consumer<String> logger) {
		this.logger = logger;
		return this;
	}

	GuiPolicyBuilder suppressDuplicateLogEventsFor(TemporalAmount duration) {
		this.duplicateSuppression = duration;
		return this;
	}

	GuiPolicyBuilder suppressLogForPathsContaining(String pathPart) {
		suppressedPathParts.add(pathPart);
		return this;
	}

	GuiPolicyBuilder addPermission(Permission permission) {
		permissions.add(permission);
		return this;
	}

	Policy build() {
		return new GuiPolicy(this);
	}

	private static final class GuiPolicy extends Policy {

		/**
		 * Set while a check is logged, so the logger's own file access is not checked again.
		 */
		private static final ThreadLocal<Boolean> LOGGING = ThreadLocal.withInitial(() -> false);

		private final boolean failDeniedAccess;
		private final boolean logDeniedAccess;
		private final boolean logAllowedAccess;
		private final boolean logEdtIO;
		private final Consumer<String> logger;
		private final TemporalAmount duplicateSuppression;
		private final List<String> suppressedPathParts;
		private final Permissions permissions;
		private final Map<String, Instant> lastLogged = new ConcurrentHashMap<>();

		private GuiPolicy(GuiPolicyBuilder builder) {
			this.failDeniedAccess = builder.failDeniedAccess;
			this.logDeniedAccess = builder.logDeniedAccess;
			this.logAllowedAccess = builder.logAllowedAccess;
			this.logEdtIO = builder.logEdtIO;
			this.logger = builder.logger;
			this.duplicateSuppression = builder.duplicateSuppression;
			this.suppressedPathParts = ImmutableList.copyOf(builder.suppressedPathParts);
			this.permissions = builder.permissions;
		}

		@Override
		public PermissionCollection getPermissions(ProtectionDomain domain) {
			// Everything is handed to implies, which decides and logs.
			Permissions all = new Permissions();
			all.add(new AllPermission());
			return all;
		}

		@Override
		public boolean implies(ProtectionDomain domain, Permission permission) {
			// A check made while this thread is already logging passes at once. The logger may
			// touch files itself, as a file logger appends to its file, and that would otherwise
			// re-enter implies and recurse.
			if (!(permission instanceof FilePermission) || LOGGING.get()) {
				return true;
			}
			boolean allowed = permissions.implies(permission);
			LOGGING.set(true);
			try {
				// The allowed flag picks which switch applies: an allowed access is logged only
				// with logAllowedAccess on, and a denied one only with logDeniedAccess on.
				if (allowed ? logAllowedAccess : logDeniedAccess) {
					log((allowed ? "ALLOWED " : "DENIED ") + describe(permission));
				}
				if (logEdtIO && SwingUtilities.isEventDispatchThread()) {
					log("EDT IO " + describe(permission));
				}
			} finally {
				// This runs in finally, so the flag is cleared even when the logger throws and
				// later checks on this thread are not skipped.
				LOGGING.set(false);
			}
			// Example: a denied access with failDeniedAccess off returns true, so it is only
			// logged; with it on, false refuses it.
			return allowed || !failDeniedAccess;
		}

		private static String describe(Permission permission) {
			return permission.getName() + " (" + permission.getActions() + ")";
		}

		private void log(String event) {
			// Parts are matched against the whole event text, prefix and actions included, not
			// against the path alone.
			for (String part : suppressedPathParts) {
				if (event.contains(part)) {
					return;
				}
			}
			Instant now = Instant.now();
			Instant last = lastLogged.get(event);
			// Repeats are keyed by exact event text and timed from the last emitted copy, since a
			// dropped event does not update lastLogged. With ten seconds, an event at 0 s is
			// logged, at 5 s dropped, and at 10 s logged again, because 10 s is not before 0 s
			// plus ten.
			if (duplicateSuppression != null && last != null && now.isBefore(last.plus(duplicateSuppression))) {
				return;
			}
			lastLogged.put(event, now);
			logger.accept(event);
		}
	}
}
