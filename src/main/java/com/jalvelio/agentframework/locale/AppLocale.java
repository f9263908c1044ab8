package com.jalvelio.agentframework.locale;

import com.jalvelio.agentframework.settings.BrandPropertiesFileLoader;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.setting.PropertyStoreNoEncryption;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a specific language used in the application.
 * <p>
 * The language files must always be in the application installation directory
 * and are named in one of the following formats: <br>
 * "resource" + postFix + ".properties" <br>
 * "logmessages" + postFix + ".properties" <br>
 * "reportmessages" + postFix + ".properties" <br>
 * "healthchecktemplate" + postFix + ".html"
 * <p>
 * The post fix is always an empty string when dealing the the English resources
 * of the product. For all other languges the post fix is "_" followed by the
 * language abbreviation.
 * <p>
 * The locale of this language can only change if its primary active instance
 * changes.
 */
public final class AppLocale implements Comparable<AppLocale> {

	/**
	 * Thrown when a change listener fails after the locale has been changed.
	 */
	public static class ChangeRippleException extends Exception {
		private static final long serialVersionUID = 5161425683992171542L;
		/**
		 * The new locale in effect when the exception occurred.
		 */
		public final AppLocale newLocale;
		/**
		 * The old locale that was switch from.
		 */
		public final AppLocale oldLocale;

		/**
		 * Constructs a new exception with a message based on the given
		 * arguments.
		 * 
		 * @param oldLocale
		 *            The old locale.
		 * @param newLocale
		 *            The new locale.
		 * @param cause
		 *            The exception caught while switching the locale.
		 * @throws NullPointerException
		 *             If <code>cause</code> is <code>null</code>.
		 */
		public ChangeRippleException(AppLocale oldLocale, AppLocale newLocale,
				Throwable cause) {
			super("The following error occurred after changing the locale: \n"
					+ cause.getMessage());
			this.oldLocale = oldLocale;
			this.newLocale = newLocale;
		}
	}

	/**
	 * Listens for changes of the primary locale state.
	 */
	public interface ChangeListener {

		/**
		 * Called when the primary locale changes.
		 * 
		 * @param oldLocale
		 *            The locale that the application is switching from.
		 * @param newLocale
		 *            The new locale in effect.
		 */
		void appLocaleChanged(AppLocale oldLocale, AppLocale newLocale);

	}

	/**
	 * No locale is appropriate.
	 */
	public static class NotAvailableException extends Exception {
		private static final long serialVersionUID = 5161425683992171542L;

		/**
		 * The language code for the requested locale.
		 */
		public final String langCode;

