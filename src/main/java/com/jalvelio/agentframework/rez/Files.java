/*
 * Resolves application file and directory locations, and image files, from a lazily built map of
 * named directories. init, or initTest in tests, builds that map once from DefaultPaths; only init
 * also fills the image search list. getFileForKey and the TemplatePath cast interpreter both call
 * init first, so the first lookup triggers setup. getFile chooses, per AppFile, between the shared
 * program data directory, directories from user settings, the current locale and the install
 * directory.
 */
package com.jalvelio.agentframework.rez;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.file.TemplatePath;
import com.jalvelio.util.type.Cast;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Files {
	//--------------------------------------------------------------------------
	// Public Constant Fields
	//--------------------------------------------------------------------------
	public static final AppFile RESTORE_DIR = AppFile.RESTORE_DIR;
	public static final AppFile SCHEDULE_FILE = AppFile.SCHEDULE_FILE;
	public static final AppFile CONNECTION_FILE = AppFile.CONNECTION_FILE;
	public static final AppFile PLUGIN_DIR = AppFile.PLUGIN_DIR;
	public static final AppFile LB_SETTINGS_FILE = AppFile.LB_SETTINGS_FILE;
	public static final AppFile DEFAULT_SET_FILE = AppFile.DEFAULT_SET_FILE;
	public static final AppFile LAST_BACKUP_IDX = AppFile.LAST_BACKUP_IDX;
	public static final AppFile LOG_DIR = AppFile.LOG_DIR;
	public static final AppFile UPDATE_FILE = AppFile.UPDATE_FILE;
	public static final AppFile TRUST_STORE = AppFile.TRUST_STORE;
	public static final AppFile CRL_FILE = AppFile.CRL_FILE;
	public static final AppFile TASKS_DIR = AppFile.TASKS_DIR;
	public static final AppFile CACHE_IDX_FILE = AppFile.CACHE_IDX_FILE;
	public static final AppFile BACKUP_DIR = AppFile.BACKUP_DIR;
	public static final AppFile BACKUP_IDX_FILE = AppFile.BACKUP_IDX_FILE;
	public static final AppFile CERT_DB_DIR = AppFile.CERT_DB_DIR;
	public static final AppFile CMP_CFG_FILE = AppFile.CMP_CFG_FILE;
	public static final AppFile OLD_SET_FILE = AppFile.OLD_SET_FILE;
	public static final AppFile INDEX_TEMP_ADDED_LIST = AppFile.INDEX_TEMP_ADDED_LIST;
	public static final AppFile INDEX_TEMP_REST_LIST = AppFile.INDEX_TEMP_REST_LIST;
	public static final AppFile INDEX_TEMP_CHANGED_LIST = AppFile.INDEX_TEMP_CHANGED_LIST;
	public static final AppFile INDEX_TEMP_REMOVED_LIST = AppFile.INDEX_TEMP_REMOVED_LIST;
	public static final AppFile OLD_INDEX_DATABASE = AppFile.OLD_INDEX_DATABASE;
	public static final AppFile NEW_INDEX_DATABASE = AppFile.NEW_INDEX_DATABASE;
	public static final AppFile PATCHED_INDEX = AppFile.PATCHED_INDEX;
	public static final AppFile OLD_INDEX = AppFile.OLD_INDEX;
	public static final AppFile EXCLUSIONS_FILE = AppFile.EXCLUSIONS_FILE;
	public static final AppFile DATA_DIR = AppFile.DATA_DIR;
	public static final AppFile HEALTH_REPORT_TEMPLATE = AppFile.HEALTH_REPORT_TEMPLATE;
	public static final AppFile LOG_SETTINGS_FILE = AppFile.LOG_SETTINGS_FILE;
	public static final AppFile LOCKDOWN_FILE = AppFile.LOCKDOWN_FILE;
	/**
	 * getImage searches these directories in order. init adds the brand images directory and then
	 * the install images directory, so an image in the brand directory wins. The list stays empty
	 * until init runs, and initTest leaves it empty.
	 */
	public static final Collection<String> IMAGE_FILE_PATHS = new ArrayList<>();

	private static final Logger LOG =
			LoggerFactory.getLogger(Files.class);

	/**
	 * Stays null until init or initTest builds it, and null is the only sign that setup has not
	 * happened. Whichever of the two runs first decides the paths for the rest of the run.
	 */
	private static Map<String,File> templatePathVars;

	static {
		// The supplier calls init before handing over the map, so a TemplatePath conversion works
		// even if nothing has called init yet.
		Cast.registerInterpreter(TemplatePath.class, new TemplatePathCastInterpreter(
				new Supplier<Map<String,?>>() {
					@Override
					public Map<String, ?> get() {
						init();
						return templatePathVars;
					}
				}
		));
	}

	/**
	 * Returns null for a key the map lacks. Valid keys are the ones DefaultPaths.toMap puts, such
	 * as installdir and shared.program.data.dir.
	 */
	public synchronized static File getFileForKey(String key) {
		init();
		return templatePathVars.get(key);
	}

	public static File getInstallDir() {
		return getFileForKey("installdir");
	}

	/**
	 * When no search directory holds the image, logs every directory tried and returns an empty
	 * string.
	 */
	public static String getImagePath(String imageName) {
		Optional<File> image = getImage(imageName);
		if (!image.isPresent()) {
			LOG.error("Image " + imageName + " cannot be found. Tried: \n" +
					IMAGE_FILE_PATHS.stream().collect(Collectors.joining("\n")));
			return "";
		}

		return image.get().getAbsolutePath();
	}

	/**
	 * Does not call init, so before init it finds nothing. The first search directory holding a
	 * regular file with this name wins, so brand images come before install images.
	 */
	public static Optional<File> getImage(String imageName) {
		return IMAGE_FILE_PATHS.stream()
				.map(f -> new File(f, imageName))
				.filter(f -> f.isFile())
				.findFirst();
	}

	public static File getStateDir() {
		return getFileForKey("statedir");
	}

	public static File getSharedProgramDataDir() {
		return getFileForKey("shared.program.data.dir");
	}

	/**
	 * gets the absolute path to an app file
	 */
	public static String getFileName(AppFile appFile) {
		return getFile(appFile).getAbsolutePath();
	}

	/**
	 * Gets the full path for the given application file.
	 * @param appFile used to get the path of the application file.
	 * @return the full path of the application file.
	 */
	public static File getFile(AppFile appFile) {
		if (appFile == null) {
			throw new IllegalArgumentException("appFile argument is expected");
		}
		// Settings-dependent cases go to the two-argument overload, using the user settings from
		// Manager. TASKS_DIR and the default branch are resolved here directly, with the same
		// results that overload would give.
		switch (appFile) {
			case TASKS_DIR:
				return new File(getSharedProgramDataDir(), appFile.getFilename());
			case DATA_DIR:
			case LOG_DIR:
			case BACKUP_DIR:
			case RESTORE_DIR:
			case OLD_INDEX_DATABASE:
			case NEW_INDEX_DATABASE:
			case HEALTH_REPORT_TEMPLATE:
				return getFile(appFile, Manager.getInstance().getCoreFactory().getUserSettings());
			default:
				return new File(getInstallDir(), appFile.getFilename());
		}
	}

	public static File getFile(AppFile appFile, UserSettings settings) {
		if (appFile == null) {
			throw new IllegalArgumentException("appFile argument is expected");
		}

		switch (appFile) {
			case TASKS_DIR:
				return new File(getSharedProgramDataDir(), appFile.getFilename());
			case DATA_DIR:
				// DATA_DIR and LOG_DIR return the configured directory itself, while the cases
				// below append their own file name to the DB_DIR setting.
				return settings.get(UserSetting.DB_DIR, TemplatePath.class);
			case LOG_DIR:
				return settings.get(UserSetting.LOG_DIR, TemplatePath.class);
			case BACKUP_DIR:
			case RESTORE_DIR:
			case OLD_INDEX_DATABASE:
			case NEW_INDEX_DATABASE:
				return new File(settings.get(UserSetting.DB_DIR, TemplatePath.class), appFile.getFilename());
			case HEALTH_REPORT_TEMPLATE:
				// The result depends only on the current locale; this case ignores the settings
				// argument.
				return AppLocale.getCurrent().getHealthCheckTemplateFile();
			default:
				// Every other AppFile lives in the install directory, so SCHEDULE_FILE resolves to
				// the install directory joined with its file name.
				return new File(getInstallDir(), appFile.getFilename());
		}
	}

	public synchronized static void init() {
		if (templatePathVars != null) {
			return;
		}

		// The map must exist before the next lines run, because getFileForKey calls init again.
		// That inner call returns at once, since templatePathVars is now set and the class lock is
		// reentrant.
		initTemplates(new SetupPathsImpl());

		IMAGE_FILE_PATHS.add(new File(getFileForKey("branddir"), "images/").getAbsolutePath());
		IMAGE_FILE_PATHS.add(new File(getFileForKey("installdir"), "images/").getAbsolutePath());
	}

	public synchronized static void initTest() {
		if (templatePathVars != null) {
			return;
		}

		// Points both program data directories at the working directory, so logs, data and state
		// also resolve there.
		initTemplates(new SetupPaths() {
			@Override
			public String getSharedProgramDataDir() {
				return System.getProperty("user.dir");
			}

			@Override
			public String getPerUserProgramDataDir() {
				return System.getProperty("user.dir");
			}
		});
	}

	private static void initTemplates(SetupPaths setupPaths) {
		// Throws IllegalStateException if a map already exists. init and initTest check for this
		// first, so it fires only on a path that skips their checks.
		Preconditions.checkState(templatePathVars == null, "template variables already initialized");
		templatePathVars = createTemplatePathVariablesMap(setupPaths);
	}

	private static Map<String, File> createTemplatePathVariablesMap(SetupPaths setupPaths) {
		DefaultPaths defaultPaths = new DefaultPaths(setupPaths);
		Map<String, File> map = defaultPaths.toMap();

		// getInstallDir and getStateDir look up these keys. A failed check throws
		// IllegalStateException before assignment, leaving templatePathVars null so a later init
		// tries again.
		Preconditions.checkState(map.containsKey("installdir"), "install directory not defined");
		Preconditions.checkState(map.containsKey("statedir"), "state directory not defined");

		return map;
	}
}
