/*
 * Sets process-wide HTTPS defaults when the class loads and provides credential checks for RPC
 * calls. The static block loads the remotekeys key store, builds an SSLContext from it, and
 * installs that context's socket factory and SSLUtils' hostname verifier on HttpsURLConnection;
 * init() only triggers this loading. Password hashes are hex MD5 strings. They are compared with
 * values stored in settings for the master admin, and with a hash of the password and key from the
 * account settings for the client admin.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.convert.HexConvert;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class XmlRpcUtils {
  /**
   * Assigned in the static block; any failure there is rethrown as a RuntimeException, which
   * surfaces as ExceptionInInitializerError and leaves the class unusable.
   */
  private static final SSLContext sc;
  public static final String DEFAULT_KEY_MANAGER_TYPE = "SunX509";
  
  public static final String KEY_MANAGER_TYPE = "sun.ssl.keymanager.type";
  
  public static final String KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";
  
  static {
    try {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(getKeyManagerType());
      // Unlike SSLUtils, the store type can be overridden by javax.net.ssl.keyStoreType and
      // otherwise uses the JVM default type.
      KeyStore keyStore = KeyStore.getInstance(getKeyStoreType());
      File remoteKeysFile = new File(Files.getInstallDir(), "remotekeys");
      try (FileInputStream inputStream = new FileInputStream(remoteKeysFile.getAbsolutePath())) {
        keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
      } 
      kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
      sc = SSLContext.getInstance("SSL");
      sc.init(kmf.getKeyManagers(), null, new SecureRandom());
    } catch (Exception e) {
      Logger.getLogger(XmlRpcUtils.class).warn("Exception", e);
      throw new RuntimeException(e);
    } 
    // Runs only after the context has been built, and affects every HttpsURLConnection created
    // afterwards in the JVM.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier(SSLUtils.getTrustedHostnameVerifier());
  }
  
  /**
   * Empty; calling it forces class initialisation and therefore runs the static block.
   */
  public static void init() {}
  
  private static String getKeyManagerType() {
    return (System.getProperty("sun.ssl.keymanager.type") != null) ? System.getProperty("sun.ssl.keymanager.type") : "SunX509";
  }
  
  private static String getKeyStoreType() {
    return (System.getProperty("javax.net.ssl.keyStoreType") != null) ? System.getProperty("javax.net.ssl.keyStoreType") : 
      KeyStore.getDefaultType();
  }
  
  public static String getPasswordHash(String password) throws Exception {
    if (password == null)
      return null; 
    MessageDigest md = MessageDigest.getInstance("MD5");
    // An MD5 digest is 16 bytes, so the buffer holds 32 hex characters.
    char[] hash = new char[md.getDigestLength() * 2];
    HexConvert.BinToHex(md.digest(password.getBytes()), hash);
    return new String(hash);
  }
  
  /**
   * Returns false unless the allow-custom-access setting is on. After that, the user and hash must
   * both equal the stored settings exactly, and passwordHash is compared directly with the stored
   * password setting.
   */
  public static boolean isMasterAdminUser(UserSettings settings, String user, String passwordHash) throws Exception {
    if (user == null || passwordHash == null)
      return false; 
    boolean allowCustomAccess = UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getBoolean(settings);
    if (!allowCustomAccess)
      return false; 
    String rpcUser = UserSetting.SERVICE_RPC_SERVER_USER.getString(settings);
    String rpcPasswdHash = UserSetting.SERVICE_RPC_SERVER_PASS.getString(settings);
    return (user.equals(rpcUser) && 
      passwordHash.equals(rpcPasswdHash));
  }
  
  public static boolean isClientAdminUser(String username, String passwordHash) throws Exception {
    Properties accountSettings = Manager.getInstance().getCoreFactory().getAccountSettings();
    String clientUsername = (String)accountSettings.get("suser");
    String password = (String)accountSettings.get("spass");
    String key = (String)accountSettings.get("skey");
    // Hashes the string password + ":" + key; for password p and key k the input is "p:k". A
    // missing entry appears as the text null in that string, because string concatenation converts
    // null.
    String clientPasswordHash = getPasswordHash(password + ":" + key);
    // clientPasswordHash is never null here, so a null passwordHash simply yields false.
    return (username != null && username.equals(clientUsername) && 
      clientPasswordHash.equals(passwordHash));
  }
  
  /**
   * Takes the message text from the current locale's main resource bundle, using resourceKey as
   * the key.
   */
  public static SecurityException createSecurityException(String resourceKey) {
    return new SecurityException(AppLocale.getCurrent().getMainRes().getString(resourceKey));
  }
  
  public static SecurityException createAuthenticationFailedException() {
    return createSecurityException("X_R_U_Authentication_failed");
  }
}