		/**
		 * Constructs a new exception with the given message.
		 * 
		 * @param langCode
		 *            The requested language.
		 */
		public NotAvailableException(String langCode) {
			super("The locale for the language " + langCode
					+ " is not available.");
			this.langCode = langCode;
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(AppLocale.class);

	/**
	 * Guarded by its own monitor in add, remove and setCurrent. setCurrent iterates a copy, so a
	 * listener may add or remove listeners while it is being notified.
	 */
	private static final List<ChangeListener> changeListeners = new Vector<ChangeListener>(
			1);

	/**
	 * The default locale to use if no other is specified.
	 */
	public static final AppLocale DEFAULT_LOCALE = new AppLocale("default");

	/**
	 * Set lazily by getCurrent and replaced only by setCurrent, both under the class lock. Once
	 * set it never becomes null again.
	 */
	private static AppLocale currentLocale = null;

	/**
	 * Keyed by upper-case language code, e.g. "EN" or "FR", and never holds DEFAULT_LOCALE. Built
	 * by the first getCurrent call.
	 */
	private static Hashtable<String, AppLocale> availableAppLocales = null;

	/**
	 * Adds an application locale change listener.
	 * 
	 * @param listener
	 *            The listener for application locale change events.
	 * @throws ArgumentNullException
	 *             If <code>listener</code> is <code>null</code>.
	 */
	public static void addChangeListener(ChangeListener listener) {
		// Null is rejected here with ArgumentNullException, whereas removeChangeListener throws
		// NullPointerException.
		if (listener == null) {
			throw new ArgumentNullException("listener");
		}
		synchronized (changeListeners) {
			changeListeners.add(listener);
		}
	}

	/**
	 * Returns an enumeration of all the available app locales in the
	 * application installation directory. This enumeration will skip over the
	 * "default" locale.
	 * 
	 * @return An enumeration of all the available app locales.
	 */
	public static synchronized Enumeration<AppLocale> availableAppLocales() {
		// getCurrent builds the map as a side effect. The map is assigned before scanning, so
		// afterwards it is never null, though it may be empty.
		if (availableAppLocales == null) {
			getCurrent();
		}
		// Hashtable order is unspecified; use availableSortedAppLocales when a stable order is
		// needed.
		return availableAppLocales.elements();
	}

	/**
	 * Returns an iterator of all the available app locales sorted by the
	 * alphabet. This enumeration will skip over the "default" locale.
	 * 
	 * @return An iterator of the available locales.
	 */
	public static Iterator<AppLocale> availableSortedAppLocales() {
		ArrayList<AppLocale> sortList = new ArrayList<AppLocale>(10);
		Enumeration<AppLocale> e = availableAppLocales();
		while (e.hasMoreElements()) {
			sortList.add(e.nextElement());
		}
		// Sorted by display language name in the JVM default locale, not by code.
		Collections.sort(sortList);
		return sortList.iterator();
	}

	/**
	 * Returns the AppLocale that the application is currently using. The locale
	 * that is returned is the same object that is used throughout the
	 * application.
	 * <p>
	 * If no settings are persisted for the AppLocale or the settings point to a
	 * locale that is not available the <code>DEFAULT_LOCALE</code> is returned.
	 * 
	 * @return The current AppLocale used throughout the application.
	 */
	public static synchronized AppLocale getCurrent() {
		if (currentLocale == null) {
			// Load current locale.
			loadAvailableAppLocales(); // replaces the map of available locales
			// Upper case, to match the map keys.
			String langCode = loadLangSetting();
			if (isDefaultLangCode(langCode)) {
				currentLocale = DEFAULT_LOCALE;
			} else {
				if (availableAppLocales != null)
					currentLocale = availableAppLocales.get(langCode);
				if (currentLocale == null) { // no locale from settings or is
												// available, use default
					currentLocale = DEFAULT_LOCALE;
				}
			}
		}
		return currentLocale;
	}

	/**
	 * Initialises the all resources that are used for this application locale.
	 * 
	 * @return The currently active locale.
	 */
	public static AppLocale initialize(Logger logger) {
		try {
			boolean revertToDefault = false;
			// Captured before any switch, so the log text and the fallback choice refer to the
			// locale loaded from settings.
			boolean isDefaultAlready = getCurrent() == AppLocale.DEFAULT_LOCALE;
			try {
				getCurrent().verifyFilesExist();
			} catch (FileNotFoundException ex) {
				revertToDefault = true;
				String s = "Resource file missing: " + ex.getMessage()
						+ ". Switching to "
						+ (isDefaultAlready ? "English" : "default")
						+ " locale.";
				logger.error(s, ex);
			}
			// Fallback chain: the configured locale, then DEFAULT_LOCALE, then the "EN" locale. If
			// "EN" also fails, the outer handler returns null.
			if (revertToDefault) {
				boolean switchToEnglish = isDefaultAlready;
				if (!switchToEnglish) {
					try {
						logger.debug("Verifying Resource Files");
						AppLocale.DEFAULT_LOCALE.verifyFilesExist();
						// setCurrent also requires the JVM default language to be in the available
						// map. A NotAvailableException from it is not caught here, and it makes
						// initialize return null.
						AppLocale.setCurrent(AppLocale.DEFAULT_LOCALE);
					} catch (FileNotFoundException ex) {
						switchToEnglish = true;
						String s = "Resource file missing for default locale: "
								+ ex.getMessage() + ". Switching to English.";
						logger.error(s, ex);
					}
				}
				if (switchToEnglish) {
					// "EN" is the key given to resource.properties during scanning, so this throws
					// NotAvailableException when that file is absent.
					AppLocale enLocale = AppLocale.getFromLangCode("EN");
					enLocale.verifyFilesExist();
					AppLocale.setCurrent(enLocale);
				}
			}
		} catch (FileNotFoundException ex) {
			logger.error("Resource file missing: " + ex.getMessage(), ex);
			return null;
		} catch (Throwable ex) {
			logger.error("Error initialising locale resources: " + ex.getMessage(), ex);
			return null;
		}

		return getCurrent();
	}

	/**
	 * Returns the locale for the given language.
	 * <p>
	 * Use the following format for &lt;code&gt;langCode&lt;/code&gt;: 
	 * <ul>
	 * <li>"EN", for English,</li>
	 * <li>... and so on for different languages.</li>
	 * </ul>
	 * <p>
	 * This method is case insensitive.
	 * <p>
	 * If <code>langCode</code> is null an empty <code>String</code>
	 * or a <code>String</code> case insensitively equal to {@code "default"} the
	 * {@link #DEFAULT_LOCALE} to be returned.
	 * 
	 * @param langCode
	 *            The language code for which to get the locale.
	 * @return The locale for the given language.
	 * @throws NotAvailableException
	 *             If no locale is available for the given language.
	 */
	public static AppLocale getFromLangCode(String langCode)
			throws NotAvailableException {
		// Checked before toUpperCase, so a null code never reaches it.
		if (isDefaultLangCode(langCode)) {
			return DEFAULT_LOCALE;
		}
		AppLocale l;
		synchronized (AppLocale.class) {
			if (availableAppLocales == null) {
				getCurrent();
			}
			// Keys are upper case, so "fr" and "FR" find the same locale.
			l = availableAppLocales.get(langCode.toUpperCase());
		}
		if (l == null) {
			throw new NotAvailableException(langCode);
		}
		return l;
	}

	/**
	 * Returns the persisted language code in upper case.
	 * <p>
	 * If no locale has been persisted, or the setting cannot be loaded, then
	 * an empty <code>String</code> is returned.
	 */
	public static String loadLangSetting() {
		try {
			Properties props = PropertyStore.getUserPropertyStore().getProperties();
			String lang = props.getProperty("locale.lang.code");
			if (lang == null) {
				return "";
			} else {
				return lang.toUpperCase();
			}
		} catch (Exception e) {
			// Any failure reading the store counts as no setting, which makes getCurrent choose
			// DEFAULT_LOCALE.
			LOGGER.error("Error loading language setting.", e);
		}
		return "";
	}

	/**
	 * Removes an application locale change listener.
	 * <p>
	 * If the specified listener is not in the set of application locale change
	 * listeners registered with the application then this method will have no
	 * effect.
	 * 
	 * @param listener
	 *            The listener for application locale change events.
	 * @throws NullPointerException
	 *             If <code>listener</code> is <code>null</code>.
	 */
	public static void removeChangeListener(ChangeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (changeListeners) {
			changeListeners.remove(listener);
		}
	}

	/**
	 * Switches to the given AppLocale if it is available.
	 * <p>
	 * After the new AppLocale has been set as the current locale all
	 * ChangeListeners are notified. If one of them throws an exception the
	 * new locale stays in effect and the remaining listeners are not notified.
	 * 
	 * @param newLocale
	 *            The locale to switch to.
	 * @throws NullPointerException
	 *             If <code>newLocale</code> is <code>null</code>.
	 * @throws ChangeRippleException
	 *             If an exception is thrown by one of the
	 *             <code>ChangeListener</code>s.
	 * @throws NotAvailableException
	 *             If the specified locale is not available.
	 * @throws FileNotFoundException
	 *             If one of the language specific resource files are missing.
	 */
	public static synchronized void setCurrent(AppLocale newLocale)
			throws NotAvailableException, ChangeRippleException,
			FileNotFoundException {
		if (newLocale == null) {
			throw new NullPointerException("null locale specified");
		}
		// Identity comparison; when the same object is passed, no listener is called.
		if (newLocale == currentLocale) {
			return;
		}
		// Called only for its NotAvailableException; the result is discarded. Locale keeps the
		// language in lower case, e.g. "fr", and getFromLangCode upper-cases it to "FR" for the
		// lookup.
		getFromLangCode(newLocale.getLocale().getLanguage());
		// Both checks run before currentLocale is assigned, so on failure the previous locale
		// stays current.
		newLocale.verifyFilesExist();
		AppLocale oldLocale = currentLocale;
		currentLocale = newLocale;
		Iterator<ChangeListener> it;
		synchronized (changeListeners) {
			// Copied under the lock and iterated without it, so a listener's add or remove does
			// not disturb this loop.
			it = Itq.from(changeListeners.iterator()).toList().iterator();
		}
		while (it.hasNext()) {
			try {
				it.next().appLocaleChanged(oldLocale, currentLocale);
			} catch (Exception e) {
				throw new ChangeRippleException(oldLocale, currentLocale, e);
			}
		}
	}

	private final File healthCheckTemplateFile;
	private final File langDir;

	private final Locale locale;
	private volatile MessageBundle logResBundle;
	private final File logResFile;

	private final File defaultLogResFile;
	private volatile MessageBundle mainResBundle;
	private final File mainResFile;

	private final File defaultMainResFile;
	private volatile MessageBundle reportResBundle;
	private final File reportResFile;

	private final File defaultReportResFile;
	
	private MessageBundle brandResBundle;
	private final File brandPropertiesFile;

	/**
	 * Creates an AppLocale for the specified language <code>langCode</code>,
	 * e.g. "EN" for English. A <code>null</code> or empty code, or one case
	 * insensitively equal to {@code "default"}, uses the JVM's default language.
	 * 
	 * @param langCode
	 *            The language in the above format.
	 */
	private AppLocale(String langCode) {
		// Example: "FR" gives resource_FR.properties, logmessages_FR.properties,
		// healthchecktemplate_FR.html and langDir <user.dir>/lang/fr. "EN", in any case, gives
		// resource.properties and langDir <user.dir>. A default code is first resolved to the JVM
		// language.
		boolean defaultLocale = isDefaultLangCode(langCode);
		String resolvedLangCode = (defaultLocale ? Locale.getDefault().getLanguage()
				: langCode);
		boolean isEnglish = resolvedLangCode.equalsIgnoreCase("EN");
		String postFix = (isEnglish ? "" : "_" + resolvedLangCode);

		String postFixHtml = postFix + ".html";
		postFix = postFix + ".properties";

		// Files are fixed against the working directory when the instance is built, and
		// DEFAULT_LOCALE is built at class load.
		String baseDir = new File(System.getProperty("user.dir"))
				.getAbsolutePath();
		locale = new Locale(resolvedLangCode);
		mainResFile = new File(baseDir, "resource" + postFix);
		defaultMainResFile = new File(baseDir, "resource.properties");
		logResFile = new File(baseDir, "logmessages" + postFix);
		defaultLogResFile = new File(baseDir, "logmessages.properties");
		reportResFile = new File(baseDir, "reportmessages" + postFix);
		defaultReportResFile = new File(baseDir, "reportmessages.properties");
		healthCheckTemplateFile = new File(baseDir, "healthchecktemplate"
				+ postFixHtml);
		brandPropertiesFile = new File(new File(baseDir, "brand"), "brand.properties");
		langDir = isEnglish ? new File(baseDir) : new File(new File(baseDir,
				"lang").getAbsolutePath()
				+ File.separatorChar + resolvedLangCode.toLowerCase());
	}

	/**
	 * Given a <em>language independent</em> file, this method returns the
	 * corresponding language specific file in the form
	 * <code>&lt;filename&gt;_&lt;lang&gt;.&lt;extension&gt;</code> - e.g.
	 * <code>Foo_FR.txt</code>. If no such file exists the original file is
	 * returned.
	 */
	public File getLangSpecificFile(File originalFile) {
		if (originalFile == null) {
			return null;
		}
		// Example: /x/Foo.txt with a French locale gives /x/Foo_fr.txt, since the language is
		// lower case. The original is returned if that file does not exist.
		final String langCode = getLocale().getLanguage();
		if (langCode.equalsIgnoreCase("EN")) {
			return originalFile;
		}
		final String parent = originalFile.getParent();
		String name = originalFile.getName();
		final String ext = StringUtils.getFilenameExtension(name);
		name = StringUtils.stripFilenameExtension(name);
		final File f = new File(parent, name + '_' + langCode + '.' + ext);
		if (f.exists()) {
			return f;
		}
		return originalFile;
	}

	/**
	 * Checks whether the passed language code denotes the default locale.
	 * 
	 * @param langCode
	 *            The selected language.
	 * @return True if and only if the code is null, empty or "default".
	 */
	protected static boolean isDefaultLangCode(String langCode) {
		return (langCode == null || langCode.length() == 0 || langCode
				.equalsIgnoreCase("default"));
	}

	/**
	 * Loads all of the app locales that are in the application installation
	 * directory. Any exception is logged.
	 */
	private static synchronized void loadAvailableAppLocales() {
		try {
			// Assigned before scanning, so a failed scan leaves an empty map rather than null.
			availableAppLocales = new Hashtable<String, AppLocale>(5);
			File installDir = new File(System.getProperty("user.dir"));
			// list returns null if the directory cannot be read; the loop then throws, and the
			// exception is logged.
			String[] matches = installDir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// A cheap first-character test precedes the regex. Only resource.properties or
					// resource_ followed by exactly two characters match, so three-letter codes
					// are not found.
					return name.length() > 0 && name.charAt(0) == 'r'
							&& name.matches("resource(_(..))?.properties");
				}

			});
			for (String s : matches) {
				if (s.equals("resource.properties")) {
					// resource.properties is the English file and is keyed "EN";
					// resource_fr.properties becomes "FR".
					s = "EN";
				} else {
					s = s.replace("resource_", "").replace(".properties", "")
							.toUpperCase();
				}
				// No files are checked here; setCurrent and initialize do that.
				availableAppLocales.put(s, new AppLocale(s));
			}
		} catch (Exception e) {
			LOGGER.warn("Exception", e);
		}
	}

	@Override
	public int compareTo(AppLocale obj2) {
		// Compares display names in the JVM default locale, so two codes with the same display
		// name compare as equal.
		return locale.getDisplayLanguage().compareTo(
				obj2.locale.getDisplayLanguage());
	}

	/**
	 * Returns the file which contains the language specific health check report
	 * HTML template.
	 * 
	 * @return The File which contains the language specific health check report
	 *         HTML template.
	 */
	public final File getHealthCheckTemplateFile() {
		return healthCheckTemplateFile;
	}

	/**
	 * Returns the installation directory for this language's resource files.
	 */
	public File getLangDir() {
		return langDir;
	}

	/**
	 * Returns the locale used by this AppLocale.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the <strong>language specific</strong> system message
	 * (<code>logmessages</code>) <em>Resource Bundle</em>.
	 * <p>
	 * If the requested info cannot be found in the language-specific resource
	 * bundle then the corresponding English-translated message should then be
	 * used.
	 * 
	 * @return The language specific <em>system message resources</em> bundle.
	 */
	public MessageBundle getLogRes() {
		// Built on first use. The English default file is loaded before the language file, so
		// entries in the language file override it.
		if (logResBundle == null) {
			synchronized (this) {
				if (logResBundle == null) {
					logResBundle = new MessageBundleImpl(
							new DefyingResourceBundle(defaultLogResFile,
									getLogResFile()));
				}
			}
		}
		return logResBundle;
	}

	/**
	 * Returns the file containing the language specific system messages (<code>logmessages</code>)
	 * <em>Resource Bundle</em>.
	 * 
	 * @return The file containing the language specific system messages.
	 */
	public File getLogResFile() {
		return logResFile;
	}

	/**
	 * Returns the <strong>language specific</strong> GUI (<code>resource</code>)
	 * <em>Resource Bundle</em>. If the requested info cannot be found in the
	 * language-specific resource bundle then the corresponding
	 * English-translated message should then be used.
	 * 
	 * @return The current <strong>language specific</strong> GUI (<code>resource</code>)
	 *         <em>Resource Bundle</em>.
	 */
	public MessageBundle getMainRes() {
		if (mainResBundle == null) {
			synchronized (this) {
				if (mainResBundle == null) {
					mainResBundle = new MessageBundleImpl(
							new DefyingResourceBundle(defaultMainResFile,
									getMainResFile()));
				}
			}
		}
		return mainResBundle;
	}

	/**
	 * Returns the file containing the language specific GUI (<code>resource</code>)
	 * <em>Resource Bundle</em>.
	 * 
	 * @return The file containing the language specific GUI (<code>resource</code>)
	 *         <em>Resource Bundle</em>.
	 */
	public File getMainResFile() {
		return mainResFile;
	}

	/**
	 * Returns the <strong>language specific</strong> report
	 * (<code>reportmessages</code>) <em>Resource Bundle</em>.
	 * <p>
	 * If the requested info cannot be found in the language-specific resource
	 * bundle then the corresponding English-translated message should then be
	 * used.
	 * 
	 * @return The current <strong>language specific</strong> report
	 *         (<code>reportmessages</code>) <em>Resource Bundle</em>.
	 */
	public MessageBundle getReportRes() {
		if (reportResBundle == null) {
			synchronized (this) {
				if (reportResBundle == null) {
					reportResBundle = new MessageBundleImpl(
							new DefyingResourceBundle(defaultReportResFile,
									getReportResFile()));
				}
			}
		}
		return reportResBundle;
	}

	/**
	 * Returns the file containing the language specific report
	 * (<code>reportmessages</code>) <em>Resource Bundle</em>.
	 * 
	 * @return The file containing the language specific report
	 *         (<code>reportmessages</code>) <em>Resource Bundle</em>.
	 */
	public File getReportResFile() {
		return reportResFile;
	}

	/**
	 * Loads the brand resource bundle from the brand properties file on every
	 * call.
	 * 
	 * @return The current brand resource bundle.
	 */
	public MessageBundle getBrandBundle() {
		// Not cached: the file is read again on every call, and the field keeps only the last
		// result.
		brandResBundle = new BrandPropertiesFileLoader(brandPropertiesFile).getBrandResourceBundle();
		return brandResBundle;
	}

	/**
	 * Checks if all the files exist.
	 */
	public void verifyFilesExist() throws FileNotFoundException {
		// Only the language-specific files and langDir are checked; the English defaults and the
		// brand file are not. For English, langDir is the working directory itself.
		File[] files = new File[] { mainResFile, logResFile, reportResFile,
				healthCheckTemplateFile, langDir };
		for (File file : files) {
			if (!file.exists()) {
				throw new FileNotFoundException(file.getName());
			}
		}
	}

	/**
	 * Overridden to not allow cloning. Always throws a
	 * <code>CloneNotSupportedException</code>.
	 * 
	 * @return none.
	 * @throws CloneNotSupportedException
	 *             Always thrown.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Cloning is blocked because setCurrent and initialize compare locales by identity.
		throw new CloneNotSupportedException();
	}

	/**
	 * Merges the given properties files into one map. A missing key returns the key text rather
	 * than throwing MissingResourceException.
	 */
	private class DefyingResourceBundle extends ResourceBundle {

		private Properties resource;

		public DefyingResourceBundle(File... resFiles) {
			File[] files;
			// For English the default and language files are the same file. Collapsing them lets a
			// missing file reach the classpath fallback below.
			if (resFiles.length == 2 && resFiles[0].equals(resFiles[1])) {
				files = new File[] { resFiles[0] };
			} else {
				files = resFiles;
			}
			try {
				resource = new Properties();
				if (files.length == 1 && !files[0].exists()) {
					// when there's only one file, it is
					// interpreted as the default to load
					// + there is no specific file to load.
					String name;
					if (files[0].getName().startsWith("resource")) {
						name = "/com/letsbackup/LbResource.properties";
					} else if (files[0].getName().startsWith("logmessages")) {
						name = "/com/letsbackup/LogResource.properties";
					} else {
						// There is no classpath copy for reportmessages, so a missing English
						// report file fails here.
						throw new IOException("resource not found");
					}
					InputStream in = getClass().getResourceAsStream(name);
					if (in == null) {
						throw new IOException("resource not found");
					}
					// Read as UTF-8; Properties.load on a raw stream would assume ISO-8859-1.
					resource.load(new InputStreamReader(in,
							StandardCharsets.UTF_8));
					in.close();
				} else {
					for (File f : files) {
						PropertyStore store = new PropertyStore(f, "",
								new PropertyStoreNoEncryption());
						resource.putAll(store.getProperties());
					}
				}
			} catch (Exception ex) {
				// Unchecked, so the bundle getter throws and its field stays null; the next call
				// tries again.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public Enumeration getKeys() {
			return resource.keys();
		}

		@Override
		public Object handleGetObject(String key) {
			// A null key yields an empty string instead of an exception.
			if (key == null)
				return "";

			Object result = null;
			result = resource.get(key);
			if (result != null)
				return result;

			if (parent == null)
				return key;
			else
				return parent.getObject(key);
		}

	}
}
