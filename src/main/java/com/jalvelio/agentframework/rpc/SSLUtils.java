/*
 * Builds SSL client objects from a JKS key store named remotekeys in the install directory. Each
 * no-argument getter chains to the next: key store, then a key manager factory opened with the
 * same password from pwd(), then an SSLContext, then its socket factory. As a result, every call
 * re-reads the file.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SSLUtils {
  private SSLUtils() {}
  
  public static char[] pwd() {
    return "KEYSTORE_PASSWORD".toCharArray();
  }
  
  /**
   * The key manager algorithm comes from the sun.ssl.keymanager.type system property and falls
   * back to SunX509 when it is unset. init must get the same password that protects the keys, or
   * it throws UnrecoverableKeyException.
   */
  public static KeyManagerFactory getDefaultKeyManagerFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
    String keyManagerType = System.getProperty("sun.ssl.keymanager.type");
    if (keyManagerType == null) {
      keyManagerType = "SunX509";
    }
    KeyManagerFactory result = KeyManagerFactory.getInstance(keyManagerType);
    result.init(keyStore, pwd());
    return result;
  }
  
  public static KeyManagerFactory getDefaultKeyManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
    return getDefaultKeyManagerFactory(getDefaultKeyStore());
  }
  
  /**
   * load throws IOException when the file is missing or the password does not match;
   * try-with-resources closes the stream either way.
   */
  public static KeyStore getDefaultKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    KeyStore result = KeyStore.getInstance("jks");
    char[] password = pwd();
    try (FileInputStream inputStream = new FileInputStream((new File(Files.getInstallDir(), "remotekeys")).getAbsolutePath())) {
      result.load(inputStream, password);
    } 
    return result;
  }
  
  public static SSLContext getDefaultContext(KeyManagerFactory keyManagerFactory) throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext result = SSLContext.getInstance("SSLv3");
    // Only key managers are supplied; the null trust managers and null random source make
    // SSLContext use the installed defaults.
    result.init(keyManagerFactory.getKeyManagers(), null, null);
    return result;
  }
  
  public static SSLContext getDefaultContext() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, IOException {
    return getDefaultContext(getDefaultKeyManagerFactory());
  }
  
  public static SSLSocketFactory getDefaultSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, IOException {
    return getDefaultContext().getSocketFactory();
  }
  
  public static HostnameVerifier getTrustedHostnameVerifier() {
    return new HostnameVerifier() {
      public boolean verify(String hostname, SSLSession session) {
        return false;
      }
    };
  }
}
