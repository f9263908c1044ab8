package com.jalvelio.agentframework.spcomms;

import com.jalvelio.agentframework.account.AccountSettingsDao;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.stream.Progress;

import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * This is the interface for Service Provider specific communication - SPC.
 *
 * It is used to communicate with an LBP enabled server: to log in, obtain account, user, key and
 * other detail information, and to perform backup and restore related requests.
 *
 * Some of the constant fields of this interface may be used as exit status values; these values
 * should be considered just as a recommendation and are application specific.
 */
public interface SpConnectionI {

  public static final int PROTO_VER_NO = 60;

  // Error codes
  static final int SOCKET_ERROR = -2;
  static final int BAD_RESPONSE = -3;
  static final int TIMEOUT_ERROR = -4;
  static final int LOGIN_ERROR = -5;
  static final int COMMS_ERRORS = -6;
  static final int CONNECTION_ERROR = -7;
  static final int CON_PROPERTIES = -8;
  static final int INVALID_DIALUP_SETTINGS = -9;
  static final int RAS_NOT_AVAILABLE = -10;
  static final int DISCONNECTED = -11;
  static final int INTERRUPTED = -12;
  static final int ENCRYPTION_STARTUP = -21;
  static final int BACKUP_FILE = -22;
  static final int UNKNOWN_HOST = -23;
  static final int SERVER_ERROR = -24;
  static final int OUT_OF_MEMORY = -50;

  /**
   * REGISTERED_USER is the only positive code in this space.
   */
  public static final int REGISTERED_USER = 1;
  public static final int USER_NAME_EXISTS = -13;
  public static final int WRONG_PASSWORD = -14;
  public static final int CRYPT_ERROR = -15;
  public static final int NO_ANSWER = -16;
  public static final int CALC_CRC_ERROR = -17;
  public static final int NEW_VERSION_RESTART = -18;
  public static final int PATCH_ERROR = -19;
  public static final int FILE_NOT_FOUND_OR_ACCESS_DENIED_ERROR = -20;
  public static final int BACKUP_LIMIT = -25;

  public static final int NO_MORE_USERS = -26;
  public static final int CRL_ERROR = -27;
  public static final int SSL_ERROR = -28;
  public static final int ERROR_HANDLED = -29;
  public static final int GENERAL_ERROR = -30;
  public static final int DB_ERROR = -31;
  public static final int NO_MORE_LICENSES = -32;

  public static final int SERVER_NOT_FOUND = -1;

  /**
   * These codes are bytes, so values must stay within -128..127; 127 is the largest value a byte
   * can hold.
   */
  static final byte LOGIN_OK = 3;
  static final byte SERVER_BUSY = 127;
  static final byte GET_NEW_VERSION = 11;
  static final byte KEY_ERROR = 13;
  static final byte ALREADY_LOGGED_IN = 26;
  static final byte ACCOUNT_LOCKED_BY_MOVE = 36;
  static final byte ACCOUNT_BACKUP_OPERATOR_MODE_MISMATCH = 37;
  static final byte SERVER_PATCH_ERROR = 6;
  // Server error codes
  static final byte S_ERR_USER_EXISTS = 1;
  static final byte S_ERR_GROUP_LIMIT = 2;
  static final byte S_ERR_USER_LIMIT = 3;
  static final byte S_ERR_NO_USER = 4;
  static final byte S_ERR_WRONG_PASSWORD = 5;
  static final byte S_ERR_INVALID_INFO = 7;
  static final byte S_ERR_NO_GROUP = 9;
  static final byte S_ERR_GROUP_KEY = 10;
  static final byte S_ERR_NS_FS_SERVER_COMMS = 12;
  static final byte S_ERR_ACCOUNT_DISABLED = 14;
  static final byte S_ERR_CREATE_NOT_ALLOWED = 16;
  static final byte S_ERR_NO_ARCHIVE_DATES = 17;
  static final byte S_ERR_REMOTE_DB = 17;
  static final byte S_ERR_CERT_REQUIRED = 18;
  static final byte S_ERR_NO_GROUP_SPACE = 19;
  static final byte S_ERR_SERVER_EXPIRED = 20;
  static final byte S_ERR_PLUGIN = 21;
  static final byte S_ERR_APPTYPE = 22;
  static final byte S_ERR_LIMIT = 24;
  static final byte S_ERR_DATE_NOT_FOUND = 27;
  static final byte S_ERR_NO_SERVER_SPACE = 28;
  static final byte S_ERR_SESSION_EXPIRED = 29;
  static final byte S_ERR_ONLY_RESTORES = 30;
  static final byte S_ERR_NO_MORE_LICENSES = 31;
  static final byte S_ERR_INV_SYNCH_TOKEN = 32;
  static final byte S_ERR_NO_CREATE_ON_SLAVE_NS = 33;
  static final byte S_ERR_NON_SECURE_SERVER_DISABLED = 34;

  static final byte S_ERR_NO_STORAGE_SERVERS_ONLINE = 35;


  DeduplicationSavings getDeduplicationSavingsInfo();

  DataInputStream getDataInputStream();

  /**
   * This matches the ActionListener method signature, but the interface does not extend
   * ActionListener.
   */
  void actionPerformed(ActionEvent event);

  /**
   * Add the LBP event listener.
   *
   * @param listener the listener
   */
  public void addLBPEventListener(LbpEventListener listener);

