/*
 * Tallies warning and exception keys for a backup analysis and turns numeric error codes into
 * report resource-bundle keys. addWarning and addException each keep a separate map from key to an
 * AnalysisItem and call increment on that key's item; translateError turns a non-zero code into a
 * key and records it through addException. Both maps stay null until their first add, so the count
 * and has-methods treat null as empty, while the key iterators return null. The static helpers
 * look up localized report text through AppLocale's current report resources.
 */
package com.jalvelio.agentframework.backup.ana;

import com.jalvelio.agentframework.locale.AppLocale;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class BackupAnalysis implements Serializable, BackupAnalysisI {

	/**
	 * Fixed so that the serialized form's version id stays the same across recompiles; the two
	 * maps are its only instance state.
	 */
	private static final long serialVersionUID = -3845739991246166459L;

	
	/**
	 * Report-bundle keys. Within this class they are only constants: nothing here passes them to
	 * addWarning, which accepts any string as a key.
	 */
	public static final String SKIPPED_PERMISSIONS = "skipped.permissions"; //$NON-NLS-1$
	public static final String SKIPPED_FILE_NOT_FOUND = "skipped.file.not.found"; //$NON-NLS-1$
	public static final String SKIPPED_LOCKED = "skipped.locked"; //$NON-NLS-1$
	public static final String SKIPPED_UNABLE_TO_READ_FILE = "skipped.unable.to.read.file"; //$NON-NLS-1$
	public static final String SKIPPED_UNABLE_TO_OPEN_FILE = "skipped.unable.to.open.file"; //$NON-NLS-1$
	public static final String SKIPPED_UNABLE_TO_WRITE_FILE = "skipped.unable.to.write.file"; //$NON-NLS-1$
	public static final String SKIPPED_SEGMENTED = "skipped.segmented"; //$NON-NLS-1$
	public static final String SKIPPED_UNKNOWN = "skipped.unknown"; //$NON-NLS-1$
	public static final String PATCHING_LOCKED = "patching.locked"; //$NON-NLS-1$
	public static final String TROUBLE_FILE = "trouble.file"; //$NON-NLS-1$
	public static final String WARNING_UNABLE_TO_READ_METADATA = "warning.unable.to.read.metadata"; //$NON-NLS-1$
	public static final String WARNING_UNABLE_TO_UPDATE_CACHE_ITEM = "warning.unable.to.update.cache.item"; //$NON-NLS-1$
	

	//Exception resource bundle keys
	final public static String SERVER_NOT_FOUND_STR = "error.server.not.found"; // -1 //$NON-NLS-1$
	/**
	 * The trailing numbers on these keys match the case labels in translate and translateError,
	 * which are the only code paths here that select them from a number.
	 */
	final public static String SOCKET_ERROR_STR = "error.socket.error"; // -2 //$NON-NLS-1$
	final public static String BAD_RESPONSE_STR = "error.bad.response"; // -3 //$NON-NLS-1$
	final public static String TIMEOUT_ERROR_STR = "error.timeout.error"; // -4 //$NON-NLS-1$
	final public static String LOGIN_ERROR_STR = "error.login.error"; // -5 //$NON-NLS-1$
	final public static String COMMS_ERRORS_STR = "error.comms.error"; // -6 //$NON-NLS-1$
	final public static String CONNECTION_ERROR_STR = "error.connection.error"; // -7 //$NON-NLS-1$
	final public static String CON_PROPERTIES_STR = "error.connection.properties"; // -8 //$NON-NLS-1$
	final public static String INVALID_DIALUP_SETTINGS_STR = "error.invalid.dialup.settings"; // -9 //$NON-NLS-1$
	final public static String RAS_NOT_AVAILABLE_STR = "error.ras.not.available"; // -10 //$NON-NLS-1$
	final public static String DISCONNECTED_STR = "error.disconnected"; // -11 //$NON-NLS-1$
	final public static String INTERRUPTED_STR = "error.interrupted.by.user"; // -12 //$NON-NLS-1$
	final public static String USER_NAME_EXISTS_STR = "error.user.name.exists"; // -13 //$NON-NLS-1$
	final public static String WRONG_PASSWORD_STR = "error.wrong.password"; // -14 //$NON-NLS-1$
	final public static String CRYPT_ERROR_STR = "error.crypt.error"; // -15 //$NON-NLS-1$
	final public static String NO_ANSWER_STR = "error.no.answer"; // -16 //$NON-NLS-1$
	final public static String CALC_CRC_ERROR_STR = "error.calc.crc.error"; // -17 //$NON-NLS-1$
	final public static String NEW_VERSION_RESTART_STR = "error.new.version.restart"; // -18 //$NON-NLS-1$
	final public static String PATCH_ERROR_STR = "error.patch.error"; // -19 //$NON-NLS-1$
	final public static String ENCRYPTION_STARTUP_STR = "error.encryption.startup"; // -21 //$NON-NLS-1$
	final public static String BACKUP_FILE_STR = "error.backup.file"; // -22 //$NON-NLS-1$
	final public static String UNKNOWN_HOST_STR = "error.unknown.host"; // -23 //$NON-NLS-1$
	final public static String SERVER_ERROR_STR = "error.server.error"; // -24 //$NON-NLS-1$
	final public static String BACKUP_LIMIT_STR = "error.backup.limit"; // -25 //$NON-NLS-1$
	final public static String NO_MORE_USERS_STR = "error.no.more.users"; // -26 //$NON-NLS-1$
	final public static String CRL_ERROR_STR = "error.crl.error"; // -27 //$NON-NLS-1$
	final public static String SSL_ERROR_STR = "error.ssl.error"; // -28 //$NON-NLS-1$
    final public static String ERROR_HANDLED_STR = "error.error.handled"; // -29

    final public static String GENERAL_ERROR_STR = "error.general.error"; // - 30 //$NON-NLS-1$
    final public static String DB_ERROR_STR = "error.db.error"; // -31 //$NON-NLS-1$
    final public static String NO_MORE_LICENSES_STR = "error.no.more.licenses"; // -32

    final public static String OUT_OF_MEMORY_STR = "error.out.of.memory"; // -50

    /**
     * No case in either switch yields this key or the two below it, so they reach an analysis only
     * when a caller passes the string directly.
     */
    final public static String COULD_NOT_RESUME_BACKUP_STR = "error.could.not.resume.backup";

    final public static String COULD_NOT_SAVE_SELECTION_SET_STR = "error.could.not.save.selection.set";

    final static public String COULD_NOT_CREATE_BACKUP  ="error.could.not.create.backup";
    final static public String UNKNOWN_STR = "error.unknown"; //$NON-NLS-1$

    /**
     * Like the plugin keys that follow, these space keys have no numeric code in either switch.
     */
    final public static String INSUFFICIENT_TEMP_SPACE = "error.insufficient.temp.space";
    final public static String INSUFFICIENT_CACHE_SPACE = "error.insufficient.cache.space";
    final public static String INSUFFICIENT_LOGS_SPACE = "error.insufficient.logs.space";
    final public static String INSUFFICIENT_LOCAL_SPACE = "error.insufficient.local.space";


    public final static String PLUGIN_ERROR = "error.plugin.generic"; //$NON-NLS-1$

    public final static String PLUGIN_ERROR_SMR = "error.plugin.smr"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_GROUPWISE = "error.plugin.groupwise"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_DOMINO5 = "error.plugin.domino5"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_DOMINO65 = "error.plugin.domino65"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_EXCHANGE5 = "error.plugin.exchange5"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_EXCHANGE = "error.plugin.exchange"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SQLSERVER = "error.plugin.sqlserver"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_ORACLE = "error.plugin.oracle"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SCRIPT = "error.plugin.script"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SIMS = "error.plugin.sims"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SIMS_FMS = "error.plugin.sims.fms"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SIMS_DISCOVER = "error.plugin.sims.discover"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_STATE = "error.plugin.state"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SYBASE = "error.plugin.sybase"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SHAREPOINT = "error.plugin.sharepoint"; //$NON-NLS-1$
    public final static String PLUGIN_ERROR_SQL = "error.plugin.sql"; //$NON-NLS-1$


    public final static String PLUGIN_WARNING = "warning.plugin.generic";

    public final static String PLUGIN_WARNING_SMR = "warning.plugin.smr"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_GROUPWISE = "warning.plugin.groupwise"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_DOMINO5 = "warning.plugin.domino5"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_DOMINO65 = "warning.plugin.domino65"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_EXCHANGE5 = "warning.plugin.exchange5"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_EXCHANGE = "warning.plugin.exchange"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SQLSERVER = "warning.plugin.sqlserver"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_ORACLE = "warning.plugin.oracle"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SCRIPT = "warning.plugin.script"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SIMS = "warning.plugin.sims"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SIMS_FMS = "warning.plugin.sims.fms"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SIMS_DISCOVER = "warning.plugin.sims.discover"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_STATE = "warning.plugin.state"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SYBASE = "warning.plugin.sybase"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SHAREPOINT = "warning.plugin.sharepoint"; //$NON-NLS-1$
    public final static String PLUGIN_WARNING_SQL = "warning.plugin.sql"; //$NON-NLS-1$





	// <map, key: warning key>
	private HashMap<String, AnalysisItem> warnings;

	// <map, key: exception key>
	private HashMap<String, AnalysisItem> exceptions;


	@Override
	public void addWarning(String key) {

		// Created lazily. A null map means no warning was ever added, and every reader checks for
		// null first.
		if (warnings == null) {
			warnings = new HashMap<String, AnalysisItem>();
		}

		// A new key gets one fresh item. Every call, first or repeat, then increments that same
		// item, so a duplicate key adds no second map entry. A null key is allowed, because
		// HashMap accepts a single null key.
		AnalysisItem item = warnings.get(key);
		if (item == null) {
			item = new AnalysisItem(key);
			warnings.put(key, item);
		}

		item.increment();
	}

	@Override
	public void addException(String key) {

		// Kept apart from the warnings map, so the same string can be counted as a warning and as
		// an exception independently.
		if (exceptions == null) {
			exceptions = new HashMap<String, AnalysisItem>();
		}

		AnalysisItem item = exceptions.get(key);
		if (item == null) {
			item = new AnalysisItem(key);
			exceptions.put(key, item);
		}

		item.increment();
	}

	@Override
	public boolean hasWarnings() {
		// Nothing here removes entries, and every add puts one in, so in practice a non-null map
		// is never empty. Null yields false.
		return (warnings == null) ? false : !warnings.isEmpty();
	}

	@Override
	public Iterator<String> getWarningKeys() {
		// Returns null, not an empty iterator, before the first warning, so callers must check for
		// null or call hasWarnings first. The iterator runs over the live key set, so adding a new
		// key while iterating makes its next step throw ConcurrentModificationException.
		return (warnings == null) ? null : warnings.keySet().iterator();
	}

	@Override
	public boolean hasExceptions() {
		return (exceptions == null) ? false : !exceptions.isEmpty();
	}

	@Override
	public Iterator<String> getExceptionKeys() {
		// Same null contract and live key-set behaviour as getWarningKeys.
		return (exceptions == null) ? null : exceptions.keySet().iterator();
	}

	
	/**
	 * Falls back to returning the key itself when anything in the lookup chain throws. This covers
	 * a missing current locale, a missing report resource or a missing entry, so a report line
	 * still shows something readable.
	 */
	public static String getReportString(String reportStringKey) {

		String msg = null;
		try {
			msg = AppLocale.getCurrent().getReportRes().getString(reportStringKey);
		} catch (Throwable t) {
			msg = reportStringKey;
		}
							
		return msg;
	}


	/**
	 * Unlike getReportString, this has no fallback: a failed lookup throws to the caller. For
	 * example, code 0 becomes the key "OK", which is then looked up in the bundle like any other
	 * key.
	 */
	public static String getReportStringForError(int errorCode) {
		
		String key = translate(errorCode);
		return AppLocale.getCurrent().getReportRes().getString(key);
	}

	
	/**
	 * Pure mapping from code to key, with no side effects and no recording. Every branch assigns,
	 * so the result is never null. Any value without a case, such as 5 or -40, maps to
	 * UNKNOWN_STR.
	 */
	public static String translate(int error)
	{
		String msg = null;

		switch (error) {
		// The cases are not in numeric order. That does not affect the result, because a switch
		// matches by value, but a new code must be added here and in translateError to stay
		// consistent.
		case -1:

			msg = SERVER_NOT_FOUND_STR;
			break;
		case -2:

			msg = SOCKET_ERROR_STR;
			break;
		case -3:

			msg = BAD_RESPONSE_STR;
			break;
		case -4:

			msg = TIMEOUT_ERROR_STR;
			break;
		case -5:

			msg = LOGIN_ERROR_STR;
			break;
		case -14:

			msg = WRONG_PASSWORD_STR;
			break;
		case -6:

			msg = COMMS_ERRORS_STR;
			break;
		case -7:

			msg = CONNECTION_ERROR_STR;
			break;
		case -8:

			msg = CON_PROPERTIES_STR;
			break;
		case -15:

			msg = CRYPT_ERROR_STR;
			break;
		case -9:

			msg = INVALID_DIALUP_SETTINGS_STR;
			break;
		case -11:

			msg = DISCONNECTED_STR;
			break;
		case -16:

			msg = NO_ANSWER_STR;
			break;
		case -10:

			msg = RAS_NOT_AVAILABLE_STR;
			break;
		case -17:

			msg = CALC_CRC_ERROR_STR;
			break;
		case -18:

			msg = NEW_VERSION_RESTART_STR;
			break;
		case -19:

			msg = PATCH_ERROR_STR;
			break;
		case -21:

			msg = ENCRYPTION_STARTUP_STR;
			break;
		case -22:

			msg = BACKUP_FILE_STR;
			break;
		case -23:

			msg = UNKNOWN_HOST_STR;
			break;
		case -24:

			msg = SERVER_ERROR_STR;
			break;
		case -25:

			msg = BACKUP_LIMIT_STR;
			break;
		case -26:

			msg = NO_MORE_USERS_STR;
			break;
		case -27:

			msg = CRL_ERROR_STR;
			break;
		case -12:

			msg = INTERRUPTED_STR;
			break;
		case -13:

			msg = USER_NAME_EXISTS_STR;
			break;
		case -28:
			msg = SSL_ERROR_STR;
			break;

        case -29:
            msg = ERROR_HANDLED_STR;
            break;

        case -30:
            msg = GENERAL_ERROR_STR;
            break;
        case -31:
            msg = DB_ERROR_STR;
            break;
        case -32:
            msg = NO_MORE_LICENSES_STR;
            break;
        case -50:
            msg = OUT_OF_MEMORY_STR;
            break;

		// Only this method maps success. It returns the literal "OK" rather than one of the key
		// constants.
		case 0:
			msg = "OK"; //$NON-NLS-1$
			break;

		default:
			msg = UNKNOWN_STR;
		}
		
		return msg;
	}


	@Override
	public void translateError(int error)
	{
		String msg = null;

		// Zero counts as success and records nothing. For example, translateError(-4) adds one to
		// the exception count of TIMEOUT_ERROR_STR, while translateError(0) leaves the analysis
		// unchanged.
		if (error != 0) {

			
			switch (error) {

			case -1:
				msg = SERVER_NOT_FOUND_STR;
				break;
			case -2:
				msg = SOCKET_ERROR_STR;
				break;
			case -3:
				msg = BAD_RESPONSE_STR;
				break;
			case -4:
				msg = TIMEOUT_ERROR_STR;
				break;
			case -5:
				msg = LOGIN_ERROR_STR;
				break;
			case -6:
				msg = COMMS_ERRORS_STR;
				break;
			case -7:
				msg = CONNECTION_ERROR_STR;
				break;
			case -8:
				msg = CON_PROPERTIES_STR;
				break;
			case -9:
				msg = INVALID_DIALUP_SETTINGS_STR;
				break;
			case -10:
				msg = RAS_NOT_AVAILABLE_STR;
				break;
			case -11:
				msg = DISCONNECTED_STR;
				break;
			case -12:
				msg = INTERRUPTED_STR;
				break;
			case -13:
				msg = USER_NAME_EXISTS_STR;
				break;
			case -14:
				msg = WRONG_PASSWORD_STR;
				break;
			case -15:
				msg = CRYPT_ERROR_STR;
				break;
			case -16:
				msg = NO_ANSWER_STR;
				break;
			case -17:
				msg = CALC_CRC_ERROR_STR;
				break;
			case -18:
				msg = NEW_VERSION_RESTART_STR;
				break;
			case -19:
				msg = PATCH_ERROR_STR;
				break;
			case -21:
				msg = ENCRYPTION_STARTUP_STR;
				break;
			case -22:
				msg = BACKUP_FILE_STR;
				break;
			case -23:
				msg = UNKNOWN_HOST_STR;
				break;
			case -24:
				msg = SERVER_ERROR_STR;
				break;

			case -25:
				msg = BACKUP_LIMIT_STR;
				break;
			case -26:
				msg = NO_MORE_USERS_STR;
				break;
			case -27:
				msg = CRL_ERROR_STR;
				break;
			case -28:
				msg = SSL_ERROR_STR;
				break;

            case -29:
                msg = ERROR_HANDLED_STR;
                break;

            case -30:
                msg = GENERAL_ERROR_STR;
                break;

            case -31:
                msg = DB_ERROR_STR;
                break;

            case -32:
                msg = NO_MORE_LICENSES_STR;
                break;

            case -50:
                msg = OUT_OF_MEMORY_STR;
                break;

			// An unlisted code is still recorded, under UNKNOWN_STR, so several different unknown
			// codes pile up in one shared count.
			default:
				msg = UNKNOWN_STR;
			}
			
			if (msg == null) {
				msg = "Unknown error"; //$NON-NLS-1$
			}
			
			// Records by key string. A code and a direct addException call with the same key
			// therefore add to one shared count.
			addException(msg);
		}
	}

	
	
	
	@Override
	public int getWarningCount(String key)
	{
		// A missing map and a missing key both give 0, so the count cannot tell "never recorded"
		// apart from "no warnings at all".
		if (warnings == null) {
			return 0;
		}

		AnalysisItem item = warnings.get(key);
		
		if (item == null) {
			return 0;
		} else {
			return item.getCount();
		}
	}
	

	@Override
	public int getExceptionCount(String key)
	{
		// Same zero-for-absent rule as getWarningCount, applied to the exceptions map that
		// addException and translateError fill.
		if (exceptions == null) {
			return 0;
		}

		AnalysisItem item = exceptions.get(key);
		
		if (item == null) {
			return 0;
		} else {
			return item.getCount();
		}
	}	

}
