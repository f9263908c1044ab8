package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version constants are resolved once, when the class is initialized, from the manifests of the
 * three jars. Jar paths are relative to the working directory.
 */
public class AppGlobals {
  private static final Logger LOGGER = LoggerFactory.getLogger(AppGlobals.class);
  private static final String DEFAULT_APP_VERSION = "7.0.0";
  private static final String DEFAULT_BUILD_NR = "0";
  public static final String SERVICE_JAR = "lib/a5service.jar";
  public static final String FRAMEWORK_JAR = "lib/a5framework.jar";
  public static final String GUI_JAR = "lib/a5gui.jar";
  public static final boolean DEBUG = true;
  public static final String APPVERSION;
  public static final String BUILD_NUMBER;
  public static final String FRAMEWORK_VERSION;
  public static final String SERVICE_VERSION;
  public static final String GUI_VERSION;
  public static String CLIENT_BRANCH = "Unknown branch";
  public static boolean DISPLAY_BRANCH = true;
  public static final String DEFAULT_ENCODING = "UTF-8";
  public static final String FILE_NAME_ENCODING = "UTF-8";
  public static final Charset FILE_NAME_ENCODING_CHARSET = Charsets.UTF_8;
  public static final String[] VERSION_COMPONENTS;
  private static Properties systemProperties;
  public static final String STORE_DATE_MASK = "yyyy-MM-dd";
  public static ClientEdition UNIT_TEST_SERVER_EDITION = null;
  
  /**
   * Calling this forces class initialization, so the manifests are read at a predictable point.
   */
  public static void init() {
    // Dummy method just to initialize the class
  }
  
  static {
    String version;
    String build;
    
    // Defaults apply when the jar or its Version section cannot be read. A present section with a
    // missing attribute yields null, which is handled below.
    version = DEFAULT_APP_VERSION;
    build = DEFAULT_BUILD_NR;

    try {
      AppJarManifest manifest = AppJarManifest.load(SERVICE_JAR);
      
      Attributes attributes = manifest.getAttributes("Version");
      
      if (attributes!=null) {
        version = attributes.getValue("ClientVersion");
        build = attributes.getValue("ClientBuild");
      }
      
    } catch (IOException e) {
      LOGGER.error("Unable to load manifest.", e);
    }

    SERVICE_VERSION = (version!=null ? version : DEFAULT_APP_VERSION) + "." + (build!=null ? build : DEFAULT_BUILD_NR);
    APPVERSION = " v" + (version!=null ? version : DEFAULT_APP_VERSION);
    BUILD_NUMBER = build!=null ? build : DEFAULT_BUILD_NR;
    
    VERSION_COMPONENTS = SERVICE_VERSION.split("\\.");

    LOGGER.info("App version: " + SERVICE_VERSION);
    
    // Reset so that a failed framework manifest does not inherit the service values.
    version = DEFAULT_APP_VERSION;
    build = DEFAULT_BUILD_NR;

    try {
      AppJarManifest manifest = AppJarManifest.load(FRAMEWORK_JAR);
      
      Attributes attributes = manifest.getAttributes("Version");
      
      if (attributes!=null) {
        version = attributes.getValue("ClientVersion");
        build = attributes.getValue("ClientBuild");
        // Only the framework manifest sets the branch. It stays "Unknown branch" only when that
        // jar or section cannot be read.
        CLIENT_BRANCH = attributes.getValue("ClientBranch");
      }

    } catch (IOException e) {
      LOGGER.error("Unable to load manifest.", e);
    }
    
    FRAMEWORK_VERSION= (version!=null ? version : DEFAULT_APP_VERSION) + "." + (build!=null ? build : DEFAULT_BUILD_NR);
    
    version = DEFAULT_APP_VERSION;
    build = DEFAULT_BUILD_NR;

    try {
      AppJarManifest manifest = AppJarManifest.load(GUI_JAR);
      
      Attributes attributes = manifest.getAttributes("Version");
      
      if (attributes!=null) {
        version = attributes.getValue("ClientVersion");
        build = attributes.getValue("ClientBuild");
        // parseBoolean gives false for a missing attribute or anything but "true" (any case). The
        // flag stays true only when the GUI manifest has no Version section.
        DISPLAY_BRANCH = Boolean.parseBoolean(attributes.getValue("DisplayBranch"));
      }
      
    } catch (IOException e) {
      LOGGER.error("Unable to load manifest", e);
    }
    
    GUI_VERSION = (version!=null ? version : DEFAULT_APP_VERSION) + "." + (build!=null ? build : DEFAULT_BUILD_NR);
  }

  private AppGlobals() {
  }
  
  /**
   * Retrieves a predefined property
   * <p>
   * The resources contained in this class act as a repository for commonly used environment
   * properties. This method allows you to retrieve them by simply specifying the property key.
   * <p>
   * The following properties are available:
   * <ul>
   * <li>app.version: The version of the application, ie v7.0.0</li>
   * <li>app.build.number: The build number of the application</li>
   * <li>framework.version: The version of the framework, ie 7.0.0.100</li>
   * <li>service.version: The version of the service, ie 7.0.0.100</li>
   * <li>gui.version: The version of the GUI, ie 7.0.0.100</li>
   * <li>app.brand: the branding of the application (obtained from the locale settings)
   * <li>app.servicepack: the current service pack version
   * <li>user.docs.path: the path to the current user's My Documents folder
   * <li>user.docs.folder: the localized name of My Documents (or similar)
   * <li>app.installdir: the directory where the application exists
   * </ul>
   * 
   * @param key
   *          property key
   * @return Property value
   */
  public static synchronized String getProperty(String key) {
    // Built lazily on the first call and then reused, so the values are fixed from that point on.
    if (systemProperties == null) {
      systemProperties = new Properties();
      systemProperties.setProperty("app.version", APPVERSION);
      systemProperties.setProperty("app.build.number", BUILD_NUMBER);
      systemProperties.setProperty("framework.version", FRAMEWORK_VERSION);
      systemProperties.setProperty("service.version", SERVICE_VERSION);
      systemProperties.setProperty("gui.version", GUI_VERSION);
      systemProperties.setProperty("app.installdir", System.getProperty("user.dir"));
      systemProperties.setProperty("app.se", "true");
      
      if (OperatingSystem.isWindows()) {
        String docsFolderName = "My Documents";
        
        // Vista and later name the folder "Documents"; older Windows uses "My Documents".
        if (OperatingSystem.isWinVistaPlus())
          docsFolderName = "Documents";
        
        systemProperties.setProperty("user.docs.path", System.getProperty("user.home") + File.separator + docsFolderName);
        systemProperties.setProperty("user.docs.folder", docsFolderName);
      }
      else {
        // Outside Windows the home directory stands in for the documents path, and the folder name
        // is the user name.
        systemProperties.setProperty("user.docs.path", System.getProperty("user.home"));
        systemProperties.setProperty("user.docs.folder", System.getProperty("user.name"));
      }

      // Brand and service pack share one try. A failing brand lookup also leaves app.servicepack
      // unset, while the properties above remain.
      try {
        String brand = AppLocale.getCurrent().getBrandBundle().getString("brandId");
        systemProperties.setProperty("app.brand", brand);

        Properties spProps = PropertyStore.getServicePackPropertyStore().getProperties();
        systemProperties.setProperty("app.servicepack", spProps.getProperty("version", "0"));
      } catch (Exception e) {
        LOGGER.error("Failed to load service pack properties", e);
      }
    }
    
    // Unknown keys return null.
    return systemProperties.getProperty(key);
  }

}
