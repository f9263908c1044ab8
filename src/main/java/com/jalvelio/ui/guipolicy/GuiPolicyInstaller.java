/*
 * Installs a file-access policy and a SecurityManager in development builds, so that file access
 * by the GUI is checked against a fixed list of granted paths. The policy comes from
 * GuiPolicyBuilder, set up with logging and failure flags, a log sink and a duplicate-suppression
 * duration. Each of these is read from a system property and falls back to a default, with a
 * message on stderr when the value is invalid. The policy is set before the SecurityManager, so
 * the manager checks against it from its first check.
 */
package com.jalvelio.ui.guipolicy;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Path;
import java.security.Policy;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class GuiPolicyInstaller {
	private static final String LOG_FILE_PROPERTY = "com.talrotro.guiSecurityPolicy.logfile";
	private static final String DUPLICATE_LOG_SUPPRESSION_DURATION_PROPERTY = "com.talrotro.guiSecurityPolicy.duplicateLogSuppressionDuration";
	private static final String LOGGING_PROPERTY = "com.talrotro.guiSecurityPolicy.logging";
	private static final String FAIL_PROPERTY = "com.talrotro.guiSecurityPolicy.failDeniedAccess";
	private static final String DISABLE_PROPERTY = "com.talrotro.guiSecurityPolicy.disable";

	private static final String DEFAULT_LOG_FILE_NAME = "fsaccess.log";
	private static final TemporalAmount DEFAULT_DUPLICATE_LOG_SUPPRESSION_DURATION = Duration.ofMinutes(5);

	private static final boolean DEFAULT_LOG_ALLOWED_ACCESS = false;
	private static final boolean DEFAULT_LOG_DENIED_ACCESS = true;
	private static final boolean DEFAULT_FAIL_DENIED_ACCESS = false;
	private static final boolean DEFAULT_LOG_EDT_IO = true;

	public static void install(Path logDir, Path configDir, boolean releaseBuild) {
		// The check only tests whether the disable property or environment variable is present, so
		// any value, even "false", keeps the policy off.
		if(!releaseBuild && (null == System.getProperty(DISABLE_PROPERTY)) && (null == System.getenv(DISABLE_PROPERTY))){
			System.out.println("Development build detected. Enabling anomaly detection security policy.");
			installPolicy(logDir, configDir);
			installSecurityManager();
		}
	}

	private static void installPolicy(Path logDir, Path configDir) {
		String imageCacheDir = getImageIOCacheDir();
		Consumer<String> logger = getLogger(logDir);

		// The last log permission is derived from the default name, so "fsaccess.log" becomes
		// "fsaccess.0.log". The image cache entry comes from getImageIOCacheDir and grants delete
		// as well.
		Policy policy = GuiPolicyBuilder.newBuilder()
			.failDeniedAccess(getFailDeniedAccess())
			.logDeniedAccess(getLogDeniedAccess())
			.logAllowedAccess(getLogAllowedAccess())
			.logEdtIO(getLogEdtIO())
			.setLogger(logger)
			.suppressDuplicateLogEventsFor(getDuplicationLogSuppressionDuration())
			.suppressLogForPathsContaining("build"+File.separator+"classes"+File.separator+"main") // Ignore compiled classes
			.suppressLogForPathsContaining(".gradle"+File.separator+"caches")
			.addPermission(new FilePermission(configDir.resolve("backupgui.properties").toString(), "read"))
			.addPermission(new FilePermission(configDir.resolve("webserver.json").toString(), "read"))
			.addPermission(new FilePermission(configDir.resolve("ui-log.properties").toString(), "read"))
			.addPermission(new FilePermission(logDir.resolve("ui.log").toString(), "read,write"))
			.addPermission(new FilePermission(logDir.resolve(DEFAULT_LOG_FILE_NAME).toString(), "read,write"))
			.addPermission(new FilePermission(logDir.resolve(DEFAULT_LOG_FILE_NAME.replace(".", ".0.")).toString(), "read,write"))
			.addPermission(new FilePermission("lib/*", "read"))
			.addPermission(new FilePermission("brand", "read"))
			.addPermission(new FilePermission("brand/-", "read"))
			.addPermission(new FilePermission("images", "read"))
			.addPermission(new FilePermission("images/-", "read"))
			.addPermission(new FilePermission(imageCacheDir, "read,write,delete"))
			.build();
		Policy.setPolicy(policy);
	}

	private static Consumer<String> getLogger(Path logDir) {
		// "stderr", in any case, sends events to standard error. Any other value is resolved
		// against logDir, so an absolute path is used as given.
		String logFile = System.getProperty(LOG_FILE_PROPERTY, DEFAULT_LOG_FILE_NAME);
		if("stderr".equalsIgnoreCase(logFile)) {
			return new StderrLogEventConsumer();
		} else{
			return new FileLogEventConsumer(logDir.resolve(logFile));
		}
	}

	private static String getImageIOCacheDir() {
		// Files directly inside the temp directory, where ImageIO keeps its cache files
		String imageCacheDir = System.getProperty("java.io.tmpdir");
		if(!imageCacheDir.endsWith(File.separator)) {
			imageCacheDir += File.separator;
		}
		imageCacheDir += "*";
		return imageCacheDir;
	}

	private static void installSecurityManager() {
		SecurityManager mgr = new SecurityManager();
		System.setSecurityManager(mgr);
	}

	private static TemporalAmount getDuplicationLogSuppressionDuration(){
		String txt = System.getProperty(DUPLICATE_LOG_SUPPRESSION_DURATION_PROPERTY);
		if(null != txt){
			try{
				// Expects ISO-8601 text such as "PT10M". A parse failure prints a message and
				// falls through to the default of five minutes.
				return Duration.parse(txt);
			} catch(DateTimeParseException ex){
				System.err.println("Invalid value \""+txt+"\" for "+DUPLICATE_LOG_SUPPRESSION_DURATION_PROPERTY+": "+ex.getMessage());
				System.err.println("Using default of "+DEFAULT_DUPLICATE_LOG_SUPPRESSION_DURATION);
			}
		}
		return DEFAULT_DUPLICATE_LOG_SUPPRESSION_DURATION;
	}

	private static boolean getFailDeniedAccess(){
		String txt = System.getProperty(FAIL_PROPERTY);
		if(null != txt){
			try{
				// Only "true", in any case, gives true; every other value, such as "yes", gives
				// false.
				return Boolean.parseBoolean(txt);
			} catch(Exception ex){
				System.err.println("Invalid value \""+txt+"\" for "+FAIL_PROPERTY+": "+ex.getMessage());
				System.err.println("Using default of false");
				return false;
			}
		}
		return DEFAULT_FAIL_DENIED_ACCESS;
	}

	private static boolean getLogDeniedAccess(){
		return getLogProperty("filedeny", DEFAULT_LOG_DENIED_ACCESS);
	}

	private static boolean getLogAllowedAccess(){
		return getLogProperty("fileallow", DEFAULT_LOG_ALLOWED_ACCESS);
	}

	private static boolean getLogEdtIO(){
		return getLogProperty("edtio", DEFAULT_LOG_EDT_IO);
	}

	/**
	 * The three logging flags share one comma-separated property. "none" turns all of them off,
	 * and a listed token turns its flag on. Once the property is set, an unlisted flag is false
	 * rather than its default. For example, "filedeny, EDTIO" gives filedeny and edtio true and
	 * fileallow false. An unknown token makes every flag fall back to its default.
	 */
	private static boolean getLogProperty(String key, boolean defaultValue){
		String txt = System.getProperty(LOGGING_PROPERTY);

		if(null != txt){
			try{
				if(txt.trim().equalsIgnoreCase("none")){
					return false;
				}
				Set<String> permittedTokens = new HashSet<>();
				permittedTokens.add("fileallow");
				permittedTokens.add("filedeny");
				permittedTokens.add("edtio");

				// AssertionError is an Error, not an Exception, so the catch below lets it
				// through. A wrong key passed by a caller therefore stops the call rather than
				// falling back to the default.
				if(!permittedTokens.contains(key)){
					throw new AssertionError();
				}

				Set<String> tokens = new HashSet<>();
				// Lowercasing and trimming make "FileDeny , edtio" valid. An empty property yields
				// one empty token, which counts as unknown.
				for(String token: txt.toLowerCase().split(",")){
					tokens.add(token.trim());
				}

				Set<String> unknownTokens = new HashSet<>(tokens);
				unknownTokens.removeAll(permittedTokens);

				if(!unknownTokens.isEmpty()){
					throw new RuntimeException("Invalid key(s) "+String.join(",",unknownTokens));
				}

				return tokens.contains(key);
			} catch(Exception ex){
				System.err.println("Invalid value \""+txt+"\" for "+LOGGING_PROPERTY+": "+ex.getMessage());
				System.err.println("Using default of "+defaultValue+" for \""+key+"\"");
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