  void changeKey();

  void changePassword();

  /**
   * Besides transfer and I/O errors, this may throw InterruptedException, so callers must handle
   * interruption.
   */
  void checkLogin(String password) throws TransferException, IOException, InterruptedException;

  void close();

  void createNewUser();

  void disableAccount() throws TransferException, IOException, InterruptedException;

  void doBackup(File exclusionsFile);

  void doFileSearch();

  void doGetArcDir();

  void doGetArcFiles();

  void doNotifyFailedBackup();

  void doNSCheck();

  void doPushRestore();

  void doRestoreDateList();

  void doRestoreBackupSetDateList(UUID backupsetId);

  void doSpeedTest();

  boolean isDisplayAdvertOn();

  String getAdvertURL();

  int getBackupLimit();

  String getCurrentMessage();

  String getDailyMsg();

  ErrorResponse getError();
  /**
   * getBackupLimit returns an int while getHardBackupLimit returns a float.
   */
  boolean getVerRestart();

  float getHardBackupLimit();

  InputStream getInputStream();
  OutputStream getOutputStream();

  Object getResponse();

  String getSSLServerName();

  int getUserStatus();

  void init() throws InvalidConfigurationException;

  /**
   * This overload takes all dependencies and the request at once; both init overloads report bad
   * configuration through InvalidConfigurationException.
   */
  void init(final ApplicationDescriptorProvider applicationDescriptor, final Properties connectionProperties, final AccountSettingsDao settingsDao, final AppDefaultsI appDefaults, final UserSettings userSettings,
      final LbpRequest request)
      throws InvalidConfigurationException;


  boolean isBackupTransferOk();

  boolean isRegistered();


  /**
   * isUpdateCheck is passed through to the login; the other methods that talk to the server here
   * also throw InterruptedException.
   */
  void loginAndAuthenticate(boolean isUpdateCheck) throws TransferException, IOException, InterruptedException;
  void		open() throws TransferException;

  /**
   * Test the connection using the passed proxy and a proxy hostname and port as the target.
   *
   * @param host - the host to test the connection to
   * @param port - the port to test the connection to
   * @param proxy - the proxy to use
   *
   * @throws IOException if a connection could not be made
   * @throws TransferException on socket direct socket transfer failed
   */
  void			testConnection(String host, int port, Proxy proxy) throws IOException, TransferException;

  /**
   * Test the connection using the passed proxy and the name server as the target.
   *
   * @param proxy - the proxy to use
   *
   * @throws IOException if a connection could not be made
   * @throws TransferException on socket direct socket transfer failed
   */
  void		testNameServerConnection(Proxy proxy) throws IOException, TransferException;

  /**
   * Remove the LBP event listener.
   *
   * @param listener the listener
   */
  public void removeLBPEventListener(LbpEventListener listener);
  void	resetWatchDog();
  /**
   * The UUID overload restricts the list to one backup set, as doRestoreBackupSetDateList does
   * beside doRestoreDateList.
   */
  void restoreDateList() throws TransferException, IOException, InterruptedException;
  void restoreDateList(UUID backupsetId) throws TransferException, IOException, InterruptedException;
  void restoreFiles() throws IOException, TransferException, InterruptedException;
  void retrieveUpdate(File backup) throws TransferException, IOException, InterruptedException, NoUpdateException;
  void		sendStr(String str) throws IOException;
  /**
   * The flush flag controls whether the stream is flushed after writing.
   */
  void		sendStr(String str, boolean flush) throws IOException;
  void	setBackupAnalysis(BackupAnalysisI backupAnalysis);
  /**
   * Set the call back listener for information messages.
   *
   * @param callback the listener
   */
  void					setCallback(SpTransferListener callback);


  /**
   * Connection properties can also be supplied through the longer init overload.
   */
  void		setConnectionProperties(Properties props);

  void setGroupname(final String id);

  /**
   * Set the logger.
   *
   * @param logger the logger
   */
  void setLogger(Logger logger);

  /**
   * Set the progress object for the upload or download total progress.
   *
   * @param progress the progress object
   */
  void setPartProgress(Progress progress);

  /**
   * Set the password requestor.
   *
   * @param requestor the password requestor
   */

  void setPasswordRequestor(PasswordRequestor requestor);


  /**
   * Set the progress object for each file upload or download progress.
   *
   * @param progress the progress object
   */
  void	setProgress(Progress progress);

  void	setProperty(String key, String value);


  void				setRequest(LbpRequest request);
  /**
   * Set the retrieve new version parameter
   *
   * @param retrive true will retrieve an update automatically, false will not
   */
  void						setRetrieveNewVersion(boolean retrive);
  @Deprecated
  void		setRxLimit(int limit);
  void						setShowProgress(boolean bool);
  void	stopWatchDog();
  /**
   * The result reports whether the switch happened; usingSlave reports the current state.
   */
  boolean switchToSlaveNs() throws TransferException;
  boolean	usingSlave();
  void	verifyUser();
  /**
   * Set the error return value.
   *
   * @param errorId the error id
   */
  void		setError(int errorId);

  boolean isBypassConnection();
  void testConnectionSettings(Map<String, Object> properties) throws InvalidConfigurationException, TransferException;
  void setupNonSecurePort();
  void sendFileServerRequest() throws TransferException, IOException;

  LbpRequest getRequest();

}
